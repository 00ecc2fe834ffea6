/*
 * Gives access to the CardEventListener that an implementer holds.
 */
package app.keys;

public interface ChannelProvider {

    CardEventListener getEventListener();
}
