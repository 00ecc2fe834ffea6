/*
 * Base key that keeps its size and type in public fields and returns them unchanged through the
 * Java Card Key getters.
 */
package app.keys;

import javacard.security.Key;

public abstract class AbstractKey implements KeyDescriptor, Key {

    public short size;
    public byte type;

    @Override
    public short getSize() {
        return size;
    }

    @Override
    public byte getType() {
        return type;
    }
}
