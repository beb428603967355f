// Stand-in for the Bukkit server API: runs plug-ins' repeating tasks on the server's ticks, 20 a
// second.
package org.bukkit.scheduler;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final PrintStream out;
    private long tick;

    private static class Task {
        JavaPlugin plugin;
        Runnable job;
        long due;
        long period;
    }

    public BukkitScheduler(PrintStream out) {
        this.out = out;
    }

    // The task runs first delay ticks from now, then every period ticks until cancelled.
    public void scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable job, long delay, long period) {
        Task task = new Task();
        task.plugin = plugin;
        task.job = job;
        task.due = tick + delay;
        task.period = period;
        tasks.add(task);
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    // Advances one tick; a task that throws is printed and stays scheduled.
    public void tick() {
        tick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due != tick) continue;
            task.due += task.period;
            try {
                task.job.run();
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        }
    }
}
