/*
 * Turns BLE advertisements into reader openings for as long as the service lives. onCreate reads
 * the API's scan configuration and puts the scanner, the reader factory and the root trigger on
 * one task queue. Each advertisement goes through the reader factory to the trigger, and an OPEN
 * action, or a trigger's own open call, starts an Opening that drives a GATT connector and a
 * SessionHandler sharing one TimerScheduler. The single opening field keeps openings one at a
 * time: it is set when an opening starts and cleared by its finish, which reports to the host, the
 * triggers and the event reporter. onDestroy undoes onCreate in reverse and leaves the last
 * cleanup to the looper.
 */
package keys;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.BleScanner;
import com.assaabloy.mobilekeys.api.ble.BleSessionReport;
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.ReaderVisibilityEvent;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanStateEvent;
import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver;

import java.util.List;

import app.keys.ApduFragmenter;
import app.keys.BleAdvertisement;
import app.keys.BleDevice;
import app.keys.BleGattSession;
import app.keys.BleScanListener;
import app.keys.ChannelProvider;
import app.keys.ChannelState;
import app.keys.EventBus;
import app.keys.FragmentAssembler;
import app.keys.GattConnectorFactory;
import app.keys.LooperThread;
import app.keys.MessageType;
import app.keys.OpeningEventReporter;
import app.keys.ReaderFactory;
import app.keys.ReaderResult;
import app.keys.SeosReaderSession;
import app.keys.SessionEventListener;
import app.keys.SessionHandler;
import app.keys.SessionListener;
import app.keys.LockSessionListener;
import app.keys.TaskQueue;
import app.keys.TimerScheduler;
import app.keys.TransportConfig;

/**
 * The scanning engine behind BleScanService. While the service lives it scans for the readers of
 * the scan configuration that the API was initialized with, keeps the readers in range, hands each
 * scan to the root opening trigger and opens readers over GATT, one at a time. It is the
 * {@link BleScanner} of the opening triggers, and it tells the host's callbacks (scan state,
 * reader visibility, reader connection) through the EventBus. Bluetooth and screen changes stop
 * and start the scan. Everything but the host calls runs on its own looper thread.
 */
