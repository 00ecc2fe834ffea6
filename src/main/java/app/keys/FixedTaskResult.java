/*
 * Result whose isSuccess is fixed at construction and whose deliver has no effect.
 */
package app.keys;

/**
 * TaskResult holding a fixed success state; delivering it does nothing.
 */
public class FixedTaskResult implements TaskResult {

    private final boolean isSuccess;

    /**
     * @param isSuccess value returned by {@link #isSuccess()}.
     */
    public FixedTaskResult(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    @Override
    public void deliver() { }

    @Override
    public boolean isSuccess() {
        return isSuccess;
    }
}
