/*
 * Checks AsyncTaskRunner's ordering using a first task held back by a latch. While "first" waits
 * on release, an idle listener is set and "second" is submitted. Once released, the expected log
 * shows that the tasks ran one after another, each result passed through the UI executor, and the
 * idle task came last. done waits for three deliver() calls, one for each task's result.
 */
package keys;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import app.keys.TaskResult;
import app.keys.FixedTaskResult;
import app.keys.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AsyncTaskRunnerTest {

    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Count 3: one countdown from each of "first", "second" and the idle task, made in its
     * result's deliver().
     */
    private final CountDownLatch done = new CountDownLatch(3);
    /** Stands for the UI thread: records where each result is handed on. */
    private final Executor uiExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            log.add("ui");
            // Runs inline on the caller's thread, so "ui" is logged just before the result it
            // carries is delivered.
            runnable.run();
        }
    };

    private Task task(final String name, final CountDownLatch release) {
        return new Task() {
            @Override
            public TaskResult execute() {
                try {
                    // Waits up to 5 s for its latch and ignores whether the wait timed out, so an
                    // unreleased task still runs after 5 s. Its name is logged after the wait, so
                    // the log shows the order the tasks actually ran.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                log.add(name);
                return new FixedTaskResult(true) {
                    @Override
                    public void deliver() {
                        done.countDown();
                    }
                };
            }
        };
    }

    @Test
    public void tasksRunInTurnAndIdleTasksWaitUntilNoneIsPending() throws Exception {
        AsyncTaskRunner runner = new AsyncTaskRunner(uiExecutor);
        CountDownLatch release = new CountDownLatch(1);
        // A latch at count 0 never blocks, so "idle" and "second" run as soon as the runner starts
        // them.
        CountDownLatch open = new CountDownLatch(0);

        runner.submit(task("first", release));
        runner.setListener(task("idle", open));
        runner.submit(task("second", open));
        // Still active because "first" is held on release. That keeps "second" pending when the
        // idle task is looked at.
        assertTrue(runner.isActive());
        release.countDown();

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Checked after all three deliveries, when nothing is left to run.
        assertFalse(runner.isActive());
        // the idle task found "second" pending and came back after the retry delay
        assertEquals("first,ui,second,ui,idle", String.join(",", log));
    }
}