public abstract class BaseService extends Service implements BleScanner, BleScanListener, SessionListener,
        BluetoothStateChangeReceiver.BluetoothStateChangedListener, ScreenOnOffReceiver.ScreenOnOffListener,
        AbstractScanConfig.ConfigurationListener {

    /**
     * Read once in onCreate from the initialized API; the scanner, the reader factory, the GATT
     * connector and each opening's transport settings all come from it.
     */
    private ScanConfiguration configuration;
    /**
     * Created and started in onCreate and destroyed in onDestroy; it is asked about every reader
     * the factory returns for an advertisement.
     */
    private OpeningTriggerMediator rootOpeningTrigger;
    private EventBus eventBus;
    /**
     * The looper thread's queue; open posts onto it, and the scanner, reader factory, session
     * handlers and GATT connectors are all given it.
     */
    private TaskQueue taskQueue;
    private app.keys.BleScanner scanner;
    private ReaderFactory readerFactory;
    private BluetoothStateChangeReceiver bluetoothReceiver;
    private ScreenOnOffReceiver screenReceiver;
    /**
     * Set when a reader appears and cleared by the next advertisement, so a reader just announced
     * as appeared is not also announced as updated.
     */
    private boolean appeared;
    /**
     * The running opening, or null; read and written on the looper thread only.
     */
    private Opening opening;

    /**
     * Turns each connection callback into a ReaderConnectionEvent on the EventBus; the BUSY
     * refusal in open, each Opening and the triggers (through getReaderConnectionListener) all
     * report through it.
     */
    private final ReaderConnectionListener connectionListener = new ReaderConnectionListener() {
        @Override
        public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
            eventBus.dispatch(ReaderConnectionEvent.connectionOpened(reader, openingType), ReaderConnectionEvent.class);
        }

        @Override
        public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
            eventBus.dispatch(ReaderConnectionEvent.connectionClosed(reader, openingResult), ReaderConnectionEvent.class);
        }

        @Override
        public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus status) {
            eventBus.dispatch(ReaderConnectionEvent.connectionFailed(reader, openingType, status), ReaderConnectionEvent.class);
        }
    };

    /**
     * Returns null, so the service cannot be bound and runs only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The configuration comes from the initialized API; after an alarm restart the host must have
     * initialized it again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        configuration = MobileKeysApi.getInstance().getReaderConnectionController().getScanConfiguration();
        rootOpeningTrigger = configuration.getRootOpeningTrigger();
        eventBus = EventBus.getInstance(this);
        // The looper thread must exist before the scanner and the reader factory, which are both
        // given its queue.
        taskQueue = LooperThread.startNew("BleScanService");
        scanner = new app.keys.BleScanner(this, taskQueue, this, configuration);
        readerFactory = new ReaderFactory(configuration, taskQueue, this, scanner,
                configuration.getReaderScanningParams().getSignalFilterCreator());
        // The trigger is running before scanner.start at the end, so the first advertisement never
        // reaches a trigger that has not started.
        rootOpeningTrigger.create(this);
        rootOpeningTrigger.start();
        bluetoothReceiver = new BluetoothStateChangeReceiver(this, this);
        bluetoothReceiver.register();
        screenReceiver = new ScreenOnOffReceiver(this, this);
        screenReceiver.register();
        // Registered before the scan starts, so any configuration change from here on restarts the
        // scan.
        configuration.addConfigurationListener(this);
        readerFactory.start();
        // Started last, once everything its advertisements reach is in place.
        scanner.start();
    }

    @Override
    public void onDestroy() {
        // Teardown runs in the reverse order of onCreate: listeners and receivers first, so no
        // callback starts the scanner again, then the trigger, the scanner and the reader factory.
        configuration.removeConfigurationListener(this);
        screenReceiver.unRegister();
        bluetoothReceiver.unRegister();
        rootOpeningTrigger.destroy();
        scanner.stop();
        readerFactory.stop();
        // Drops the pending tasks and quits the looper after this last one
        taskQueue.shutdown(new Runnable() {
            @Override
            public void run() {
                // Runs on the looper, which owns the opening field, so a connection still open
                // when the service dies is closed there.
                scanner.stopScanNow();
                if (opening != null) {
                    opening.gattSession.close();
                }
            }
        });
        super.onDestroy();
    }

    // The BleScanner of the opening triggers

    @Override
    public List<Reader> listReaders() {
        // The readers the reader factory currently keeps in range.
        return readerFactory.listReaders();
    }

    /**
     * Opens the reader over GATT; while another opening runs the reader is refused as BUSY.
     */
    @Override
    public void open(final Reader reader, final OpeningType openingType) {
        // Posted so the check of opening and the start both run on the looper thread. Example: a
        // trigger calls open while an opening runs; the reader gets BUSY through the connection
        // listener, and no waiting opening is kept.
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                if (opening != null) {
                    connectionListener.onReaderConnectionFailed(reader, openingType, OpeningStatus.BUSY);
                } else {
                    startOpening(OpeningTriggerAction.openReader(reader, openingType));
                }
            }
        });
    }

    @Override
    public ReaderConnectionListener getReaderConnectionListener() {
        return connectionListener;
    }

    // The scanner's listener

    /**
     * Each reader's advertisement goes to the root trigger; an opening it asks for while another
     * runs is dropped.
     */
    @Override
    public void onAdvertisement(BleAdvertisement advertisement) {
        // Null means the factory gives no reader for this advertisement, and nothing else happens.
        final Reader reader = readerFactory.onAdvertisement(advertisement);
        if (reader == null) {
            return;
        }
        // When onSessionStart has run since the last advertisement, the host already heard
        // readerAppeared, so readerUpdated is skipped this once; later advertisements each send
        // it.
        if (!appeared) {
            eventBus.dispatch(ReaderVisibilityEvent.readerUpdated(reader), ReaderVisibilityEvent.class);
        }
        appeared = false;
        // The trigger is asked about every advertisement, even during an opening; only an OPEN
        // answered while no opening runs starts one, and any other action or a busy slot drops it
        // without telling the host.
        final OpeningTriggerAction action = rootOpeningTrigger.scanReceived(reader);
        if (action.action() == OpeningTriggerAction.OpeningAction.OPEN && opening == null) {
            startOpening(action);
        }
    }

    /**
     * Scan starts and stops reach the host as ScanStateEvents.
     */
    @Override
    public void notifyScanStarted() {
        eventBus.dispatch(ScanStateEvent.scanningStarted(), ScanStateEvent.class);
    }

    @Override
    public void notifyScanStopped() {
        eventBus.dispatch(ScanStateEvent.scanningStopped(), ScanStateEvent.class);
    }

    // The scanner tells only starts and stops; readers come and go through the reader factory.

    @Override
    public void notifyScanFailed() {
    }

    @Override
    public void notifyScanResult() {
    }

    @Override
    public void notifyReaderFound() {
    }

    @Override
    public void notifyReaderLost() {
    }

    // The reader factory's listener: readers appearing and going

    @Override
    public void onSessionStart(BleDevice device) {
        // Set before the readerAppeared event, so the advertisement that follows does not also
        // send readerUpdated.
        appeared = true;
        eventBus.dispatch(ReaderVisibilityEvent.readerAppeared(snapshot(device)), ReaderVisibilityEvent.class);
        // Fires only when the factory reports exactly one reader, so a second or later reader
        // coming into range does not repeat it.
        if (readerFactory.countReaders() == 1) {
            rootOpeningTrigger.readersInRange();
        }
    }

    @Override
    public void onSessionEnd(BleDevice device) {
        eventBus.dispatch(ReaderVisibilityEvent.readerDisappeared(snapshot(device)), ReaderVisibilityEvent.class);
        // Likewise noReadersInRange fires only when the factory reports no readers left.
        if (readerFactory.countReaders() == 0) {
            rootOpeningTrigger.noReadersInRange();
        }
    }

    @Override
    public void onSessionError(BleDevice device) {
        // An error ends the reader's session the same way as its going out of range.
        onSessionEnd(device);
    }

    // Bluetooth, screen and configuration changes

    @Override
    public void onBluetoothEnabled() {
        // Bluetooth or the screen turning on starts the scan again, and turning either off stops
        // it; readers, triggers and any running opening are left as they are.
        scanner.start();
    }

    @Override
    public void onBluetoothDisabled() {
        scanner.stop();
    }

    @Override
    public void onScreenOn() {
        scanner.start();
    }

    @Override
    public void onScreenOff() {
        scanner.stop();
    }

    @Override
    public void onConfigurationChanged() {
        // A changed configuration restarts the scan so it takes effect.
        scanner.restartScan();
    }

    private Reader snapshot(BleDevice device) {
        // The device must be a Reader, or the cast throws ClassCastException; the host gets what
        // unwrapReader returns for it.
        return readerFactory.unwrapReader((Reader) device);
    }

    private void startOpening(OpeningTriggerAction action) {
        // One TimerScheduler is shared by the Opening and its SessionHandler, so finish's
        // cancelAll also stops the timers the handler starts.
        final TimerScheduler timers = new TimerScheduler();
        final TransportConfig transportConfig = configuration.getReaderConnectionParams();
        // The slot is taken before any connection work, so an advertisement or open that comes
        // during the setup below is refused.
        opening = new Opening(action, timers);
        final SessionHandler lockSession = new SessionHandler(opening, new ApduFragmenter(),
                new SeosReaderSession(getMobileKeys()), taskQueue, transportConfig, new FragmentAssembler(),
                new ChannelState(action.getReaderAddress()), timers);
        // gattSession is set on the Opening before connect, since the Opening's timeout and finish
        // both use it.
        opening.gattSession = new GattConnectorFactory().createConnector(this, taskQueue,
                configuration.lockServiceCodeUuids(), opening, transportConfig,
                TransportConfig.ConnectionState.AFTER_CONNECTED);
        opening.gattSession.connect(action.reader(), lockSession);
    }

    private MobileKeys getMobileKeys() {
        // Null when the API throws IllegalStateException; the card session then gets null, and the
        // event reporter gets no listener.
        try {
            return MobileKeysApi.getInstance().getMobileKeys();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * One GATT opening of a reader: it keeps the session report, tells the host when the reader
     * session is ready and when it ends, and reports the opening.
     */
    private final class Opening implements SessionEventListener, LockSessionListener {

        /**
         * The trigger action that started this opening; it gives the reader and opening type for
         * every host callback.
         */
        private final OpeningTriggerAction request;
        private final TimerScheduler timers;
        /**
         * Collects events, fragments, timeouts and the end of transaction; finish reads the
         * opening status and the reader's result from it.
         */
        private final BleSessionReport report;
        /**
         * Start time in elapsed realtime, which does not jump with wall-clock changes; it goes to
         * the event reporter.
         */
        private final long startedAt = SystemClock.elapsedRealtime();
        private BleGattSession gattSession;
        /**
         * Becomes true at the first SUBSCRIBED state and decides whether finish tells the host the
         * connection closed or failed.
         */
        private boolean opened;

        Opening(OpeningTriggerAction request, TimerScheduler timers) {
            this.request = request;
            this.timers = timers;
            this.report = new BleSessionReport(request);
        }

        @Override
        public boolean onGattConnected(BleDevice device, int attemptsLeft) {
            // Records the attempts left and always answers true.
            report.onConnect(attemptsLeft);
            return true;
        }

        /**
         * Each connection attempt has the connection time to reach the subscription.
         */
        @Override
        public void onSessionStateChanged(SessionState state) {
            report.logEvent("Session state: " + state);
            if (state == SessionState.CONNECTING) {
                timers.cancelConnectionTimer();
                timers.startConnectionTimer();
            } else if (state == SessionState.SUBSCRIBED && !opened) {
                // The flag keeps the opened callback to one per opening even if SUBSCRIBED comes
                // again.
                opened = true;
                timers.cancelConnectionTimer();
                connectionListener.onReaderConnectionOpened(request.reader(), request.openingType());
            }
        }

        @Override
        public void onSessionError(BleDevice device, SessionState state) {
            // An error and a close both end in finish; whichever comes first acts and the other
            // returns.
            finish(state);
        }

        @Override
        public void onSessionClosed(BleDevice device, SessionState state) {
            finish(state);
        }

        @Override
        public void onConnected() {
            report.logEvent("Connected");
        }

        @Override
        public void onStateChanged(int statusWord) {
            // Status words are only logged, in decimal. Example: 9000 hex is logged as 36864.
            report.logEvent("State: " + statusWord);
        }

        /**
         * The reader's end of transaction.
         */
        @Override
        public void onEndOfTransaction(byte[] endOfTransaction) {
            report.onEotReceived(new ReaderResult(endOfTransaction));
        }

        @Override
        public void onFragmentReceived(byte[] fragment) {
            report.fragmentReceived(fragment);
        }

        @Override
        public void onDataSent(byte[] fragment) {
            report.sendingFragment(fragment);
        }

        /**
         * A timer ran out: the reader was too slow, the connection is dropped.
         */
        @Override
        public void onTimerExpired(MessageType type, long timestamp) {
            report.onTimeout(type);
            // The GATT link is dropped first, then finish ends the opening with the TIMEOUT state;
            // if the opening has already finished, only the disconnect happens.
            gattSession.disconnectGatt();
            finish(SessionState.TIMEOUT);
        }

        /**
         * Ends the opening once: the host hears that the opened connection closed, with the
         * reader's result, or that the connection failed; the triggers and the event reporter are
         * told.
         */
        private void finish(SessionState state) {
            // Only the current opening finishes, and only once, since after the first call opening
            // no longer points here. Example: onSessionError then onSessionClosed for one
            // connection run finish twice, and the second returns at once.
            if (opening != this) {
                return;
            }
            // Cleared before the callbacks below, so the next advertisement or open can start a
            // new opening.
            opening = null;
            // Cancels every timer of this opening, including the handler's, so no timeout arrives
            // after the end.
            timers.cancelAll();
            report.onDisconnect(state);
            report.onClose();
            gattSession.close();
            final Reader reader = request.reader();
            final OpeningType openingType = request.openingType();
            final OpeningStatus status = report.getOpeningStatus();
            // Example: a connection that never reached SUBSCRIBED ends as a failure with the
            // report's status; one that did ends as closed, with the reader's result payload, or
            // null when the report holds no result.
            if (opened) {
                final ReaderResult result = report.getReaderDisconnectCode();
                connectionListener.onReaderConnectionClosed(reader,
                        new OpeningResult(status, result != null ? result.getPayload() : null, openingType));
            } else {
                connectionListener.onReaderConnectionFailed(reader, openingType, status);
            }
            // The triggers hear every end, opened or not, keyed by the reader's address.
            rootOpeningTrigger.sessionFinished(reader.address(), status, openingType);
            // The event listener is used only when the MobileKeys instance is a ChannelProvider;
            // otherwise, also when the API is unavailable, the reporter gets null.
            final MobileKeys mobileKeys = getMobileKeys();
            new OpeningEventReporter(mobileKeys instanceof ChannelProvider
                    ? ((ChannelProvider) mobileKeys).getEventListener() : null).reportSession(report, startedAt);
        }
    }
}
