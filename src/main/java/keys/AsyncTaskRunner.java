/*
 * Queues tasks onto one scheduled background thread, so they run one after another in the order
 * given.
 */
package keys;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.keys.TaskScheduler;
import app.keys.RetryPolicy;
import app.keys.RetryingTask;
import app.keys.Task;
import app.keys.StatusCheckTask;
import app.keys.TaskRunner;

/**
 * Runs the SDK's tasks one at a time on a background thread. submit runs a task in turn
 * and hands its result to the UI executor; submitWhenIdle and setListener run it once no task is
 * pending, retrying with the default policy while one is, and RetryingTask hands that result on.
 */
public class AsyncTaskRunner implements TaskScheduler {

    private final Executor uiThreadExecutor;
    /**
     * A single thread keeps tasks in order; the same executor is also handed to RetryingTask.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Volatile because isActive reads it from threads other than the one that writes it. Only
     * submit sets it.
     */
    private volatile TaskRunner lastSubmitted;

    public AsyncTaskRunner(Executor uiThreadExecutor) {
        this.uiThreadExecutor = uiThreadExecutor;
    }

    /**
     * Tasks run in the order given, so the runner is active until the last one submitted is done.
     */
    @Override
    public boolean isActive() {
        // Read once, so the null check and isCompleted see the same runner.
        TaskRunner last = lastSubmitted;
        return last != null && !last.isCompleted();
    }

    @Override
    public void submitWhenIdle(Task task) {
        // Not recorded in lastSubmitted, so this task alone never makes isActive true.
        executor.execute(new RetryingTask(executor, new StatusCheckTask(this, task), RetryPolicy.defaults()));
    }

    @Override
    public void submit(Task task) {
        TaskRunner runner = new TaskRunner(task, uiThreadExecutor);
        lastSubmitted = runner;
        executor.execute(runner);
    }

    @Override
    public void setListener(Task task) {
        submitWhenIdle(task);
    }
}
