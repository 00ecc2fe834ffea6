/*
 * The outcome a Task returns; it tells success and hands itself on through deliver.
 */
package app.keys;

public interface TaskResult {

    /**
     * Hands the result on, for example by telling the callback how the task ended.
     */
    void deliver();

    /**
     * @return true if the task succeeded, false if it failed.
     */
    boolean isSuccess();
}
