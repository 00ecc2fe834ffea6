/*
 * A concrete lock session that passes all of its collaborators straight to AbstractLockSession and
 * reacts only to the end of a transaction. Profile fragments, session data and reset events are
 * accepted and ignored.
 */
package app.keys;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionHandler extends AbstractLockSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionHandler.class);

    public SessionHandler(LockSessionListener sessionListener, ApduFragmenter apduFragmenter,
                          SessionProvider sessionProvider, TaskQueue taskQueue,
                          TransportConfig transportConfig, FragmentAssembler fragmentAssembler,
                          ChannelState channelState, TimerScheduler timerScheduler) {
        super(sessionListener, apduFragmenter, sessionProvider, taskQueue, transportConfig,
                fragmentAssembler, channelState, timerScheduler);
    }

    @Override
    public void onProfileFragment(ProfileFragment fragment) {

    }

    /**
     * At the end of the transaction nothing is sent here; it only restarts the disconnection timer
     * taken from the base class.
     */
    @Override
    public void onEndOfTransaction() {
        // Cancelling first means the disconnection timer counts from the end of this transaction
        // rather than from an earlier start.
        getTimerScheduler().cancelDisconnectionTimer();
        getTimerScheduler().startDisconnectionTimer();
    }

    @Override
    public void onSessionData(byte[] apdu, byte[] response) {

    }

    @Override
    public void onReset() {

    }
}
