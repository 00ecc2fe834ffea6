/*
 * Submits a session task to the scheduler at once if the gate is ready; otherwise it registers
 * itself as the gate's listener and submits when onEvent runs. The time of the last submission
 * lets startIfIdle skip a new attempt within 5000 ms of the previous one.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionConnector implements MobileKeysCallback, Listener {

    private static final Logger LOG = LoggerFactory.getLogger(SessionConnector.class);

    private static final long TIMEOUT_MS = 5000;

    private final TaskScheduler executor;
    private final ConnectionGate connectionGate;
    private final SeosSessionManager sessionManager;

    /**
     * Holds 0 before any submission and after a failed one, so startIfIdle then connects.
     */
    private long lastAttemptMillis = 0;

    public SessionConnector(TaskScheduler executor, ConnectionGate gate,
                            SeosSessionManager sessionManager) {
        this.executor = executor;
        this.connectionGate = gate;
        this.sessionManager = sessionManager;
    }


    public void start() {
        connect();
    }

    public void startIfIdle() {
        if (!isRecentlyConnected())
            connect();
    }


    private void connect() {
        if (connectionGate.isReady()) {
            submitSession();
        } else {
            connectionGate.requestConnection(this);
        }
    }

    private void submitSession() {
        try {
            lastAttemptMillis = currentTimeMillis();
            executor.setListener(new ReadbackTask(sessionManager, this));
        } catch (Exception e) {
            // Clearing the time after a failed submission makes the next startIfIdle try again
            // instead of waiting out the 5000 ms window.
            lastAttemptMillis =0L;
        }
    }

    @Override
    public void onEvent() {
        submitSession();
        connectionGate.notifyCompleted();
    }


    @Override
    public void handleMobileKeysTransactionCompleted() {}

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException e) {}

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private boolean isRecentlyConnected() {
        // For example, with the last attempt at 10000, a call at 14999 counts as recent and one at
        // 15000 does not.
        return currentTimeMillis() - lastAttemptMillis < TIMEOUT_MS;
    }
}
