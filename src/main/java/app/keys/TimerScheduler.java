/*
 * Manages four timers (connection, disconnection, APDU and fragment) on a shared TaskQueue. It
 * reports each expiry to a single listener, passing the message type and timestamp. init must run
 * first because it stores the listener and creates the timers, and every start or cancel call uses
 * them. Starting a timer that is already pending throws, while cancelling an idle timer does
 * nothing.
 */
package app.keys;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles timing functionality, where each timer type has its own dedicated instance
 * of {@link DelayedCallback}. When a timer expires, the method {@link TimerScheduler#onResult(TimedValue)}
 * is called which in turn notifies the listener.
 */
public class TimerScheduler implements Callback<TimedValue<MessageType>> {

    private static final Logger log = LoggerFactory.getLogger(TimerScheduler.class);

    /**
     * Each timer stays null until init runs, and each one calls back into this object's onResult.
     */
    private DelayedCallback<TimedValue<MessageType>> disconnectionTimer;
    private DelayedCallback<TimedValue<MessageType>> connectionTimer;
    private DelayedCallback<TimedValue<MessageType>> fragmentTimer;
    private DelayedCallback<TimedValue<MessageType>> apduTimer;

    private TimerListener<MessageType> listener;



    /**
     * Each interval becomes the delay of its own timer, and all four timers share the queue.
     */
    public void init(TaskQueue queue, TimerListener<MessageType> listener,
              long connectionTimerInterval, long disconnectionTimerInterval,
              long apduTimerInterval, long fragmentTimerInterval) {
        this.listener = listener;
        connectionTimer = new DelayedCallback<>(queue, this, connectionTimerInterval, true);
        disconnectionTimer = new DelayedCallback<>(queue, this, disconnectionTimerInterval, true);
        apduTimer = new DelayedCallback<>(queue, this, apduTimerInterval, true);
        fragmentTimer = new DelayedCallback<>(queue, this, fragmentTimerInterval, true);
    }

    /**
     * Start and cancel are synchronized so that checking for a pending timer and then scheduling
     * or cancelling it happen as one step.
     */
    public synchronized void startApduTimer() {
        startTimer(apduTimer, MessageType.APDU);
    }

    public synchronized void startFragmentTimer() {
        startTimer(fragmentTimer, MessageType.FRAGMENT);
    }

    public synchronized void startConnectionTimer() {
        startTimer(connectionTimer, MessageType.CONNECTION);
    }

    public synchronized void startDisconnectionTimer() {
        startTimer(disconnectionTimer, MessageType.DISCONNECTION);
    }

    public synchronized void cancelApduTimer() {
        cancelTimer(apduTimer, MessageType.APDU);
    }

    public synchronized void cancelFragmentTimer() {
        cancelTimer(fragmentTimer, MessageType.FRAGMENT);
    }

    public synchronized void cancelConnectionTimer() {
        cancelTimer(connectionTimer, MessageType.CONNECTION);
    }

    public synchronized void cancelDisconnectionTimer() {
        cancelTimer(disconnectionTimer, MessageType.DISCONNECTION);
    }

    private static void startTimer(DelayedCallback<TimedValue<MessageType>> timer, MessageType type) {
        if (timer.isPending()) {
            throw new MobileKeysRuntimeException(type.label + " timer already running", true);
        }
        // The task pairs the message type with the timer's delay, and onResult later reads the
        // type and the task's timestamp from it.
        final TimedValue<MessageType> task = new TimedValue<>(type, timer.getDelay());
        timer.schedule(task);
    }

    private static void cancelTimer(DelayedCallback<TimedValue<MessageType>> timer, MessageType type) {
        // Checking for a pending timer first makes cancel a no-op on an idle timer.
        if (timer.isPending()) {
            timer.cancel();
        }
    }

    /**
     * Cancels all four timers.
     */
    public void cancelAll() {
        cancelApduTimer();
        cancelFragmentTimer();
        cancelConnectionTimer();
        cancelDisconnectionTimer();
    }

    @Override
    public void onResult(TimedValue<MessageType> task) {
        // Not synchronized; it only forwards the expired task's type and timestamp to the listener
        // set in init.
        listener.onExpired(task.getValue(), task.getTimestamp());
    }

    public interface TimerListener<T> {
        void onExpired(T message, long timestamp);
    }
}
