/*
 * A secure element connection backed by SeosApplet and a CredentialStore. open loads the stored
 * pages into the applet, and each send and close writes the pages back; listeners hear only of
 * writes that changed the store. Selecting the Seos AID is answered by the applet without sending
 * a command.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The on-device card as a secure element: SeosApplet on the Java Card runtime, its file system
 * kept in a CredentialStore. open restores the file system from the store; after each command
 * the file system pages are stored again, and listeners are told when they changed.
 */
public class SecureElementChannel implements SecureElementConnection {

    private final SeosApplet applet;
    private final CredentialStore store;
    private final String name;
    /**
     * CopyOnWriteArrayList lets persist iterate over a snapshot, so adding or removing a listener
     * during a notification does not disturb the loop.
     */
    private final List<SecureElementListener> listeners = new CopyOnWriteArrayList<>();

    public SecureElementChannel(SeosApplet applet, CredentialStore store) {
        this(applet, store, null);
    }

    public SecureElementChannel(SeosApplet applet, CredentialStore store, String name) {
        this.applet = applet;
        this.store = store;
        this.name = name;
    }

    @Override
    public void open() {
        applet.provisionFileSystem(ConstantBytes.getThirdSequence(), store.readStoredCredentials());
    }

    @Override
    public void close() {
        // Closing a card that is already closed does nothing and stores nothing.
        if (!applet.isSessionOpen()) {
            return;
        }
        try {
            // persist runs first, so the last state is stored even if close then throws an
            // IOException, which is rethrown as an unchecked SecureElementException.
            persist();
            applet.close();
        } catch (IOException e) {
            throw new SecureElementException("Failed to close the card", e);
        }
    }

    @Override
    public boolean isConnectionOpen() {
        return applet.isSessionOpen();
    }

    @Override
    public ApduResult select(byte[] aid) throws IOException {
        // The Seos AID gets the applet's select response directly; any other AID is sent as a
        // SELECT command.
        if (Arrays.equals(aid, SeosConstants.getSeosAppletAid())) {
            return applet.readSelectResponse();
        }
        return applet.sendCommand(SeosApduFactory.selectAidCommand(aid));
    }

    /**
     * The card's selection is not tracked here, so the applet is always selected again.
     */
    @Override
    public ApduResult select(byte[] aid, boolean force) throws IOException {
        return select(aid);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Clears the file system of an open card, then the stored state.
     */
    @Override
    public UninstallResult uninstall(AsynchronousUninstallParameters parameters) {
        try {
            // A closed card skips the file system clear. An IOException returns FAILED and leaves
            // the stored state untouched.
            if (applet.isSessionOpen()) {
                applet.clearFileSystem();
            }
        } catch (IOException e) {
            return UninstallResult.FAILED;
        }
        // Reached whether or not the card was open, so uninstalling a closed card still clears the
        // store.
        store.clearStoredCredentials();
        return UninstallResult.OK;
    }

    @Override
    public boolean removeVault() {
        // Always reports true; the result does not depend on the store.
        store.clearStoredCredentials();
        return true;
    }

    @Override
    public ApduResult send(ApduCommand command) throws IOException {
        ApduResult result = applet.sendCommand(command);
        // Runs after every command, including one that returns an error status, so the store
        // follows every change.
        persist();
        return result;
    }

    /**
     * The Seos applet is selected through select, so commands need no SELECT of their own.
     */
    @Override
    public boolean requiresSelectAid() {
        return false;
    }

    @Override
    public void registerListener(SecureElementListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(SecureElementListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stores page 0 (the header page) and the pages in use above it.
     */
    private void persist() {
        PageStore fileSystem = applet.getFileSystemApplet();
        // For example, a top index of 2 gives three arrays: a HEADER_SIZE header page at index 0
        // and two MAX_PAGE pages.
        byte[][] pages = new byte[fileSystem.getTopIndex() + 1][];
        for (short index = 0; index < pages.length; index++) {
            pages[index] = new byte[index == 0 ? PageStore.HEADER_SIZE : PageStore.MAX_PAGE];
            fileSystem.readPage(index, (short) 0, pages[index]);
        }
        // Listeners are called only when the store reports that the pages differed from what it
        // held.
        if (store.storeIfChanged(pages)) {
            for (SecureElementListener listener : listeners) {
                listener.onSecureElementChange();
            }
        }
    }
}
