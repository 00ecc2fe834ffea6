package app.keys;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;

import javacard.framework.AID;

public class SeosApplet {

    private static final AID seosAppletAid = new AID(SeosConstants.getSeosAppletAid(), (short) 0, (byte) SeosConstants.getSeosAppletAid().length);
    private static final AID fileSystemAppletAid = new AID(
            SeosConstants.getSeosFileSystemAppletAid(),
            (short) 0,
            (byte) SeosConstants.getSeosFileSystemAppletAid().length
    );
    private static final AppletInstaller seosAppletInstaller = new AppletInstaller() {
        @Override
        public void install(byte[] parameters, Short offset, Byte length) {
            SecureChannelApplet.createApplet(parameters, offset, length);
        }
    };
    private static final AppletInstaller fileSystemAppletInstaller = new AppletInstaller() {
        @Override
        public void install(byte[] parameters, Short offset, Byte length) {
            SecureMessaging.install(parameters, offset, length);
        }
    };
    private final AppletManagerApi transport;
    private final AesCbcStealingCipher cipher;
    private boolean opened;

    public SeosApplet(AesCbcStealingCipher cipher) {
        this(new JavaCardAppletManager(), cipher);
    }

    public SeosApplet(AppletManagerApi transport, AesCbcStealingCipher cipher) {
        this.transport = transport;
        this.cipher = cipher;

    }

    // Creates the file system applet first, then the Seos applet with parameters derived from the record.
    public void provisionFileSystem(ConstantBytes constantValues, DataBlock record) {

        this.transport.createAppletWithParams(
                fileSystemAppletAid,
                fileSystemAppletInstaller,
                constantValues.getTrailer(),
                (short) 0,
                (byte) constantValues.getTrailer().length);

        AID aid = transport.lookupAid(
                SeosConstants.getSeosFileSystemAppletAid(),
                (short) 0,
                (byte) SeosConstants.getSeosFileSystemAppletAid().length
        );

        SecureMessaging applet = (SecureMessaging) this.transport.getApplet(aid);

        applet.initialize(record, cipher);

        byte[] initVector = constantValues.getEncoded(record.hasBlocks());

        this.transport.createAppletWithParams(
                seosAppletAid,
                seosAppletInstaller,
                initVector,
                (short) 0,
                (byte) initVector.length);

        this.opened = true;
    }

    public boolean isSessionOpen() {
        return opened;
    }

    public ApduResult readSelectResponse() {
        if (!opened) {
            throw new SecureElementException(StringCipher.decodeTextWithPair("", '\u0015', 'Y', '\u0003'));
        }


        AppletState seosAppletState = transport.selectApplet(seosAppletAid);

        return new ApduResult(seosAppletState.getData());
    }

    public void resetTransport() {
        transport.deselectAll();
    }

    public ApduResult sendCommand(ApduCommand cmd) throws IOException {

        if (!opened) {
            throw new SecureElementException(StringCipher.decodeText("", '7', '\u0005'));
        }

        AppletState state = transport.sendCommandOrThrow(new SelectCommand(cmd.toBytes()));

        return new ApduResult(state.getData());
    }

    public void clearFileSystem() throws IOException {
        if (!opened) {
            throw new SecureElementException(StringCipher.decodeTextWithPair("", '\u008f', '\u000e', '\u0002'));
        }

        readSelectResponse();

        sendCommand(SeosApduFactory.clearFileSystemCommand());

        byte[] encodedParams = ConstantBytes.getThirdSequence().getPayload();

        sendCommand(SeosApduFactory.initializeFileSystemCommand(encodedParams));

        transport.deselectAll();
    }

    public void close() throws IOException {
        transport.deselectAll();
        transport.shutdown();

        this.opened = false;
    }

    public PageStore getFileSystemApplet() {
        if (!opened) {
            throw new SecureElementException(StringCipher.decodeText("", '\u0095', '\u0005'));
        }

        AID aid = transport.lookupAid(
                SeosConstants.getSeosFileSystemAppletAid(),
                (short) 0,
                (byte) SeosConstants.getSeosFileSystemAppletAid().length
        );
        return (PageStore) transport.getApplet(aid);
    }

    public void sendControlByte(byte b) {
        transport.setState(b);
    }
}
