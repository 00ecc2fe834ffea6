/*
 * Takes Tasks through submit or submitWhenIdle, reports whether one is running, and holds one
 * listener Task.
 */
package app.keys;

public interface TaskScheduler {

    /**
     * Reports whether a task given to submit is still running.
     */
    boolean isActive();

    void submitWhenIdle(Task task);

    void submit(Task task);

    /**
     * Replaces the current listener rather than adding one.
     */
    void setListener(Task task);
}
