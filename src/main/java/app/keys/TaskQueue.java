/*
 * Declares a queue of Runnable tasks that can be posted now, later, first or at an uptime, then
 * removed, cancelled or shut down.
 */
package app.keys;

public interface TaskQueue {
    boolean post(Runnable r);

    boolean postDelayed(Runnable r, long delayMillis);

    boolean postAtFront(Runnable r);

    boolean postAtTime(Runnable r, long uptimeMillis);

    boolean remove(Runnable r);

    boolean removeAll(Runnable r);

    boolean cancelTask(Runnable r);

    boolean shutdown();

    boolean shutdown(Runnable lastTask);

    boolean isCancelled();

    boolean isOnQueueThread();
}
