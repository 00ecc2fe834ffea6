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
    public short getLength() {
        Byte le = command.getLe();
        return le == null ? 0 : (short) (le & 0xff);
    }

    @Override
    public byte getCommandCode() {
        return command.getIns();
    }

    @Override
    public byte getKeyType() {
        return command.getCla();
    }

    @Override
    public byte getStatusByte() {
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
    public int getMaxFrameSize() {
        return command.getData().length;
    }
}
