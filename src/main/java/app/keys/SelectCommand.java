/*
 * Adapts one raw command APDU to the AppletSelector getters. The bytes are parsed once, in the
 * constructor, and every getter then reads a field of that parsed ApduCommand, so a malformed APDU
 * fails at construction rather than in a getter.
 */
package app.keys;

import com.assaabloy.seos.access.apdu.ApduCommand;

/**
 * A command APDU in ISO 7816-4 short form, read into the fields the dispatcher takes.
 */
public class SelectCommand implements AppletSelector {

    private final ApduCommand command;

    public SelectCommand(byte[] apdu) {
        this.command = ApduCommand.parse(apdu);
    }

    @Override
    public byte[] getPayload() {
        return command.getData();
    }

    /**
     * The expected response length Le, 0 when the command has none.
     */
    @Override
    public short getLe() {
        Byte le = command.getLe();
        // The mask reads Le as unsigned, so 0x80 gives 128, not -128; a present Le of 0x00 also
        // gives 0.
        return le == null ? 0 : (short) (le & 0xff);
    }

    @Override
    public byte getIns() {
        return command.getIns();
    }

    @Override
    public byte getCla() {
        return command.getCla();
    }

    @Override
    public byte getP1() {
        return command.getP1();
    }

    @Override
    public byte getP2() {
        return command.getP2();
    }

    /**
     * The command data length Lc.
     */
    @Override
    public int getLc() {
        // Lc is taken as the length of the parsed data, not read from a length byte of the APDU.
        return command.getData().length;
    }
}
