package app.keys;

/**
 * A command APDU sent to the card: a SELECT by name picks the applet, any other command goes to
 * the selected one.
 */
public interface AppletSelector extends CardCommand {
}
