/*
 * Answers NFC reader APDUs as an Android host card emulation service backed by a SeosReaderSession
 * built on MobileKeys. The first APDU of a transaction opens the session, reports an unlock and
 * dispatches an opened event. Each APDU then goes to the session, and any status other than
 * NO_ERROR becomes an info event. onDeactivated closes a connected session, reports an NFC
 * opening, dispatches a closed event and schedules a readback. mobileKeys and readerSession are
 * shared across these calls. If MobileKeys is unavailable at creation, both are rebuilt on a later
 * APDU.
 */
package com.assaabloy.mobilekeys.api.hce;

import android.annotation.TargetApi;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.StatusWord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.keys.ChannelProvider;
import app.keys.OpeningEventReporter;
import app.keys.ApduException;
import app.keys.SeosReaderSession;
import app.keys.PowerUtils;
import app.keys.EventBus;

/**
 * HostApduService exists only from API 19 (KitKat).
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class HceService extends HostApduService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HceService.class);

    /**
     * Null when MobileKeysApi had no instance, either at creation or at the last retry.
     */
    private MobileKeys mobileKeys;
    /**
     * Carries connection state across the APDUs of one transaction. It is replaced whenever
     * mobileKeys is fetched anew.
     */
    private SeosReaderSession readerSession;


    @Override
    public void onCreate() {
        super.onCreate();

        // May be null. The session is still built from it, and processCommandApdu retries the
        // fetch later.
        mobileKeys = getMobileKeys();
        readerSession = new SeosReaderSession(mobileKeys);
    }

    @Override public void onDestroy() {
        super.onDestroy();

        readerSession.reset();
    }

    /**
     * Protected so that a subclass can substitute the screen check.
     */
    protected boolean isScreenInteractive() {
        return PowerUtils.isScreenInteractive(getApplicationContext());
    }

    /*
     * NOTE: overriding android.nfc.cardemulation.HostApduService method
     */
    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // Android treats a null return as no response yet, so the reader gets no answer from this
        // call.
        if (isScreenInteractive() == false) {
            // should not be invoked on locked screen
            return null;
        }

        if (mobileKeys == null) {
            // The fetch and the new session are made together under the service lock. A later APDU
            // retries if keys are still missing.
            synchronized (this) {
                mobileKeys = getMobileKeys();
                if (mobileKeys == null) { // no keys available
                    notifyUnhandled();
                    // notifyUnhandled, inherited from HostApduService, tells the system this
                    // service cannot complete the transaction. The reader still receives
                    // FILE_NOT_FOUND bytes.
                    return StatusWord.FILE_NOT_FOUND.toBytes();
                }
                readerSession = new SeosReaderSession(mobileKeys);
            }
        }

        // elapsedRealtime is monotonic, so the timing is unaffected by wall-clock changes.
        long start = SystemClock.elapsedRealtime();
        if (LOGGER.isDebugEnabled()) {
            new StringBuilder("Received apdu: ").append(HexUtils.toHex(commandApdu));
        }

        try {
            // The first APDU of a transaction opens the session: the channel is opened, the
            // unlock is reported and listeners are told before the command is processed.
            if (!readerSession.isConnected()) {
                readerSession.open();
                eventReporter().reportUnlock();
                onSessionOpened();
            }

            SeosReaderSession.ApduResponse result = readerSession.processApdu(commandApdu);
            // Identity comparison: only the NO_ERROR constant skips the event. For example,
            // FILE_NOT_FOUND reaches listeners as INFO_FILE_NOT_FOUND.
            if (result.getStatus() != StatusWord.NO_ERROR) {
                onSessionInfo(result.getStatus());
            }

            if (LOGGER.isDebugEnabled()) {
                long exchangeTime = SystemClock.elapsedRealtime() - start;
            }

            return result.getData();
        } catch (ApduException e) {
            // The exception's status word goes both to listeners and back to the reader as the
            // response.
            onSessionInfo(e.getStatusWord());
            return e.getStatusWord().toBytes();
        } catch (Exception e) {
            // For any other failure, listeners see INFO_UNKNOWN while the reader receives
            // FILE_NOT_FOUND bytes.
            onSessionInfo(StatusWord.UNKNOWN);
            return StatusWord.FILE_NOT_FOUND.toBytes();
        }
    }

    /*
     * NOTE: overriding android.nfc.cardemulation.HostApduService method
     */
    @Override
    public void onDeactivated(int reason) {
        try {
            // A deactivation with no opened session, such as one after a locked-screen or no-keys
            // reply, sends no close event and schedules no readback.
            if (readerSession.isConnected()) {
                readerSession.reset();
                eventReporter().reportNfcOpening();
                onSessionClosed(reason);
                mobileKeys.scheduleReadback();
            }
        } catch (Exception e) {} // errors on deactivation are ignored
    }

    /**
     * A new reporter is built on each call. If the cast or getEventListener throws, the reporter
     * gets a null listener instead.
     */
    private OpeningEventReporter eventReporter() {
        try {
            return new OpeningEventReporter(((ChannelProvider) mobileKeys).getEventListener());
        } catch (Exception e) {
            return new OpeningEventReporter(null);
        }
    }

    /**
     * Turns only IllegalStateException into null. Any other exception propagates to the caller.
     */
    MobileKeys getMobileKeys() {
        MobileKeys mobileKeys = null;
        try {
            mobileKeys = MobileKeysApi.getInstance().getMobileKeys();
        } catch (IllegalStateException e) {
            // NOTE: no instance available, null is returned
        }
        return mobileKeys;
    }

    void onSessionOpened() {
        EventBus eventBus = EventBus.getInstance(getApplicationContext());
        // HceConnectionEvent.class is the key HceConnectionCallback registers with, so registered
        // callbacks receive this event.
        eventBus.dispatch(HceConnectionEvent.connectionOpened(), HceConnectionEvent.class);
    }

    void onSessionClosed(int status) {
        EventBus eventBus = EventBus.getInstance(getApplicationContext());
        eventBus.dispatch(HceConnectionEvent.connectionClosed(status), HceConnectionEvent.class);
    }

    void onSessionInfo(StatusWord statusWord) {
        // A null or unlisted status word maps to INFO_NO_INFO, so an info event is still
        // dispatched.
        HceConnectionEvent.HceConnectionInfoType info =
                HceConnectionEvent.HceConnectionInfoType.fromStatusWord(statusWord);

        EventBus eventBus = EventBus.getInstance(getApplicationContext());
        eventBus.dispatch(HceConnectionEvent.connectionInfo(info), HceConnectionEvent.class);
    }

}
