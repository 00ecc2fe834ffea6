package app.keys;

/**
 * Receives an applet's install parameters: the buffer with their offset and length.
 */
public interface AppletInstaller {
    /**
     * offset and length are boxed, so either may be null.
     */
    void install(byte[] parameters, Short offset, Byte length);
}
