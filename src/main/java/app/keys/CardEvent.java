/*
 * A card event is described as a type together with string-keyed attributes and numeric metrics;
 * the nested enum pairs each type with a display label.
 */
package app.keys;

import java.util.Map;

public interface CardEvent {

    EventType getType();

    Map<String, Object> getAttributes();

    public static enum EventType {

        UNLOCK("Unlock"), UNLOCK_FAILED("Unlock failed"), KEY_ISSUED("Key issued"), KEY_REVOKED("Key revoked"), KEY_UPDATED("Key updated"),
        CORRUPT_ENCRYPTION_KEY("Corrupt encryption key"), STARTED("Started"), PERSONALIZATION("Personalization"),
        PERSONALIZATION_FAILED("Personalization failed"), SETUP_INIT("Setup INIT"), SETUP_CDM("Setup CDM"),
        /**
         * SETUP_AKE_2 carries an empty label.
         */
        SETUP_AKE_1("Setup AKE Challenge"), SETUP_AKE_2(""), SETUP_AKE_OVERFLOW("Setup AKE Overflow"), SETUP_PERSONALIZE("Setup PERSONALIZE"),
        FILE_SYSTEM_PROTECTION_FAILED("Filesystem protection failed"),;

        private final String label;

        EventType(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return label;
        }

        /**
         * Matches the constant name, such as "KEY_ISSUED", not the label; an unknown name throws
         * IllegalArgumentException.
         */
        public static EventType fromName(String name) {
            return Enum.valueOf(EventType.class, name);
        }

    };

    Map<String, ? extends Number> getMetrics();

}
