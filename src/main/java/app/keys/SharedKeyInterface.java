/*
 * Declares the methods that a Shareable object exposes, so that another applet on the card can
 * call them through the Java Card firewall. Every parameter and result is a byte, a short or a
 * byte array, and most calls address data by an index and an offset.
 */
package app.keys;

import javacard.framework.Shareable;

public interface SharedKeyInterface extends Shareable {

    short getStatusWord();

    short getPageTotal();

    short getTopIndex();

    short getNextIndex();

    short getPageShort(short index, short offsetPage);

    short readPageShort(short index, short offset);

    short readPageValue(short index, short offset);

    byte comparePages(short index, short offset, short cmpIndex, short cmpOffset, short length);

    short readFromPage(short index, short offset, byte[] buf, short bufOff, short length);

    short setPageShort(short index, short offset, short value);

    void encryptPage(short index, short off, short len);

    byte comparePage(byte[] cmpBuf, short cmpOffset, short index, short offset, short length);

    short readPageWord(short index, short offset);

    short copyPageToPage(short srcIndex, short srcOffset, short destIndex, short destOffset, short length);

    byte comparePageData(short index, short offset, short otherOffset, short length);

    short copyFromPage(short index, short offset, short destOffset, short length);

    short writeToPage(byte[] response, short offset, short index, short destOffset, short length);

    byte getPageByte(short index, short offset);

    void encryptPageTo(short index, short off, short len, byte[] dest, short destOff);

    void removePage(short index);

    short setPageByte(short index, short offset, byte value);

    short readPageRecord(short index, short offset, short off, short len);

    /**
     * The key arrives as a byte array and a start offset with no length, so the implementation
     * decides how many bytes it reads from keyOffset.
     */
    void setKey(byte[] keyBytes, short keyOffset);

    byte readKey(byte[] keyBytes, short keyOffset);

    short parseRecord(byte[] buf, short bufOff, short index, short destOff);

    short decryptPage(short index, short off, byte[] buf, short bufOff, short len);

    void initFields(short page, short shift, short position, short start, short count, short end);

    void insertPage(short srcPage, short targetPage);

    short readPageLength(short index, short offset);

    void flushPending();

}
