/*
 * Session hooks that answer each completed exchange with an end-of-transaction fragment and
 * restart the disconnection timer whenever an extension fragment arrives.
 */
package app.keys;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionHandler extends AbstractLockSession {
    private static final Logger LOG = LoggerFactory.getLogger(TransactionHandler.class);

    public TransactionHandler(LockSessionListener sessionListener, ApduFragmenter apduFragmenter, SessionProvider sessionProvider, TaskQueue taskQueue, TransportConfig transportConfig, FragmentAssembler responseAssembler, ChannelState channelState, TimerScheduler timerScheduler) {
        super(sessionListener, apduFragmenter, sessionProvider, taskQueue, transportConfig, responseAssembler, channelState, timerScheduler);
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onProfileFragment(ProfileFragment frame) {
        if (frame.isExtension()) {
            // Cancelling before starting means each extension frame begins a fresh disconnection
            // countdown.
            this.getTimerScheduler().cancelDisconnectionTimer();
            this.getTimerScheduler().startDisconnectionTimer();
        }

    }

    @Override
    public void onSessionData(byte[] apdu, byte[] data) {
        // The apdu and data arguments are unused; the outcome depends only on the channel's status
        // word: 36864 gives code 1 and onConnected, and anything else gives code 2 and
        // onStateChanged.
        EndOfTransactionFragment fragment = EndOfTransactionFragment.fromStatusWord(this.getChannelState().getStatusWord());
        fragment.setPayload(this.getTransportConfig().getEotPayload());
        if (fragment.getResultCode() == 1) {
            this.getSessionListener().onConnected();
        } else {
            this.getSessionListener().onStateChanged(this.getChannelState().getStatusWord());
        }

        this.sendEndOfTransaction(fragment);
    }

    @Override
    public void onEndOfTransaction() {
        // Code 4 lies in the isSuccess range and is sent with a null payload.
        this.sendEndOfTransaction(new EndOfTransactionFragment((byte) 4));
    }
}
