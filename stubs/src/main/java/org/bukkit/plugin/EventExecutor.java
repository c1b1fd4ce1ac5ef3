// Stand-in for the Paper API: calls one handler for an event.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;

    /** An executor invoking the method by reflection, for events of that class only. */
    static EventExecutor create(Method m, Class<? extends Event> eventClass) {
        m.setAccessible(true);
        return (listener, event) -> {
            if (!eventClass.isInstance(event)) return;
            try {
                m.invoke(listener, event);
            } catch (InvocationTargetException e) {
                throw new EventException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new EventException(e);
            }
        };
    }
}
