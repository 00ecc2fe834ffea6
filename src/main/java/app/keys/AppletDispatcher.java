/*
 * Emulates card-side applet management on the host: a registry keyed by AID holds entries that
 * start as installer handlers and later receive an applet through attachApplet. Selecting an
 * applet deselects the current one, aborts any open transaction, calls select on the new applet
 * and then sends it a SELECT command through processApdu. processApdu copies a CardCommand into an
 * APDU buffer and runs the applet's process method. The applet's output arrives through
 * appendToResponse into a shared response buffer, and processApdu returns it with a status word.
 * currentAid, selectedApplet and the response buffer are shared across these calls.
 */
package app.keys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.CardException;
import javacard.framework.CardRuntimeException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.SystemException;
import javacard.framework.Util;

public class AppletDispatcher {
  private static final byte[] SELECT_APDU_HEADER = new byte[] { 0, -92, 4, 0 };
  /**
   * Lookups never hash into this map directly; findAid and findEntry scan its keys and compare
   * with AID.equals.
   */
  private Map<AID, AppletEntry> appletsByAid = new HashMap();
  private AID currentAid;
  private AID previousAid;
  /**
   * AID of the most recently registered handler. attachApplet with a null AID falls back to it and
   * clears it on success, so it serves one attach only.
   */
  private AID defaultAid;
  private byte[] apduBuffer;
  /**
   * Output appended by appendToResponse during one processApdu call. responseLength is the next
   * write offset, and both are reset at the end of every processApdu.
   */
  private byte[] responseBuffer = JCSystem.makeTransientByteArray((short) 256,
      JCSystem.CLEAR_ON_RESET);
  private short responseLength = 0;
  /**
   * Holds the two-byte status word chosen when applet processing throws.
   */
  private byte[] statusBuffer = JCSystem.makeTransientByteArray((short) 2,
      JCSystem.CLEAR_ON_RESET);
  /**
   * Set only while a select method runs its SELECT command and cleared in their finally blocks, so
   * isSelectedApplet is true only during that step.
   */
  private Applet selectedApplet;

  public AID getCurrentAid() {
    return this.currentAid;
  }

  public void setCurrentAid(AID currentAid) {
    this.currentAid = currentAid;
  }

  /**
   * Linear scan comparing each registered AID with length bytes of buffer at offset. Returns the
   * stored key instance, or null when none matches.
   */
  public AID findAid(byte[] buffer, short offset, byte length) {
    for (AID aid : this.appletsByAid.keySet())
      if (aid.equals(buffer, offset, length))
        return aid;
    return null;
  }

  /**
   * Compares with AID.equals over every key, so a separate AID object with the same bytes still
   * finds the entry. Returns null when nothing matches.
   */
  public AppletEntry findEntry(AID aid) {
    for (AID aid2 : this.appletsByAid.keySet())
      if (aid2.equals(aid))
        return this.appletsByAid.get(aid2);
    return null;
  }

  public AID getPreviousAid() {
    return this.previousAid;
  }

