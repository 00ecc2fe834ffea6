/*
 * Checks three task building blocks against one outcomes list: CombinedTask running tasks in
 * order, RetryingTask rerunning a callable on a scheduler, and PreconditionChecker turning
 * unsatisfied or throwing preconditions into failed results. The helper tasks and the callback
 * append to the same list. Entries from the callback show up only when a result's deliver is
 * called, so the order of entries tells both how far execution got and when delivery happened.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The outcomes that the SDK's tasks rest on: combined tasks, retries and preconditions.
 */
public class TasksTest {

    private final List<String> outcomes = new ArrayList<>();
    private final MobileKeysCallback callback = new MobileKeysCallback() {
        @Override
        public void handleMobileKeysTransactionCompleted() {
            outcomes.add("completed");
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            outcomes.add("failed " + e.getErrorCode());
        }
    };

    /**
     * Builds a task that records its name when executed and returns the given result unchanged, so
     * a test can see exactly how far a combined task ran.
     */
    private Task task(final String name, final TaskResult result) {
        return new Task() {
            @Override
            public TaskResult execute() {
                outcomes.add(name);
                return result;
            }
        };
    }

    @Test
    public void combinedTaskStopsAtTheFirstFailureAndNeedsOneTask() {
        // Holds the exception until deliver runs, which is why outcomes holds only a and b right
        // after execute.
        TaskResult failure = new TransactionNotifier(callback, new ApiException(InternalErrorCode.ENDPOINT_NOT_SETUP));
        TaskResult result = new CombinedTask(Arrays.asList(task("a", new FixedTaskResult(true)), task("b", failure),
                task("c", new FixedTaskResult(true)))).execute();

        assertEquals(Arrays.asList("a", "b"), outcomes);
        result.deliver();
        // Index 2 because a and b were recorded first; the internal ENDPOINT_NOT_SETUP code must
        // arrive as the public code of the same name.
        assertEquals("failed " + MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP, outcomes.get(2));
        try {
            // The constructor itself refuses an empty list, before any execute.
            new CombinedTask(Collections.<Task>emptyList());
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void retryingTaskTriesOnceMoreForEachRetryThenDeliversTheLastSession() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        final AtomicInteger calls = new AtomicInteger();
        final FixedTaskResult session = new FixedTaskResult(false) {
            @Override
            public void deliver() {
                // Adding 100 keeps deliveries apart from attempts in one counter: four attempts
                // plus one delivery gives 104, while two deliveries would give 204.
                calls.addAndGet(100);
            }
        };
        RetryPolicy policy = new RetryPolicy.RetryPolicyBuilder().setInitialDelay(1).build();
        scheduler.execute(new RetryingTask(scheduler, new Callable<RetryingTask.Outcome>() {
            @Override
            public RetryingTask.Outcome call() {
                calls.incrementAndGet();
                // Every attempt reports failure with the same session object.
                return new RetryingTask.Outcome(false, session);
            }
        }, policy));
        // Gives the delayed retries time to run on the scheduler thread before shutdown.
        Thread.sleep(500);
        scheduler.shutdown();
        assertTrue(scheduler.awaitTermination(5, TimeUnit.SECONDS));

        // three retries: four calls, then the last session is delivered once
        assertEquals(104, calls.get());
    }

    @Test
    public void preconditionFailuresReachTheCallbackInsteadOfEscaping() {
        Precondition unsatisfied = new Precondition() {
            @Override
            public boolean isSatisfied() {
                return false;
            }
        };
        Precondition throwing = new Precondition() {
            @Override
            public boolean isSatisfied() {
                throw new ApiException(InternalErrorCode.ENDPOINT_NOT_SETUP);
            }
        };

        // No preconditions at all counts as satisfied.
        assertTrue(new PreconditionChecker(Collections.<Precondition>emptyList()).execute().isSuccess());
        assertFalse(new PreconditionChecker(Arrays.asList(unsatisfied)).execute().isSuccess());

        // With a callback, the exception thrown by isSatisfied becomes a failed result instead of
        // propagating, and only deliver passes it on.
        TaskResult result = new PreconditionChecker(Arrays.asList(throwing, unsatisfied), callback).execute();
        assertFalse(result.isSuccess());
        result.deliver();
        assertEquals(Arrays.asList("failed " + MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP), outcomes);
    }
}
