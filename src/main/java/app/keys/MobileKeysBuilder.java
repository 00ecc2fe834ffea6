/*
 * Has no members, and its private constructor blocks instantiation from outside.
 */
package app.keys;

/**
 * Names the logger that SecureElementProvider writes to.
 */
public final class MobileKeysBuilder {

    private MobileKeysBuilder() {
    }
}
