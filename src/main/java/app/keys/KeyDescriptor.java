package app.keys;

/**
 * A card key that this library keeps in Bouncy Castle form.
 */
public interface KeyDescriptor {
}
