// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Runs timers and delayed tasks on the server's ticks; a delay of less than 1 means the next tick. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long now;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, now + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, 0); }
    public void cancelTasks(Plugin plugin) { for (BukkitTask t : tasks) if (t.plugin == plugin) t.cancel(); }

    /** Advances one tick and runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        now++;
        for (BukkitTask t : List.copyOf(tasks)) {
            if (t.isCancelled() || t.next > now) continue;
            if (t.period > 0) t.next += t.period; else t.cancel();
            t.task.run();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
