package javacard.framework;

/**
 * Marks an interface that an applet shares with other applets.
 */
public interface Shareable {
}
