/*
 * Wires a fragmenter, an assembler, the channel state and a timer scheduler into the reader-facing
 * side of a session. receiveFragment drives inbound data, takeNextFragment drains the outgoing
 * queue, and disconnect tears everything down. The transport channel is created lazily and reused
 * until disconnect resets it. Subclasses get a hook at each step, and the outgoing queue is the
 * only buffer shared by the receive and write paths.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.ble.Device;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The lock session of one GATT connection. The reader's fragments are put together into APDUs;
 * each APDU goes to the channel of the session provider (the reader session of the on-device
 * card, opened with the first APDU) and its answer is queued in fragments sized to the MTU. The
 * reader's end-of-transaction fragment ends the exchange. The timers watch the reader: the next
 * fragment of an APDU, the next APDU after an answer, the disconnection after the end.
 */
public abstract class AbstractLockSession implements LockSession, TimerScheduler.TimerListener<MessageType> {

    private final LockSessionListener sessionListener;
    private final ApduFragmenter fragmenter;
    private final SessionProvider sessionProvider;
    private final TransportConfig transportConfig;
    private final FragmentAssembler assembler;
    private final ChannelState channelState;
    private final TimerScheduler timerScheduler;
    /**
     * Serialized fragments waiting to be written. receiveFragment and sendEndOfTransaction fill
     * it, takeNextFragment drains it, and clearState and disconnect empty it.
     */
    private final Queue<byte[]> outgoing = new ArrayDeque<>();
    /**
     * Null until first needed; getChannel creates it once from the session provider.
     */
    private TransportChannel channel;

    public AbstractLockSession(LockSessionListener sessionListener, ApduFragmenter fragmenter,
                               SessionProvider sessionProvider, TaskQueue taskQueue,
                               TransportConfig transportConfig, FragmentAssembler assembler,
                               ChannelState channelState, TimerScheduler timerScheduler) {
        this.sessionListener = sessionListener;
        this.fragmenter = fragmenter;
        this.sessionProvider = sessionProvider;
        this.transportConfig = transportConfig;
        this.assembler = assembler;
        this.channelState = channelState;
        this.timerScheduler = timerScheduler;
        // The timeouts come from the transport config, and expiries come back to onExpired through
        // this listener.
        timerScheduler.init(taskQueue, this, transportConfig.getConnectionTimeout(),
                transportConfig.getDisconnectionTimeout(), transportConfig.getApduTimeout(),
                transportConfig.getApduFragmentTimeout());
    }

    /**
     * Sees every fragment the reader sends.
     */
    public abstract void onProfileFragment(ProfileFragment fragment);

    /**
     * Called when the reader has ended the transaction.
     */
    public abstract void onEndOfTransaction();

    /**
     * Sees each APDU with the answer queued for it.
     */
    public abstract void onSessionData(byte[] apdu, byte[] response);

    /**
     * Called when the session is disconnected.
     */
    public abstract void onReset();

    @Override
    public boolean isReady() {
        // Creates the channel if none exists yet, just to ask whether it is ready.
        return getChannel().isReady();
    }

    @Override
    public boolean matchesDevice(Device device) {
        // Compares against the address held in the shared channel state; a null device never
        // matches.
        return device != null && device.address().equals(channelState.getAddress());
    }

    @Override
    public void disconnect() {
        // Timers are cancelled before the buffers are cleared, so no expiry is reported for a
        // session that is already torn down. The channel is reset only if one was created, and
        // onReset runs last, after all state is cleared.
        timerScheduler.cancelAll();
        outgoing.clear();
        assembler.reset();
        if (channel != null) {
            channel.reset();
        }
        onReset();
    }

    @Override
    public boolean hasPendingData() {
        return !outgoing.isEmpty();
    }

    /**
     * The next fragment to write. After the last one the reader has the APDU time for its next
     * message.
     */
    @Override
    public byte[] takeNextFragment() {
        final byte[] fragment = outgoing.poll();
        sessionListener.onDataSent(fragment);
        // The APDU timer restarts only after the last queued fragment, so the reader's time for
        // its next message counts from the end of the whole answer.
        if (outgoing.isEmpty()) {
            timerScheduler.cancelApduTimer();
            timerScheduler.startApduTimer();
        }
        return fragment;
    }

    @Override
    public void clearState() {
        outgoing.clear();
    }

    /**
     * Takes one fragment from the reader. The end of the transaction (its result code and payload)
     * goes to {@link LockSessionListener#onEndOfTransaction}; a failure of the card's channel is thrown.
     */
    @Override
    public void receiveFragment(byte[] data) {
        sessionListener.onFragmentReceived(data);
        // Any fragment from the reader stops both the fragment and the APDU timers. The fragment
        // timer restarts below if the APDU is still incomplete.
        timerScheduler.cancelFragmentTimer();
        timerScheduler.cancelApduTimer();
        final ProfileFragment fragment = fragmenter.parseFragment(data);
        onProfileFragment(fragment);
        // An extension fragment ends the transaction and is never fed to the assembler.
        if (fragment.isExtension()) {
            sessionListener.onEndOfTransaction(fragment.getBody());
            onEndOfTransaction();
            return;
        }
        assembler.addFragment(fragment);
        if (!assembler.isComplete()) {
            timerScheduler.startFragmentTimer();
            return;
        }
        final byte[] apdu = assembler.takeBuffer();
        final TransportChannel transportChannel = getChannel();
        // The channel is opened lazily, on the first complete APDU.
        if (!transportChannel.isConnected()) {
            transportChannel.open();
        }
        final byte[] response = transportChannel.transmit(apdu);
        if (response.length >= 2) {
            // The last two bytes form the status word, high byte first: a response ending 0x90
            // 0x00 stores 0x9000. A response shorter than two bytes leaves the stored value
            // unchanged.
            channelState.setStatusWord(((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF));
        }
        onSessionData(apdu, response);
        // The answer is split according to the fragmenter's current MTU and queued in order for
        // takeNextFragment.
        for (ProfileFragment answer : fragmenter.splitApdu(response)) {
            outgoing.add(answer.toBytes());
        }
    }

    /**
     * The MTU of the connection.
     */
    @Override
    public void setMtu(int mtu) {
        // Affects only fragments split after this call; fragments already queued keep their size.
        fragmenter.setMtu(mtu);
    }

    @Override
    public void onExpired(MessageType message, long timestamp) {
        // Expiries are only passed on to the listener; the session changes no state of its own
        // here.
        sessionListener.onTimerExpired(message, timestamp);
    }

    /**
     * Queues an end-of-transaction fragment for the reader.
     */
    public void sendEndOfTransaction(EndOfTransactionFragment fragment) {
        // Extension fragments are queued behind any answer fragments still waiting.
        for (ProfileFragment extension : fragmenter.splitExtension(fragment)) {
            outgoing.add(extension.toBytes());
        }
    }

    private TransportChannel getChannel() {
        if (channel == null) {
            channel = sessionProvider.newChannel();
        }
        return channel;
    }

    public LockSessionListener getSessionListener() {
        return sessionListener;
    }

    public TransportConfig getTransportConfig() {
        return transportConfig;
    }

    public ChannelState getChannelState() {
        return channelState;
    }

    public TimerScheduler getTimerScheduler() {
        return timerScheduler;
    }
}
