// Stand-in for the Paper API (stubs/), not Paper itself: only what SmartServerResourceManager and the stand-in server call.
// A concrete class here: sync tasks run on the server's main thread at their tick, async tasks on worker threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler Worker");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, -1L);
    }

    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(plugin, task, 0L, -1L);
        asyncRunning.incrementAndGet();
        workers.execute(() -> {
            try {
                if (!scheduled.isCancelled()) task.run();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "An async task generated an exception", e);
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
        return scheduled;
    }

    /** The stand-in server's main thread: runs the sync tasks due at the next tick. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(task -> task.nextTick <= currentTick).toList();
        }
        for (BukkitTask task : due) {
            if (!task.isCancelled()) {
                try {
                    task.task.run();
                } catch (RuntimeException e) {
                    task.plugin.getLogger().log(Level.WARNING, "A task generated an exception", e);
                }
            }
            synchronized (this) {
                if (task.period > 0 && !task.isCancelled()) task.nextTick = currentTick + task.period;
                else tasks.remove(task);
            }
        }
    }

    /** True when no one-shot task is pending and no async task is running (repeating tasks aside). */
    public synchronized boolean isIdle() {
        return asyncRunning.get() == 0 && tasks.stream().allMatch(task -> task.period > 0 || task.isCancelled());
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(BukkitTask::cancel);
    }

    public void shutdown() {
        workers.shutdown();
    }
}
