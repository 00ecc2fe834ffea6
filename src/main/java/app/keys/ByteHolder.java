/*
 * Wraps a byte array as applet state; getData returns that same array reference.
 */
package app.keys;

public class ByteHolder implements AppletState {
    private byte[] data;

    public ByteHolder(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getData() {
        return data;
    }
}
