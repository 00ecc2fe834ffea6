package app.keys;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusCheckTask implements Callable<RetryingTask.Outcome> {

    private static final Logger LOG = LoggerFactory.getLogger(StatusCheckTask.class);

    private final ReaderStateListener checker;
    private final Task provider;

    public StatusCheckTask(ReaderStateListener checker, Task provider) {
        this.checker = checker;
        this.provider = provider;
    }

    @Override
    public RetryingTask.Outcome call() throws Exception {
        if (!checker.isActive()) {
            provider.getClass().getSimpleName();
            TaskResult cancellable = provider.execute();
            return new RetryingTask.Outcome(true, cancellable);
        }
        return RetryingTask.PENDING;
    }
}
