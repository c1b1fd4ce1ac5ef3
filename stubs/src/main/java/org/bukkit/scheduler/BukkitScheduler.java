// Stand-in for the Paper API: tasks run by server ticks (asynchronous ones too, on the next tick).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int nextId = 1;
    /** The tick last run (-1 before the first): a delay of d ticks runs at now + d. */
    private long now = -1;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return runTask(plugin, task); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1);
    }

    /** A period of -1 runs once; a delay below 1 means the next tick. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        BukkitTask t = new BukkitTask(nextId++, plugin, task, now + Math.max(1, delay),
                period == -1 ? -1 : Math.max(1, period));
        tasks.add(t);
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel();
    }

    /** For the server: runs the tasks due at this tick, in the order they fall due. */
    public void heartbeat(int tick) {
        now = tick;
        tasks.removeIf(t -> t.cancelled || t.done);
        List<BukkitTask> due = new ArrayList<>();
        for (BukkitTask t : tasks) if (t.due <= tick) due.add(t);
        due.sort(Comparator.comparingLong((BukkitTask t) -> t.due).thenComparingInt(t -> t.id));
        for (BukkitTask t : due) {
            if (t.cancelled) continue;
            if (t.period < 0) t.done = true;
            else t.due = tick + t.period;
            try {
                t.task.run();
            } catch (Throwable e) {
                t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName()
                        + " generated an exception", e);
            }
        }
        tasks.removeIf(t -> t.cancelled || t.done);
    }
}
