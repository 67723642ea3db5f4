// Stand-in for the Bukkit server's scheduler: runs due tasks once a tick; a task that throws is logged.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;

/**
 * Unlike Bukkit, where BukkitScheduler is an interface that the server drives every tick, this
 * stub is a class whose time moves forward only when tick(count) is called.
 */
public class BukkitScheduler {
    private final Server server;
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    void schedule(BukkitRunnable task, long delay, long period) {
        task.nextTick = currentTick + Math.max(1, delay);
        task.period = period;
        tasks.add(task);
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (BukkitRunnable task : new ArrayList<>(tasks)) {
                if (task.cancelled || task.nextTick != currentTick) {
                    continue;
                }
                try {
                    task.run();
                } catch (RuntimeException e) {
                    server.print("SEVERE task threw " + e);
                }
                if (task.period > 0) {
                    task.nextTick += task.period;
                }
            }
            tasks.removeIf(task -> task.cancelled || task.nextTick <= currentTick);
        }
    }
}
