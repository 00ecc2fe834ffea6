/*
 * Immutable decision that an opening trigger returns for a scanned reader: either open it with a
 * given opening type or do nothing.
 */
package com.assaabloy.mobilekeys.api.ble;

public final class OpeningTriggerAction {

    public enum OpeningAction {OPEN, NONE}

    /**
     * One shared instance serves every no-opening result, with a null reader and a null opening
     * type.
     */
    private static final OpeningTriggerAction NO_OPENING_ACTION =
            new OpeningTriggerAction(OpeningAction.NONE, null, null);

    private final OpeningAction action;
    private final Reader reader;
    private final OpeningType openingType;

    private OpeningTriggerAction(final OpeningAction action, final Reader reader, final OpeningType openingType) {
        this.action = action;
        this.reader = reader;
        this.openingType = openingType;
    }

    public static OpeningTriggerAction noOpening() {
        return NO_OPENING_ACTION;
    }

    public static OpeningTriggerAction openReader(final Reader reader, final OpeningType openingType) {
        return new OpeningTriggerAction(OpeningAction.OPEN, reader, openingType);
    }

    public final OpeningAction action() {
        return action;
    }

    public final Reader reader() {
        return reader;
    }

    public final OpeningType openingType() {
        return openingType;
    }

    /**
     * Never returns null, so log lines and session reports can use the address without a check.
     */
    public final String getReaderAddress() {
        if (reader != null) {
            return reader.address();
        } else {
            return "";
        }
    }

    @Override
    public final String toString() {
        return "Opening request, action: " + action + ", reader: " + reader + ", opening type: " + openingType;
    }
}
