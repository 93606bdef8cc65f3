// Stand-in for Paper's API (Bukkit), which no registry here serves: only what Berlioz calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the server's ticks. */
public class BukkitScheduler {

    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long due;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs {@code task} on the next tick. */
    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(new Task(task, currentTick + 1, 0));
    }

    /** Runs {@code task} after {@code delay} ticks, then every {@code period} ticks. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    /** Lets one tick pass, running the tasks that are due. */
    public void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.due > currentTick) {
                continue;
            }
            task.runnable.run();
            if (task.period > 0) {
                task.due += task.period;
            } else {
                tasks.remove(task);
            }
        }
    }
}