  public Shareable getShareableInterfaceObject(AID aid, byte b) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  public byte getLastStatus() {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  public boolean isAppletRegistered(AID aid) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  /**
   * A null AID returns null without scanning. An entry registered only as a handler yields a null
   * applet until attachApplet fills it.
   */
  public Applet getAppletByAid(AID aid) {
    if (aid == null)
      return null;
    AppletEntry appletEntry;
    if ((appletEntry = findEntry(aid)) != null)
      return appletEntry.getApplet();
    return null;
  }

  public AppletInstaller getHandlerByAid(AID aid) {
    if (aid == null)
      return null;
    AppletEntry appletEntry;
    if ((appletEntry = findEntry(aid)) != null)
      return appletEntry.getHandler();
    return null;
  }

  /**
   * A duplicate AID is rejected with ILLEGAL_AID. The new AID becomes defaultAid, so a following
   * attachApplet(null, applet) binds to it.
   */
  public void registerHandler(AID aid, AppletInstaller handler) {
    if (findEntry(aid) != null)
      throw new SystemException(SystemException.ILLEGAL_AID);
    this.appletsByAid.put(aid, new AppletEntry(handler));
    this.defaultAid = aid;
  }

  /**
   * Uses the given AID, or defaultAid when aid is null, and throws ILLEGAL_AID when neither
   * resolves to an entry. On success the entry gets state 3 and the applet, and defaultAid is
   * cleared.
   */
  public void attachApplet(AID aid, Applet applet) {
    AppletEntry appletEntry = null;
    if (aid == null && this.defaultAid != null) {
      appletEntry = findEntry(this.defaultAid);
    } else if (aid != null) {
      appletEntry = findEntry(aid);
    }
    if (appletEntry == null)
      throw new SystemException(SystemException.ILLEGAL_AID);
    AppletEntry.setState(appletEntry, (byte) 3);
    AppletEntry.setApplet(appletEntry, applet);
    this.defaultAid = null;
  }

  /**
   * The current applet is deselected first. Exceptions from deselect are swallowed, and any open
   * transaction is aborted. If the target has no attached applet, this returns null after the
   * deselect, with currentAid unchanged.
   */
  public AppletState selectApplet(AID aid) {
    Applet applet = getAppletByAid(aid);
    if (this.currentAid != null)
      try {
        getAppletByAid(this.currentAid).deselect();
        JCSystem.eraseTransientArray(JCSystem.CLEAR_ON_DESELECT);
      } catch (Exception exception) {
      } finally {
        // A transaction still open after deselect is aborted so the next applet does not start
        // inside it.
        if (AppletRuntime.getTransactionDepth() != 0)
          AppletRuntime.abortTransaction();
      }
    if (applet == null)
      return null;
    try {
      // The outgoing applet stops being current once deselected, so a refused select leaves no
      // applet current.
      this.previousAid = this.currentAid;
      this.currentAid = null;
      JCSystem.eraseTransientArray(JCSystem.CLEAR_ON_RESET);
      // A false return from select leaves currentAid null and previousAid holding the outgoing
      // AID.
      if (!applet.select())
        return null;
      this.selectedApplet = applet;
      this.currentAid = aid;
      // Any exception in this block yields null. The finally block clears selectedApplet and
      // aborts leftover transactions whether or not the SELECT succeeded.
      return processApdu(new SelectCommand(buildSelectApdu(aid)));
    } catch (Exception exception) {
    } finally {
      if (AppletRuntime.getTransactionDepth() != 0)
        AppletRuntime.abortTransaction();
      this.selectedApplet = null;
    }
    return null;
  }

  /**
   * Follows the same deselect, select and SELECT sequence as selectApplet, but the AID comes from
   * the command.
   */
  public AppletState selectAppletByCommand(CardCommand command) {
    // The whole payload is taken as the AID bytes, so the command must carry exactly the AID.
    AID aid = new AID(command.getPayload(), (short) 0,
        (byte) command.getPayload().length);
    Applet applet = getAppletByAid(aid);
    if (this.currentAid != null)
      try {
        getAppletByAid(this.currentAid).deselect();
        JCSystem.eraseTransientArray(JCSystem.CLEAR_ON_DESELECT);
      } catch (Exception exception) {
      } finally {
        if (AppletRuntime.getTransactionDepth() != 0)
          AppletRuntime.abortTransaction();
      }
    if (applet == null)
      return null;
    try {
      this.previousAid = this.currentAid;
      this.currentAid = null;
      if (!applet.select())
        return null;
      this.selectedApplet = applet;
      this.currentAid = aid;
      // Unlike selectApplet, reset-scoped transient memory is not erased here and the given
      // command is forwarded as the SELECT command.
      return processApdu(command);
    } catch (Exception exception) {
    } finally {
      if (AppletRuntime.getTransactionDepth() != 0)
        AppletRuntime.abortTransaction();
      this.selectedApplet = null;
    }
    return null;
  }

  // SELECT by AID command: header, AID length, AID bytes, Le = 0
  private byte[] buildSelectApdu(AID aid) throws IOException {
    // Example: a 7-byte AID gives 4 header bytes, the length 7, the 7 AID bytes and the trailing
    // 0, for 13 bytes in all.
    byte[] buffer = new byte[64];
    byte aidLength = aid.getBytes(buffer, (short) 0);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(SELECT_APDU_HEADER);
    baos.write(aidLength);
    baos.write(buffer, 0, aidLength);
    baos.write(0);
    return baos.toByteArray();
  }

  /**
   * Runs one command against the applet at currentAid. With no current applet it returns a fixed
   * two-byte status without calling process. Otherwise the command is laid out as CLA, INS, P1,
   * P2, Lc and then the data, and the APDU is processed. The result is the appended output
   * followed by a status word.
   */
  public synchronized AppletState processApdu(CardCommand command)
      throws SystemException {
    Applet applet;
    applet = getAppletByAid(getCurrentAid());
    Util.arrayFillNonAtomic(this.statusBuffer, (short) 0, (short) 2, (byte) 0);
    if (applet == null)
      return new ByteHolder(new byte[] { 105, -123 });
    ByteHolder result;
    try {
      // Sized 5 + Lc. For example, Lc 3 gives 8 bytes: the header at 0 to 4 and the data at 5 to
      // 7. The buffer is kept in a field so copyApduOutput can read it after process.
      this.apduBuffer = JCSystem.makeTransientByteArray(
          (short) (5 + command.getLc()), JCSystem.CLEAR_ON_RESET);
      this.apduBuffer[0] = command.getCla();
      this.apduBuffer[1] = command.getIns();
      this.apduBuffer[2] = command.getP1();
      this.apduBuffer[3] = command.getP2();
      // The length byte is a narrowing cast, so an Lc above 127 is stored as a negative
      // byte.
      this.apduBuffer[4] = (byte) command.getLc();
      if (command.getLc() > 0)
        Util.arrayCopyNonAtomic(command.getPayload(), (short) 0, this.apduBuffer,
            (short) 5, (short) command.getLc());
      APDU apdu = new APDU(this.apduBuffer);
      applet.process(apdu);
      // A positive Le smaller than the collected output throws, and the catch below turns the
      // reason into the status while still returning the output. An Le of 0 skips this check.
      if ((command.getLe() > 0) && (command.getLe() < this.responseLength))
        CardRuntimeException.throwIt((short) 26368);
      byte[] buffer;
      // Copies responseLength bytes into a buffer two bytes longer. For example, 10 output bytes
      // give a 12-byte result with the status at offsets 10 and 11.
      Util.arrayCopyNonAtomic(this.responseBuffer, (short) 0,
          buffer = JCSystem.makeTransientByteArray(
              (short) (this.responseLength + 2), JCSystem.CLEAR_ON_RESET), (short) 0,
          this.responseLength);
      // status word 0x9000
      Util.setShort(buffer, this.responseLength, (short) -28672);
      result = new ByteHolder(buffer);
    } catch (Throwable throwable) {
      // Default status for any throwable. It is replaced by the reason code when the throwable is
      // a CardException or CardRuntimeException.
      Util.setShort(this.statusBuffer, (short) 0, (short) 28416);
      if ((throwable instanceof CardException)) {
        Util.setShort(this.statusBuffer, (short) 0,
            ((CardException) throwable).getReason());
      } else if ((throwable instanceof CardRuntimeException)) {
        Util.setShort(this.statusBuffer, (short) 0,
            ((CardRuntimeException) throwable).getReason());
      }
      byte[] buffer;
      Util.arrayCopyNonAtomic(this.responseBuffer, (short) 0,
          buffer = JCSystem.makeTransientByteArray(
              (short) (this.responseLength + 2), JCSystem.CLEAR_ON_RESET), (short) 0,
          this.responseLength);
      Util.setShort(buffer, this.responseLength,
          Util.getShort(this.statusBuffer, (short) 0));
      result = new ByteHolder(buffer);
    }
    // Response state is cleared after every call, success or failure, so output never carries into
    // the next command.
    Util.arrayFillNonAtomic(this.responseBuffer, (short) 0, (short) 255,
        (byte) 0);
    this.responseLength = 0;
    return result;
  }

  /**
   * Needs a prior processApdu call to have set apduBuffer. It returns 0 when the stored Lc byte is
   * 0. Otherwise it copies apduBuffer from startOffset to its end into buffer at the same offset
   * and returns that count. For example, an 8-byte buffer with startOffset 5 copies 3 bytes.
   */
  public short copyApduOutput(byte[] buffer, short startOffset) {
    if (this.apduBuffer[4] == 0)
      return 0;
    Util.arrayCopyNonAtomic(this.apduBuffer, startOffset, buffer, startOffset,
        (short) (this.apduBuffer.length - startOffset));
    return (short) (this.apduBuffer.length - startOffset);
  }

  /**
   * arrayCopyNonAtomic returns offset plus length, so responseLength advances by the appended
   * length. Writing past the 256-byte buffer throws.
   */
  public void appendToResponse(byte[] buffer, short offset, short length) {
    this.responseLength = Util.arrayCopyNonAtomic(buffer, offset,
        this.responseBuffer, this.responseLength, length);
  }

  /**
   * Reference comparison against the applet being selected.
   */
  public boolean isSelectedApplet(Applet applet) {
    if (applet == this.selectedApplet)
      return true;
    return false;
  }

  /**
   * Each erase swallows its own errors, so the response buffer and the AID fields are still reset.
   * Registered entries are kept.
   */
  public void clearTransientState() {
    try {
      JCSystem.eraseTransientArray(JCSystem.CLEAR_ON_DESELECT);
    } catch (Exception exception) {
    }
    try {
      JCSystem.eraseTransientArray(JCSystem.CLEAR_ON_RESET);
    } catch (Exception exception) {
    }
    Util.arrayFillNonAtomic(this.responseBuffer, (short) 0,
        (short) this.responseBuffer.length, (byte) 0);
    this.responseLength = 0;
    this.currentAid = this.previousAid = this.defaultAid = null;
  }

  /**
   * Also drops every registered entry, so handlers must be registered again afterwards.
   */
  public void resetAll() {
    clearTransientState();
    this.appletsByAid.clear();
  }

  /**
   * Registry record holding either an installer handler with state STATE_HANDLER or an applet with
   * a given state.
   */
  public static class AppletEntry {
    public static final byte STATE_INSTALLED = 0;
    public static final byte STATE_HANDLER = 1;
    public static final byte STATE_SELECTED = 2;
    public static final byte STATE_DESELECTED = 3;
    private byte state;
    private Applet applet;
    private AppletInstaller handler;

    public AppletEntry(Applet applet, byte state) {
      this.applet = applet;
      this.state = state;
    }

    public AppletEntry(AppletInstaller handler) {
      this.handler = handler;
      this.state = STATE_HANDLER;
    }

    public byte getState() {
      return this.state;
    }

    public Applet getApplet() {
      return this.applet;
    }

    public AppletInstaller getHandler() {
      return this.handler;
    }

    /**
     * Static mutators that return the assigned value. attachApplet uses both to turn a handler
     * entry into one holding an applet.
     */
    public static byte setState(AppletEntry entry, byte state) {
      return entry.state = state;
    }

    public static Applet setApplet(AppletEntry entry, Applet applet) {
      return entry.applet = applet;
    }
  }
}
