/*
 * Keeps data in byte-array pages held in a fixed-size object array and shares them with one client
 * applet through getShareableInterfaceObject; the client then reads, writes, copies, compares and
 * TLV-parses page data through the interface methods. The first AID that asks for the interface is
 * recorded in aidBytes, and any other AID gets null after that. Data pages are appended or swapped
 * by insertPage and removed by removePage, with slot 0 kept as a fixed header page. When installed
 * with a non-negative parameter, page ranges can be AES-CBC encrypted in place and decrypted into
 * a caller buffer once setKey has run. A buffered move inside one page is recorded by initFields
 * and carried out by flushPending, whose persistent progress fields let a repeated call resume
 * after a tear.
 */
package app.keys;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;

import javacardx.crypto.Cipher;

/**
 * Applet that keeps data in byte array pages and shares them with a single
 * client applet. Page contents can optionally be encrypted with AES.
 */
public class PageStore extends Applet implements SharedKeyInterface {

    /**
     * Returned unchanged by getStatusWord.
     */
    public static final short STATUS_WORD = 4218;
    public static final boolean FLAG_A = true;
    public static final boolean FLAG_B = false;
    public static final boolean FLAG_C = true;
    public static final boolean FLAG_D = true;
    public static final short ZERO_SHORT = 0;
    public static final byte ZERO_BYTE = 0;
    public static final short FOUR = 4;
    // AES block size and helpful masks
    public static final short BLOCK_SIZE = 16;
    /**
     * 0xFFFF - 15 = 0xFFF0, so ANDing a length with it rounds it down to a multiple of 16; for
     * example 37 & 0xFFF0 = 32.
     */
    public static final short NEG_BLOCK = (short) (0xFFFF - (BLOCK_SIZE - 1));
    /**
     * Size of every data page (32767 bytes); flushPending treats the bytes after the buffered
     * block up to this size as free scratch space.
     */
    public static final short MAX_PAGE = Short.MAX_VALUE; // Page size
    /**
     * Slot 0 holds the header page, which removePage refuses to remove.
     */
    public static final short HEADER_SIZE = 512; // Size of the first page
    /**
     * insertPage and removePage keep slots 0 through topIndex + 1 filled, so with topIndex 0 only
     * the header and pages[1] exist.
     */
    private Object[] pages;  // All pages
    /**
     * Starts at 0, so the slot getNextIndex reports is 1, the data page allocated by the
     * constructor.
     */
    private short topIndex;  // The upper end of the currently used page range
    // Buffered move inside a page
    private boolean dirty;   // Whether a pending move was initiated
    private short flushPage;     // Page the move works on
    /**
     * Offset of the buffered block for a down move; for an up move flushPending reads the block
     * from pendingEnd - pendingShift instead.
     */
    private short pendingEnd;    // Offset of the buffered block
    private short pendingShift;  // Distance the range is moved by (negative moves up)
    /**
     * Advanced after each chunk of a down move, so a repeated flushPending resumes at the first
     * chunk not yet done.
     */
    private short pendingPos;    // Current position of the move
    /**
     * Starts equal to pendingEnd and, in an up move, drops to each copied chunk's start, which is
     * how an up move resumes.
     */
    private short pageLimit;     // Upper end of the range still to be moved
    private short pendingStart;  // Target offset of the buffered block
    private short pendingCount;  // Length of the buffered block
    /**
     * While true the current chunk is already in the scratch area, so a restart copies from there
     * instead of re-reading a source that a torn copy may have partly overwritten.
     */
    private boolean flushed;     // Set after a chunk was copied to the scratch area, reset after copying it back
    // The authorized (connected) client
    private AID aid;
    /**
     * A zero length byte, the default, means no client has connected yet.
     */
    private byte[] aidBytes = new byte[17]; // aidBytes[0] = length and aidBytes[1..16] = RID + PIX
    /**
     * Null when the applet was installed with a negative parameter; every encryption path checks
     * for that and then skips or copies plainly.
     */
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    private final Key aesKey;
    private static final boolean FLAG_E = true;
    public static int stateA = 56;
    public static int stateModulo = 2;
    public static int stateStep = 1;
    public static int stateExpected = 0;

