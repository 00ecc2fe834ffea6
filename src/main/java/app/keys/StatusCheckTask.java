/*
 * Checks the scheduler and runs the task only when the scheduler is inactive, returning a finished
 * outcome that carries the task's result. While the scheduler is active, it returns
 * RetryingTask.PENDING instead.
 */
package app.keys;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusCheckTask implements Callable<RetryingTask.Outcome> {

    private static final Logger LOG = LoggerFactory.getLogger(StatusCheckTask.class);

    private final TaskScheduler scheduler;
    private final Task task;

    public StatusCheckTask(TaskScheduler scheduler, Task task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    @Override
    public RetryingTask.Outcome call() throws Exception {
        if (!scheduler.isActive()) {
            task.getClass().getSimpleName();
            TaskResult result = task.execute();
            // The true flag marks the outcome as finished and carries the task's result.
            return new RetryingTask.Outcome(true, result);
        }
        return RetryingTask.PENDING;
    }
}
