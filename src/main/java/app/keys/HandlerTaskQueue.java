package app.keys;

import android.os.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task queue implemented as a handler wrapper.
 */
public abstract class HandlerTaskQueue implements TaskQueue {

    private boolean cancelled = false;

    private static final Logger LOG = LoggerFactory.getLogger(LooperThread.class);

    // Not set in a constructor; assigned by the owner of the queue.

    public Handler handler;

    //
    // API
    //

    @Override
    public boolean post(Runnable r) {
        // Every operation returns false after the queue is cancelled, or when the handler throws,
        // including when it is still null.
        return !cancelled && mute(() -> handler.post(r));
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean postDelayed(Runnable r, long delay) {
        return !cancelled && mute(() -> handler.postDelayed(r, delay));
    }

    @Override
    public boolean postAtFront(Runnable r) {
        // Runs at once when already on the handler's thread.
        return !cancelled && mute(() -> {
            // On the handler's own thread the task runs synchronously instead of being queued.
            if (isOnQueueThread()) {
                r.run();
            } else {
                handler.postAtFrontOfQueue(r);
            }
        });
    }

    @Override
    public boolean postAtTime(Runnable r, long timeDelay) {
        // The non-short-circuit & makes the post happen even when the removal fails.
        return cancelTask(r) & postDelayed(r, timeDelay);
    }

    @Override
    public boolean remove(Runnable r) {
        return cancelTask(r) & postAtFront(r);
    }

    @Override
    public boolean removeAll(Runnable r) {
        return cancelTask(r) & postAtFront(r);
    }

    @Override
    public boolean cancelTask(Runnable r) {
        return !cancelled && mute(() -> handler.removeCallbacks(r));
    }

    @Override
    public boolean shutdown() {
        // Calls shutdown(null), so it cancels the queue and returns whether that call did the
        // cancelling.
        return shutdown(null);
    }

    @Override
    public boolean shutdown(Runnable lastTask) {
        // Cancels the queue, optionally posting one last task.
        return !cancelled && mute(() -> {

            // The flag is set first, so any post made from onCancelled() is refused.
            cancelled = true;
            // A null token removes every pending callback and message of the handler.
            handler.removeCallbacksAndMessages(null);

            if (lastTask != null) {
                handler.post(lastTask);
            }

            onCancelled();
        });
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isOnQueueThread() {
        // True when called on the handler's thread.
        return Thread.currentThread().equals(handler.getLooper().getThread());
    }

    //
    // Extensions
    //

    /**
     * Called when the queue has been cancelled.
     */
    public void onCancelled() {
        // Override in inheriting controllers.
    }

    @FunctionalInterface
    public interface Runnee {
        void run() throws Exception;
    }

    /**
     * Turns any exception into a false result, so callers only ever see a boolean.
     */
    private boolean mute(Runnee runnable) {
        // Runs the action and reports whether it finished without an exception.
        boolean success = false;

        try {
            runnable.run();
            success = true;
        } catch (final Exception e) {
            // Failure is reported through the return value.
        }

        return success;
    }
}
