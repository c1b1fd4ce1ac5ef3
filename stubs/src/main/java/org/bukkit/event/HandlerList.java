// Stand-in for the Paper API: the handlers registered for one event class, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) { ALL.add(this); }
    }

    public synchronized void register(RegisteredListener l) {
        handlers.add(l);
        // stable: same priority keeps the order of registration
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(l -> l.getPlugin() == plugin);
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) { for (HandlerList h : ALL) h.unregister(plugin); }
    }

    /** Every handler of every list (a new server starts clean). */
    public static void unregisterAll() {
        synchronized (ALL) { for (HandlerList h : ALL) synchronized (h) { h.handlers.clear(); } }
    }
}
