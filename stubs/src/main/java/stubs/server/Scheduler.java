package stubs.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Stand-in server part: tasks run on the ticking thread when their tick comes; async ones on a pool. */
public final class Scheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> asyncRuns = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stub-async");
        thread.setDaemon(true);
        return thread;
    });
    private final StubServer server;
    private long currentTick;
    private long tickNanos;

    Scheduler(StubServer server) { this.server = server; }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0L, -1L); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, -1L); }

    @Override
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(plugin, task, currentTick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        asyncRuns.add(async.submit(task));
        return new Task(plugin, task, -1L, -1L);
    }

    /** Waits for every task started with runTaskAsynchronously. */
    public void awaitAsync() throws Exception {
        List<Future<?>> pending;
        synchronized (this) {
            pending = List.copyOf(asyncRuns);
            asyncRuns.clear();
        }
        for (Future<?> run : pending) run.get();
    }

    void tick() {
        long start = System.nanoTime();
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext(); ) {
                Task task = iterator.next();
                if (task.nextTick > currentTick) continue;
                due.add(task);
                // A period of 0 makes a one-shot task here, whereas Bukkit turns it into 1 and
                // repeats every tick.
                if (task.period > 0) task.nextTick += task.period;
                else iterator.remove();
            }
        }
        for (Task task : due) {
            if (!task.plugin.isEnabled()) continue;
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                server.log().log(Level.WARNING, "Task of " + task.plugin.getDescription().getName() + " threw", exception);
            }
        }
        tickNanos = System.nanoTime() - start;
    }

    double lastTickMillis() { return tickNanos / 1_000_000D; }

    synchronized void cancelTasks(Plugin plugin) { tasks.removeIf(task -> task.plugin == plugin); }

    void shutdown() { async.shutdownNow(); }

    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        Task(Plugin plugin, Runnable runnable, long nextTick, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }
}
