/*
 * Exposes the dispatcher of the current CardState through static helpers, plus a singleton whose
 * instance methods add registration, AID and teardown access. Every call resolves the dispatcher
 * afresh, so after initialize each thread works on its own card. initialize is synchronized and
 * takes effect once: the process-wide StaticCardState is replaced, not copied.
 */
package app.keys;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.SystemException;

/**
 * The Java Card runtime of the on-device card. Applets reach the dispatcher through it (register,
 * selection, transactions) and the applet managers install, select and send APDUs through it.
 * The card itself (dispatcher, transient memory, transaction flag) is kept in a CardState:
 * one for the whole process, or one per thread from initialize() on, which KeyExecutor calls as
 * it runs every card call on its own thread.
 */
public final class AppletRuntime {

    private static final byte INS_SELECT = (byte) 0xA4;
    private static final byte SELECT_BY_NAME = 0x04;

    private static final AppletRuntime INSTANCE = new AppletRuntime();
    /**
     * Process-wide until initialize swaps in the thread-local kind; it is never switched back.
     */
    private static CardState cardState = new StaticCardState();

    private AppletRuntime() {
    }

    public static synchronized void initialize() {
        // The instanceof check keeps repeated calls from discarding every thread's existing card.
        if (!(cardState instanceof ThreadLocalCardState)) {
            cardState = new ThreadLocalCardState();
        }
    }

    public static AppletRuntime getInstance() {
        return INSTANCE;
    }

    public static CardState getCardState() {
        return cardState;
    }

    public static AppletDispatcher getDispatcher() {
        return cardState.getDispatcher();
    }

    /**
     * Attaches the applet to the AID most recently registered for installation.
     */
    public static void registerApplet(Applet applet) {
        // A null AID leaves the choice of AID to the dispatcher's pending registration.
        getDispatcher().attachApplet(null, applet);
    }

    public static void registerApplet(Applet applet, byte[] buffer, short offset, byte length) {
        // Builds the AID from the install parameters: length bytes starting at offset.
        getDispatcher().attachApplet(new AID(buffer, offset, length), applet);
    }

    public static boolean isSelectingApplet(Applet applet) {
        return getDispatcher().isSelectedApplet(applet);
    }

    public static byte getTransactionDepth() {
        return cardState.isTransactionActive();
    }

    /**
     * Aborts the open transaction.
     */
    public static void abortTransaction() {
        cardState.resetTransaction();
    }

    /**
     * Selects the applet and returns its answer to the SELECT command.
     *
     * @throws SystemException ILLEGAL_AID if no applet is registered under aid or it refuses
     */
    public static AppletState selectApplet(AID aid) throws SystemException {
        return orThrow(getDispatcher().selectApplet(aid));
    }

    /**
     * Sends the command: a SELECT by name selects the applet it names, any other command goes to
     * the selected applet. Returns null when the SELECT fails.
     */
    public static AppletState sendCommand(AppletSelector selector) {
        // Only a SELECT whose P1 selects by name goes to selection. A SELECT with any other P1
        // goes to the selected applet like any other command.
        if (selector.getIns() == INS_SELECT && selector.getP1() == SELECT_BY_NAME) {
            return getDispatcher().selectAppletByCommand(selector);
        }
        return getDispatcher().processApdu(selector);
    }

    /**
     * @throws SystemException ILLEGAL_AID where sendCommand returns null
     */
    public static AppletState sendCommandOrThrow(AppletSelector selector) throws SystemException {
        return orThrow(sendCommand(selector));
    }

    /**
     * The registered AID with these bytes, or null.
     */
    public static AID lookupAid(byte[] buffer, short offset, byte length) {
        return getDispatcher().findAid(buffer, offset, length);
    }

    public static void setState(byte state) {
        cardState.setFlags(state);
    }

    public void register(AID aid, AppletInstaller handler) {
        getDispatcher().registerHandler(aid, handler);
    }

    public AID getSelectedAid() {
        return getDispatcher().getCurrentAid();
    }

    /**
     * Makes aid the current AID without running a selection.
     */
    public void selectAid(AID aid) {
        getDispatcher().setCurrentAid(aid);
    }

    public AppletInstaller getResponseHandler(AID aid) {
        return getDispatcher().getHandlerByAid(aid);
    }

    public Applet getApplet(AID aid) {
        return getDispatcher().getAppletByAid(aid);
    }

    /**
     * Clears the selection and all transient memory; the applets stay installed.
     */
    public void deselectAll() {
        getDispatcher().clearTransientState();
    }

    /**
     * Removes every applet.
     */
    public void shutdown() {
        getDispatcher().resetAll();
    }

    private static AppletState orThrow(AppletState state) {
        if (state == null) {
            // throwIt always throws, so a null never reaches the return.
            SystemException.throwIt(SystemException.ILLEGAL_AID);
        }
        return state;
    }
}
