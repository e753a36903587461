// Stand-in for the Paper server API (not the real server): only the members MaanAuth calls.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every task runs on the main thread, in tick(); any thread may schedule one. A task is due no
 * sooner than the next tick, and tasks due in the same tick run in the order they were made.
 */
public class BukkitScheduler {
    private static final class Task {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long currentTick;

    public int runTask(JavaPlugin plugin, Runnable task) { return schedule(task, 0, 0); }
    public int runTaskLater(JavaPlugin plugin, Runnable task, long delay) { return schedule(task, delay, 0); }
    public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) { return schedule(task, delay, 0); }

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    public void cancelTask(int taskId) { tasks.remove(taskId); }
    public void cancelTasks() { tasks.clear(); }

    private int schedule(Runnable task, long delay, long period) {
        int id = ids.incrementAndGet();
        tasks.put(id, new Task(task, currentTick + Math.max(1, delay), period));
        return id;
    }

    /** One server tick: runs each task that is due. */
    public void tick() {
        long now = ++currentTick;
        for (Map.Entry<Integer, Task> entry : tasks.entrySet()) {
            Task task = entry.getValue();
            if (task.due > now) continue;
            if (task.period > 0) task.due += task.period; else tasks.remove(entry.getKey());
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Task " + entry.getKey() + " failed", e);
            }
        }
    }
}
