// Stand-in for the Paper API: the plug-ins, their enabling and the events.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public PluginManager(Server server) { this.server = server; }

    /** For the host: a plug-in already initialised (JavaPlugin.init), not yet enabled. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }

    /** onEnable, then PluginEnableEvent; a failing onEnable is logged and the plug-in disabled. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    /** PluginDisableEvent, then onDisable; then its tasks, services and handlers go. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        callEvent(new PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** Every handler of the event's list in priority order; a failing handler is logged. */
    public void callEvent(Event event) {
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (Throwable t) {
                Throwable c = t.getCause() != null ? t.getCause() : t;
                l.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getEventName() + " to " + l.getPlugin().getName(), c);
            }
        }
    }

    /** For Player.hasPermission: the default of a permission declared in a plugin.yml (false if none). */
    public boolean permissionDefault(String permission, boolean op) {
        for (Plugin p : plugins.values()) {
            Object d = p.getPluginMeta().getYaml().get("permissions." + permission + ".default");
            if (d == null) continue;
            String v = String.valueOf(d).toLowerCase(Locale.ROOT);
            return switch (v) {
                case "true" -> true;
                case "op", "isop", "operator" -> op;
                case "not op", "notop", "!op", "not operator" -> !op;
                default -> false;
            };
        }
        return false;
    }

    /** The list of the class or of its nearest superclass declaring a static getHandlerList(). */
    private static HandlerList handlerList(Class<?> c) {
        for (Class<?> k = c; k != null && Event.class.isAssignableFrom(k); k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // the superclass, then
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + c.getName());
    }
}