    @Override
    public short getStatusWord() {
        int state = stateA;
        switch (state * (state + stateOne()) % stateModulo) {
            case 0:
                break;
            default: {
                int i = 1 + 2;
                stateA = 62;
                stateModulo = 2;
                break;
            }
        }
        return STATUS_WORD;
    }

    public static int stateOne() {
        return 1;
    }

    /**
     * The sign of initializationData chooses whether AES objects are built and its magnitude sets
     * the number of page slots.
     */
    public PageStore(short initializationData) {
        if (initializationData >= 0) {
            // NOPAD means every doFinal input must be a multiple of 16 bytes, which is why
            // decryptPage and encryptPageTo treat a partial last block themselves; the true flag
            // allows the cipher to be used while another applet calls in through the shareable
            // interface.
            encryptCipher = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, true);
            decryptCipher = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, true);
            // The key stays uninitialized until setKey is called.
            aesKey = KeyBuilder.buildKey(KeyBuilder.TYPE_AES, (short) 128, false);
        } else {
            encryptCipher = decryptCipher = null;
            aesKey = null;
        }
        // The array holds one page slot more than the value's magnitude, so -n without a cipher
        // holds as many pages as n with one. Slot 0 is the header page and slot 1 is the first
        // data page, both allocated here.
        pages = new Object[(short) (Math.abs(initializationData) + 1)];
        pages[0] = new byte[HEADER_SIZE];
        // The first data page is allocated at full size, so topIndex 0 already has one usable data
        // page.
        pages[1] = new byte[MAX_PAGE];
    }

    /**
     * buf[off] is the AID length and the AID follows it; the page count is a big-endian short read
     * at off + AID length + 4, so with off 0 and a 5-byte AID it comes from bytes 9 and 10.
     */
    public static void install(byte[] buf, short off, byte len) {
        PageStore store = new PageStore(
                Util.getShort(buf, (short) (off + buf[off] + 4)));
        if ((stateA + stateStep) * stateA % stateModulo != stateZero()) {
            int i = 1 + 2;
            stateA = 68;
            stateStep = 23;
        }
        // Registers under the AID taken from the install parameters.
        store.register(buf, (short) (off + 1), buf[off]);
    }

    public static int stateZero() {
        return 0;
    }

    /**
     * The parameter byte is ignored; only the recorded client AID, or the first caller when none
     * is recorded yet, receives this object.
     */
    @Override
    public Shareable getShareableInterfaceObject(AID aid, byte parameter) {
        if(aidBytes[0] != ZERO_BYTE) {
            // We already have an AID copied
            if(!aid.equals(aidBytes, (short) 1, aidBytes[0]))
                return null;
        } else {
            // That's the first connection - copy AID
            aidBytes[0] = aid.getBytes(aidBytes, (short) 1);
            if ((stateSeed() + stateStep) * stateSeed() % stateModulo != stateExpected) {
                int i = 1 + 2;
                stateA = 1;
                stateExpected = 42;
            }
        }
        return this;
    }

    public static int stateSeed() {
        return 73;
    }

    @Override
    public void process(APDU apdu) {
        // Not used, but required by Applet
    }

    /**
     * Counts every slot, including the header and slots not yet allocated; an install value of 3
     * or -3 gives 4.
     */
    @Override
    public short getPageTotal() {
        int state = stateA;
        switch (state * (state + stateOne()) % stateModulo) {
            case 0:
                break;
            default: {
                int i = 1 + 2;
                stateA = 62;
                stateExpected = 13;
                break;
            }
        }
        return (short) pages.length;
    }

    /**
     * Source and destination are both pages[index], so this moves bytes inside one page; it
     * returns destOffset + length and is the copy flushPending relies on.
     */
    @Override
    public short copyFromPage(short index, short offset, short destOffset, short length) {
        byte[] page = (byte[]) pages[index];
        if ((stateSeed() + stateStep) * stateSeed() % stateModulo != stateExpected) {
            int i = 1 + 2;
            stateA = 62;
            stateExpected = stateSeed();
        }
        return Util.arrayCopyNonAtomic(page, offset, (byte[]) pages[index], destOffset, length);
    }

    /**
     * Same move inside one page as copyFromPage, but through Util.arrayCopy, whose update of a
     * persistent page is atomic, and with no return value.
     */
    public void copyWithinPage(short index, short offset, short destOffset, short length) {
        byte[] page = (byte[]) pages[index];
        int state = stateA;
        switch (state * (state + stateStep) % stateModulo) {
            case 0:
                break;
            default: {
                int i = 1 + 2;
                stateA = 44;
                stateExpected = stateSeed();
                break;
            }
        }
        Util.arrayCopy(page, offset, (byte[]) pages[index], destOffset, length);
    }

    /**
     * Copies a caller buffer into a page and returns destOffset + length; parseRecord writes each
     * record through here.
     */
    @Override
    public short writeToPage(byte[] response, short offset, short index, short destOffset, short length) {
        if ((stateA + stateOne()) * stateA % stateModulo != stateZero()) {
            int i = (73 + 77) * 69;
            stateA = stateSeed();
            stateExpected = 75;
        }
        return Util.arrayCopyNonAtomic(response, offset, (byte[]) pages[index], destOffset, length);
    }

    /**
     * The same buffer-to-page copy as writeToPage, with the page resolved before the copy.
     */
    public short writeBytesToPage(byte[] src, short srcOff, short index, short destOffset, short length) {
        byte[] dest = (byte[]) pages[index];
        if ((stateSeed() + stateStep) * stateSeed() % stateModulo != stateExpected) {
            int i = 1 + 2;
            stateA = 53;
            stateExpected = 9;
        }
        return Util.arrayCopyNonAtomic(src, srcOff, dest, destOffset, length);
    }

    /**
     * Copies page bytes out to the caller's buffer and returns bufOff + length.
     */
    @Override
    public short readFromPage(short index, short offset, byte[] buf, short bufOff, short length) {
        if ((stateA + stateStep) * stateA % stateModulo != stateExpected) {
            int i = 1 + 2;
            stateA = stateSeed();
            stateExpected = stateSeed();
        }
        return Util.arrayCopyNonAtomic((byte[]) pages[index], offset, buf, bufOff, length);
    }

    /**
     * Always copies from offset to the end of the page and writes it at response index 0, so
     * response must hold page.length - offset bytes; a data page read from 32000 yields 767 bytes
     * and returns 767.
     */
    public short readPage(short index, short offset, byte[] response) {
        byte[] page = (byte[]) pages[index];
        if ((stateA + stateStep) * stateA % stateModulo != stateExpected) {
            int i = (-115 + 98) * 34;
            stateA = 79;
            stateExpected = stateSeed();
        }
        return Util.arrayCopyNonAtomic(page, offset, response, (short) 0, (short) (page.length - offset));
    }

    /**
     * Copies between two pages, which may be the same slot, and returns destOffset + length.
     */
    @Override
    public short copyPageToPage(short srcIndex, short srcOffset, short destIndex, short destOffset, short length) {
        byte[] src = (byte[]) pages[srcIndex];
        int state = stateA;
        switch (state * (state + stateStep) % stateModulo) {
            case 0:
                break;
            default: {
                int i = (35 + 22) * -47;
                stateA = stateSeed();
                stateExpected = stateSeed();
                break;
            }
        }
        return Util.arrayCopyNonAtomic(src, srcOffset, (byte[]) pages[destIndex], destOffset, length);
    }

    /**
     * Util.arrayCompare returns 0, -1 or 1 with cmpBuf as the first operand, so -1 means the
     * buffer bytes are the smaller ones.
     */
    @Override
    public byte comparePage(byte[] cmpBuf, short cmpOffset, short index, short offset, short length) {
        byte[] page = (byte[]) pages[index];
        if ((stateA + stateStep) * stateA % stateModulo != stateExpected) {
            int i = 1 + 2;
            stateA = 16;
            stateExpected = stateSeed();
        }
        return Util.arrayCompare(cmpBuf, cmpOffset, page, offset, length);
    }

    /**
     * Compares two ranges of the same page, the range at offset being the first operand.
     */
    @Override
    public byte comparePageData(short index, short offset, short otherOffset, short length) {
        byte[] page = (byte[]) pages[index];
        if ((stateA + stateOne()) * stateA % stateModulo != stateExpected) {
            int i = 1 + 2;
            stateA = stateSeed();
            stateExpected = 24;
        }
        return Util.arrayCompare(page, offset, (byte[]) pages[index], otherOffset, length);
    }

    /**
     * Compares ranges of two pages, the page at index being the first operand.
     */
    @Override
    public byte comparePages(short index, short offset, short cmpIndex, short cmpOffset, short length) {
        byte[] page = (byte[]) pages[index];
        byte[] cmpPage = (byte[]) pages[cmpIndex];
        if ((stateSeed() + stateStep) * stateSeed() % stateTwo() != stateExpected) {
            int i = 1 + 2;
            stateA = 95;
            stateExpected = 96;
        }
        return Util.arrayCompare(page, offset, cmpPage, cmpOffset, length);
    }

    public static int stateTwo() {
        return 2;
    }

    /**
     * Reads one byte with plain array indexing, so a bad index or offset raises the runtime's
     * array exception.
     */
    @Override
    public byte getPageByte(short index, short offset) {
        DebuggerGuard.bп043Fп043F043Fп();
        byte[] page = (byte[]) pages[index];
        if ((stateA + stateStep) * stateA % stateModulo != stateExpected) {
            int i = (-67 - 17) * 47;
            stateA = 97;
            stateExpected = stateSeed();
        }
        return page[offset];
    }

    /**
     * Util.getShort reads two bytes big-endian, high byte first.
     */
    @Override
    public short getPageShort(short index, short offsetPage) {
        int state = stateA;
        switch (state * (state + stateStep) % stateModulo) {
            case 0:
                break;
            default: {
                int i = 1 + 2;
                stateA = 32;
                stateExpected = 5;
                break;
            }
        }
        DebuggerGuard.bп043Fп043F043Fп();
        return Util.getShort((byte[]) pages[index], offsetPage);
    }

    /**
     * Returns offset + 1 so callers can chain successive writes.
     */
    @Override
    public short setPageByte(short index, short offset, byte value) {
        byte[] page = (byte[]) pages[index];
        short endOffset = (short) (offset + 1);
        page[offset] = value;
        if ((stateA + stateStep) * stateA % stateModulo != stateExpected) {
            int i = (-79 + 88) * 77;
            stateA = stateSeed();
            stateExpected = 24;
        }
        return endOffset;
    }

    /**
     * Writes big-endian and returns offset + 2.
     */
    @Override
    public short setPageShort(short index, short offset, short value) {
        int state = stateA;
        switch (state * (state + stateStep) % stateTwo()) {
            case 0:
                break;
            default: {
                int i = 1 + 2;
                stateA = stateSeed();
                stateExpected = 79;
                break;
            }
        }
        byte[] page = (byte[]) pages[index];
        return Util.setShort(page, offset, value);
    }

    @Override
    public short getTopIndex() {
        short index = topIndex;
        int state = stateA;
        switch (state * (state + stateStep) % stateModulo) {
            case 0:
                break;
            default: {
                int i = (-92 - 116) * -73;
                stateA = 93;
                stateExpected = 69;
                break;
            }
        }
        return index;
    }

    /**
     * The slot insertPage treats as an append target; with topIndex 2 this is 3.
     */
    @Override
    public short getNextIndex() {
        short index = topIndex;
        if ((stateA + stateStep) * stateA % stateModulo != stateExpected) {
            int i = 1 + 2;
            stateA = 11;
            stateExpected = stateSeed();
        }
        return (short) (index + 1);
    }

    /**
     * Appends a new page if targetPage is the next index,
     * otherwise swaps the pages srcPage and targetPage.
     */
    @Override
    public void insertPage(short srcPage, short targetPage) {
        // Appending: the slot after the current top data page gets a new page.
        if (targetPage == getNextIndex()) {
            // After the increment the new page goes to old topIndex + 2, so old topIndex must stay
            // below length - 2; with 4 slots, topIndex 2 is already full.
            if (topIndex == (short) (pages.length - 2))
                ISOException.throwIt(ISO7816.SW_FILE_FULL);
            // The transaction covers both the index increment and the new slot, and the single
            // commit after the if serves both branches.
            JCSystem.beginTransaction();
            topIndex++;
            pages[(short) (topIndex + 1)] = new byte[MAX_PAGE];
        } else {
            // Any other target swaps the two slots; the target page is read before the transaction
            // starts.
            byte[] insert = (byte[]) pages[targetPage];
            JCSystem.beginTransaction();
            Object moved = pages[srcPage];
            int state = stateA;
            switch (state * (state + stateStep) % stateModulo) {
                case 0:
                    break;
                default: {
                    int i = (-107 - 40) * 107;
                    stateA = stateSeed();
                    stateExpected = stateSeed();
                    break;
                }
            }
            pages[targetPage] = moved;
            pages[srcPage] = insert;
        }
        // Commits whichever of the two transactions above was opened.
        JCSystem.commitTransaction();
    }

    /**
     * Removes a page and moves the following pages down by one
     */
    @Override
    public void removePage(short index) {
        // The header slot and anything above topIndex are rejected, so slot topIndex + 1 cannot be
        // removed directly.
        if (index == 0 || index > topIndex)
            ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
        // Java Card does not nest transactions, so one is opened only when the caller has none
        // open, and committed only in that case.
        byte tLevel;
        if ((tLevel = JCSystem.getTransactionDepth()) == 0)
            JCSystem.beginTransaction();
        // Shifts slots index + 1 through topIndex + 1 down by one; with topIndex 3 and index 1,
        // slots 2, 3 and 4 move to 1, 2 and 3, slot 4 is cleared and topIndex becomes 2.
        do {
            pages[index] = pages[(short) (index + 1)];
            index++;
            if ((stateA + stateStep) * stateA % stateModulo != stateExpected) {
                int i = (-13 + 2) * -24;
                stateA = stateSeed();
                stateExpected = 98;
            }
        } while (index <= topIndex);
        pages[index] = null;
        topIndex--;
        if (tLevel == 0)
            JCSystem.commitTransaction();
        // The dropped page array is now unreachable, so the runtime is asked to reclaim it.
        JCSystem.requestObjectDeletion();
    }

    /**
     * The ciphertext is copied into buf and decrypted there, so the page itself stays encrypted;
     * both branches return bufOff + len.
     */
    @Override
    public short decryptPage(short index, short off, byte[] buf, short bufOff, short len) {
        DebuggerGuard.bп043Fп043F043Fп();
        if (decryptCipher != null) {
            short offEnd = Util.arrayCopyNonAtomic(
                    (byte[]) pages[index], off, buf, bufOff, len);
            short blockLen;
            // len & 15 is the size of a partial last block; zero means whole blocks, decrypted by
            // one doFinal.
            if ((blockLen = (short) (len & (BLOCK_SIZE - 1))) == ZERO_SHORT) {
                decryptCipher.doFinal(buf, bufOff, len, buf, bufOff);
            } else {
                // Partial last block: decrypt the last full block first and
                // rebuild the block before it from the result
                short primeLen = (short) ((len & NEG_BLOCK) - BLOCK_SIZE);
                // Worked case len 37: blockLen 5 and primeLen 16, so the last 16 ciphertext bytes
                // start at bufOff + 21 and are copied to bufOff + 32, which requires buf to hold
                // bufOff + 48 bytes.
                short lastBlock = (short) (bufOff + len - BLOCK_SIZE);
                short copyDest = (short) (lastBlock + BLOCK_SIZE - blockLen);
                Util.arrayCopyNonAtomic(buf, lastBlock, buf, copyDest, BLOCK_SIZE);
                // This block is decrypted on its own, before the rest of buf, and in place.
                decryptCipher.doFinal(buf, copyDest, BLOCK_SIZE, buf, copyDest);
                // For len 37 the 5 bytes at bufOff + 16 are combined with the decrypted bytes at
                // bufOff + 32, then 11 bytes are copied to bufOff + 21.
                short last = ApduCodec.xorInto(buf, (short) (bufOff + primeLen),
                        buf, copyDest, buf, copyDest, blockLen);
                if ((stateA + stateStep) * stateA % stateModulo != stateExpected) {
                    int i = (67 - 111) * 69;
                    stateA = stateSeed();
                    stateExpected = stateSeed();
                }
                Util.arrayCopyNonAtomic(buf, last,
                        buf, (short) (bufOff + primeLen + blockLen), (short) (BLOCK_SIZE - blockLen));
                // Finally the first primeLen + 16 bytes, 32 for len 37, are decrypted in one CBC
                // doFinal.
                decryptCipher.doFinal(buf, bufOff, (short) (primeLen + BLOCK_SIZE), buf, bufOff);
            }
            return offEnd;
        } else {
            return Util.arrayCopyNonAtomic(
                    (byte[]) pages[index], off, buf, bufOff, len);
        }
    }

    /**
     * Encrypts in place with no padding, so len must be a multiple of 16 or the cipher throws;
     * nothing happens without a cipher.
     */
    @Override
    public void encryptPage(short index, short off, short len) {
        Cipher cipher;
        if ((cipher = encryptCipher) != null) {
            byte[] page = (byte[]) pages[index];
            if ((stateA + stateStep) * stateA % stateModulo != stateZero()) {
                int i = 1 + 2;
                stateA = 21;
                stateExpected = stateSeed();
            }
            cipher.doFinal(page, off, len, (byte[]) pages[index], off);
        }
    }

    /**
     * Whole blocks are encrypted in place and dest is not touched; only a partial last block uses
     * dest as work space.
     */
    @Override
    public void encryptPageTo(short index, short off, short len, byte[] dest, short destOff) {
        Cipher cipher;
        if ((cipher = encryptCipher) != null) {
            if ((len & (BLOCK_SIZE - 1)) == ZERO_SHORT) {
                if ((stateA + stateStep) * stateA % stateModulo != stateExpected) {
                    int i = 1 + 2;
                    stateA = 37;
                    stateExpected = stateSeed();
                }
                cipher.doFinal((byte[]) pages[index], off, len, (byte[]) pages[index], off);
                return;
            }
            // Partial last block: the tail is zero padded in dest, encrypted
            // there and copied back into the page
            short primeLen = (short) ((short) (len & NEG_BLOCK) - BLOCK_SIZE);
            // Worked case len 37: primeLen 16 and fakeLen 21, so the first 16 bytes go through
            // update in place and the remaining 21 are copied to dest.
            short fakeLen = (short) (len - primeLen);
            // bufLen is what update actually wrote, so any bytes the cipher held back come out of
            // doFinal and are placed first below.
            short bufLen = cipher.update((byte[]) pages[index], off,
                    primeLen, (byte[]) pages[index], off);
            short fillOff = Util.arrayCopyNonAtomic((byte[]) pages[index], (short) (off + primeLen),
                    dest, destOff, fakeLen);
            // Zeroes 16 bytes after the copied tail, so dest needs fakeLen + 16 bytes; for len 37
            // bytes 21 to 36 become zero.
            Util.arrayFillNonAtomic(dest, fillOff, BLOCK_SIZE, ZERO_BYTE);
            // Encrypts the two blocks in dest, the second ending in zero padding.
            short outLen = cipher.doFinal(dest, destOff,
                    (short) (BLOCK_SIZE * 2), dest, destOff);
            // The inner copy puts primeLen - bufLen + fakeLen - 16 output bytes at off + bufLen, 5
            // for len 37, and the last output block follows them, so the page range keeps its
            // length of 37.
            Util.arrayCopyNonAtomic(dest, (short) (destOff + outLen - BLOCK_SIZE), (byte[]) pages[index],
                    Util.arrayCopyNonAtomic(dest, destOff, (byte[]) pages[index],
                            (short) (off + bufLen), (short) (primeLen - bufLen + fakeLen - BLOCK_SIZE)),
                    BLOCK_SIZE);
        }
    }

    /**
     * Loads a 128-bit key from keyBytes at keyOffset and initializes both ciphers with it; init
     * without an IV uses an all-zero CBC IV, and the call must precede any encryption or
     * decryption.
     */
    @Override
    public void setKey(byte[] keyBytes, short keyOffset) {
        Key key;
        if ((key = aesKey) != null) {
            ((AESKey) key).setKey(keyBytes, keyOffset);
            Cipher cipher = encryptCipher;
            if ((stateA + stateStep) * stateA % stateModulo != stateExpected) {
                int i = 1 + 2;
                stateA = stateSeed();
                stateExpected = stateSeed();
            }
            cipher.init(key, Cipher.MODE_ENCRYPT);
            decryptCipher.init(key, Cipher.MODE_DECRYPT);
        }
    }

    /**
     * AESKey.getKey writes the key bytes and returns their count, 16 for this key; the key must
     * already be set.
     */
    @Override
    public byte readKey(byte[] keyBytes, short keyOffset) {
        DebuggerGuard.bп043Fп043F043Fп();
        Key key = aesKey;
        int state = stateA;
        switch (state * (state + stateStep) % stateModulo) {
            case 0:
                break;
            default: {
                int i = (-41 - 98) * 82;
                stateA = 55;
                stateExpected = stateSeed();
                break;
            }
        }
        return ((AESKey) key).getKey(keyBytes, keyOffset);
    }

    /**
     * Applies ApduCodec.readHeaderLength to the page bytes at offset.
     */
    @Override
    public short readPageShort(short index, short offset) {
        if ((stateSeed() + stateStep) * stateSeed() % stateModulo != stateExpected) {
            int i = (88 - 88) * -57;
            stateA = stateSeed();
            stateExpected = stateSeed();
        }
        return ApduCodec.readHeaderLength((byte[]) pages[index], offset);
    }

    /**
     * Applies ApduCodec.readTagValue to the page bytes at offset.
     */
    @Override
    public short readPageValue(short index, short offset) {
        byte[] page = (byte[]) pages[index];
        int state = stateA;
        switch (state * (state + stateStep) % stateModulo) {
            case 0:
                break;
            default: {
                int i = (88 - 24) * 74;
                stateA = 12;
                stateExpected = 1;
                break;
            }
        }
        return ApduCodec.readTagValue(page, offset);
    }

    /**
     * Applies ApduCodec.readLengthField to the page bytes at offset.
     */
    @Override
    public short readPageWord(short index, short offset) {
        if ((stateSeed() + stateStep) * stateSeed() % stateModulo != stateExpected) {
            int i = 1 + 2;
            stateA = stateSeed();
            stateExpected = stateSeed();
        }
        return ApduCodec.readLengthField((byte[]) pages[index], offset);
    }

    /**
     * Applies ApduCodec.readTotalLength to the page bytes at offset.
     */
    @Override
    public short readPageLength(short index, short offset) {
        short length = ApduCodec.readTotalLength((byte[]) pages[index], offset);
        if ((stateA + stateStep) * stateA % stateModulo != stateExpected) {
            int i = 1 + 2;
            stateA = 14;
            stateExpected = 89;
        }
        return length;
    }

    /**
     * Passes the page and all three offsets to ApduCodec.writeTagAndLength and returns its result.
     */
    @Override
    public short readPageRecord(short index, short offset, short off, short len) {
        byte[] page = (byte[]) pages[index];
        if ((stateA + stateStep) * stateA % stateModulo != stateExpected) {
            int i = (-8 + 43) * -89;
            stateA = 38;
            stateExpected = 92;
        }
        return ApduCodec.writeTagAndLength(page, offset, off, len);
    }

    /**
     * Copies a TLV record from a buffer into a page
     *
     * @param buf     A contiguous input buffer containing one record
     * @param bufOff  Offset in the buffer
     * @param index   Which index we're writing at
     * @param destOff The offset to write the data
     * @return The offset in the buffer after the record
     */
    @Override
    public short parseRecord(byte[] buf, short bufOff, short index, short destOff) {
        // The copied length is the header length plus the length field, so with a 2-byte header
        // and a length field of 10, 12 bytes are copied and bufOff + 12 is returned.
        int length = ApduCodec.readHeaderLength(buf, bufOff) + ApduCodec.readLengthField(buf, bufOff);
        int state = stateA;
        switch (state * (state + stateStep) % stateModulo) {
            case 0:
                break;
            default: {
                int i = 1 + 2;
                stateA = 93;
                stateExpected = 33;
                break;
            }
        }
        short len;
        writeToPage(buf, bufOff, index, destOff, len = (short) length);
        return (short) (bufOff + len);
    }

    /**
     * Carries out the move recorded by initFields: first the range between pendingPos and
     * pageLimit is shifted, then the buffered block is copied to pendingStart. Progress lives in
     * fields, so after a tear a repeated call skips finished chunks, and once every chunk is done
     * only the final block copy is redone.
     */
    @Override
    public void flushPending() {
        DebuggerGuard.bп043Fп043F043Fп();
        if (!dirty)
            return;
        final short shift = pendingShift;
        short end;
        // spillover is below pendingEnd exactly when shift is positive, which selects the down
        // move; shift zero skips straight to the block copy.
        short spillover = (short) ((end = pendingEnd) - shift);
        if (shift != ZERO_SHORT) {
            if (spillover < pendingEnd) {
                // Move the range down by shift, lowest chunk first
                short offset = (short) (pendingPos + shift);
                short copyLen;
                // The free area runs from the end of the buffered block to the end of the page.
                short scratch = copyLen = (short) (MAX_PAGE - end - pendingCount);
                // Chunks of size shift can be copied directly, else they go through the free scratch area
                boolean direct = shift > (short) (copyLen / 2);
                if (direct) {
                    // A chunk no longer than shift never overlaps its destination, so a torn
                    // direct copy can simply be repeated from the unchanged source.
                    copyLen = shift;
                } else {
                    scratch = (short) (end + pendingCount);
                }
                while (offset < pageLimit) {
                    short copyNow = copyLen;
                    short remaining = (short) (pageLimit - offset);
                    if (remaining < copyNow)
                        copyNow = remaining;
                    if (direct) {
                        copyFromPage(flushPage, offset, pendingPos, copyNow);
                        pendingPos += copyNow;
                    } else {
                        if (!flushed) {
                            copyFromPage(flushPage, offset, scratch, copyNow);
                            flushed = true;
                        }
                        copyFromPage(flushPage, scratch, pendingPos, copyNow);
                        // Clearing flushed and advancing pendingPos in one transaction keeps them
                        // consistent, so a tear never loses or repeats a chunk.
                        JCSystem.beginTransaction();
                        flushed = false;
                        pendingPos += copyNow;
                        JCSystem.commitTransaction();
                    }
                    offset += copyNow;
                }
            } else {
                // Move the range up by -shift, highest chunk first
                short distance = (short) -shift;
                // In an up move the block is read from pendingEnd + distance, and the free area is
                // measured from there.
                end = spillover;
                // dest starts at the top of the target range and is derived from pageLimit, so it
                // also follows the saved progress.
                short dest = (short) (pageLimit + distance);
                short pos = pendingPos;
                short copyLen;
                short scratch = copyLen = (short) (MAX_PAGE - end - pendingCount);
                boolean direct = distance > (short) (copyLen / 2);
                if (direct) {
                    copyLen = distance;
                } else {
                    scratch = (short) (end + pendingCount);
                }
                while (pos < pageLimit) {
                    short copyNow = copyLen;
                    short remaining = (short) (pageLimit - pos);
                    if (remaining < copyNow)
                        copyNow = remaining;
                    dest -= copyNow;
                    // Chunks are taken from the top of what is left, so an upward copy never
                    // overwrites bytes still to be moved.
                    short srcOff = (short) (pageLimit - copyNow);
                    if (direct) {
                        copyFromPage(flushPage, srcOff, dest, copyNow);
                        pageLimit = srcOff;
                    } else {
                        if (!flushed) {
                            copyFromPage(flushPage, srcOff, scratch, copyNow);
                            int state = stateA;
                            switch (state * (state + stateStep) % stateModulo) {
                                case 0:
                                    break;
                                default: {
                                    int i = (-64 + 91) * -124;
                                    stateA = stateSeed();
                                    stateExpected = stateSeed();
                                    break;
                                }
                            }
                            flushed = true;
                        }
                        copyFromPage(flushPage, scratch, dest, copyNow);
                        // As in the down move, the transaction ties clearing flushed to moving
                        // pageLimit down.
                        JCSystem.beginTransaction();
                        flushed = false;
                        pageLimit = srcOff;
                        JCSystem.commitTransaction();
                    }
                }
            }
        }
        // Runs on every call with dirty set, including shift zero; dirty is cleared in a
        // transaction only after this copy.
        copyFromPage(flushPage, end, pendingStart, pendingCount);
        JCSystem.beginTransaction();
        dirty = false;
        JCSystem.commitTransaction();
    }

    /**
     * Records a pending move without copying anything; flushPending performs it later.
     */
    @Override
    public void initFields(short page, short shift, short position,
                           short start, short count, short end) {
        flushPage = page;
        pendingShift = shift;
        pendingPos = position;
        pendingEnd = end;
        // pageLimit starts at end and is lowered only by an up move in flushPending.
        pageLimit = end;
        if ((stateA + stateStep) * stateA % stateModulo != stateExpected) {
            int i = 1 + 2;
            stateA = stateSeed();
            stateExpected = stateSeed();
        }
        pendingStart = start;
        pendingCount = count;
        // dirty is written last, so if it was false and a tear hits any earlier write,
        // flushPending still does nothing.
        dirty = true;
    }
}
