// Stand-in for the Bukkit server API (no registry here serves it): only the members TagCustom calls.
// Tasks run on the server thread after the typed line that queued them.
package org.bukkit.scheduler;

import java.util.ArrayDeque;
import java.util.Queue;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(task);
    }

    public void runPending() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }
}
