// Stand-in for the Bukkit API: runs delayed tasks as the server's clock advances in ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Object[]> tasks = new ArrayList<>();
    private long now;

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Object[] {now + delay, task});
        // Ids may repeat, unlike Bukkit's unique ones.
        return tasks.size();
    }

    public void advance(long ticks) {
        now += ticks;
        for (Object[] task : new ArrayList<>(tasks)) {
            if ((Long) task[0] <= now && tasks.remove(task)) {
                ((Runnable) task[1]).run();
            }
        }
    }
}
