/*
 * Adapts a TaskResult into a Runnable whose run simply calls deliver.
 */
package app.keys;

public class DelegatingTask implements Runnable {

    private final TaskResult delegate;

    public DelegatingTask(TaskResult delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        delegate.deliver();
    }
}
