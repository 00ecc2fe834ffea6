package app.keys;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retry a task with a given policy.
 */
public class RetryingTask extends FutureTask<RetryingTask.Outcome> {

    private final static Logger LOG = LoggerFactory.getLogger(RetryingTask.class);

    private final ScheduledExecutorService scheduler;
    private final Callable<Outcome> task;

    private final RetryPolicy policy;

    private int attempts = 0;
    private int delay;

    /**
     * The shared outcome with done false and no session.
     */
    public static final Outcome PENDING = new Outcome(false, null);

    public RetryingTask(final ScheduledExecutorService scheduler, final Callable<Outcome> task,
                        final RetryPolicy policy) {
        super(task);

        this.task = task;
        this.scheduler = scheduler;
        this.policy = policy;
        this.delay = policy.getInitialDelay();
    }

    private void scheduleNext() {
        scheduler.schedule(this, delay, policy.getTimeUnit());
        // The delay is multiplied after scheduling; for example, an initial delay of 2 and a factor of 3
        // give delays of 2, 6, 18.
        delay *= policy.getBackoffMultiplier(); // Apply backoff
    }

    private void deliver(final TaskResult session) {
        if (session != null) {
            scheduler.execute(new DelegatingTask(session));
        }
    }

    @Override
    public void run() {
        // A thrown exception leaves PENDING, which counts as not done, so it is retried the same
        // as an unfinished outcome.
        Outcome outcome = PENDING; // Retry if this is not updated
        try {
            // Calls the Callable directly, because FutureTask.run() would complete this future
            // after the first try.
            outcome = task.call(); // call(), not run()
        } catch (Exception e) {
            // Will retry after catch below
        }

        if (!outcome.done) {

            // With 3 retries the task runs up to 4 times; when they run out the future is completed
            // with the last outcome, and only a non-null session is delivered.
            if (++attempts > policy.getRetries()) {
                // Out of retries, deliver the last outcome
                Integer.valueOf(policy.getRetries());
                deliver(outcome.session);
                set(outcome);
            } else {
                // Our policy allows for an additional attempt
                Integer.valueOf(attempts);
                scheduleNext();
            }
        } else {
            deliver(outcome.session);
            set(outcome);
        }
    }

    public static class Outcome {
        public final boolean done;
        public final TaskResult session;

        public Outcome(boolean done, TaskResult session) {
            this.done = done;
            this.session = session;
        }
    }
}
