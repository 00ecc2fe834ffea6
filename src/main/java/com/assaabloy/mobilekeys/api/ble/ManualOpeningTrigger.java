package com.assaabloy.mobilekeys.api.ble;

import java.util.Collections;
import java.util.List;

/**
 * @hide
 */
public abstract class ManualOpeningTrigger extends OpeningTrigger {

    /**
     * Provides access to the list of readers. It is empty if there is no {@link BleScanner}.
     */
    public List<Reader> listReaders() {
        // The scanner is null before create and after destroy.
        final BleScanner bleScanner = getBleScanner();
        if (bleScanner != null) {
            return bleScanner.listReaders();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Provides access to the first reader supporting the given {@link OpeningType} that is within range.
     * <code>null</code> is returned if there is no such reader.
     */
    public Reader getClosestReaderByOpeningType(final OpeningType openingType) {
        // Returns the first match in the order listReaders gives. Support and range are both
        // checked for the same opening type.
        for (final Reader reader : listReaders()) {
            if (reader.supportsOpeningType(openingType) && reader.isInRange(openingType)) {
                return reader;
            }
        }
        return null;
    }

    /**
     * Provides access to the first reader in the list regardless of its state. {@link Reader#isInRange(OpeningType)}
     * can be used to determine if the reader is within range to be opened using a specific
     * {@link OpeningType} <p>
     * Returns <code>null</code> if the reader list is empty.
     */
    public Reader getClosestReader() {
        final List<Reader> readers = listReaders();
        if (!readers.isEmpty()) {
            return readers.get(0);
        } else {
            return null;
        }
    }

    /**
     * Opens a specific reader using the given {@link OpeningType}. <br/>
     * Throws an {@link IllegalStateException} if this trigger has not been started.
     */
    public void openReader(final Reader reader, final OpeningType openingType) {
        // The trigger needs both a scanner and the started state; being created is not enough.
        final BleScanner bleScanner = getBleScanner();
        if (bleScanner != null && isStarted()) {
            bleScanner.open(reader, openingType);
        } else {
            throw new IllegalStateException("Trying to open reader when not scanning, please verify that scanning has started");
        }
    }

    /**
     *
     * @return the connection listener
     */
    public ReaderConnectionListener connectionListener() {
        final BleScanner bleScanner = getBleScanner();
        // Only created is required here, so the listener is available before start.
        if (bleScanner != null && isCreated()) {
            return bleScanner.getReaderConnectionListener();
        } else {
            throw new IllegalStateException("Trying to open reader when not scanning, please verify that scanning is created");
        }
    }
}
