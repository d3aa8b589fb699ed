// Stand-in for the Bukkit API: runs repeating tasks on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<long[]> times = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private long currentTick;

    /** The task first runs delay ticks from now, then every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        times.add(new long[] {currentTick + delay, period});
        tasks.add(task);
    }

    public void tick(long count) {
        for (long i = 0; i < count; i++) {
            currentTick++;
            for (int t = 0; t < tasks.size(); t++) {
                long[] time = times.get(t);
                if (time[0] != currentTick) continue;
                time[0] += time[1];
                tasks.get(t).run();
            }
        }
    }
}
