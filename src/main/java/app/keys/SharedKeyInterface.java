package app.keys;

import javacard.framework.Shareable;

public interface SharedKeyInterface extends Shareable {

    short getState();

    short getResult();

    short getVersion();

    short getCounter();

    short getKeyType(short offset, short len);

    short getKeyLength(short offset, short len);

    short getKeyOffset(short offset, short len);

    byte readStatusByte(short mode, short offset, short len, short tempId, short param);

    short writeBlock(short mode, short offset, byte[] buffer, short len, short param);

    short computeMac(short mode, short offset, short len);

    void setParameters(short offset, short len, short tempId);

    byte extractByte(byte[] data, short offset, short len, short pos, short param);

    short readShort(short offset, short len);

    short encryptBlock(short offset, short len, short keyBuffer, short flags, short param);

    byte readFlag(short ackHash, short offset, short len, short tempId);

    short computeHash(short keyBuffer, short offset, short len, short param);

    short encryptData(byte[] data, short offset, short len, short keyBuffer, short flags);

    byte readByte(short param1, short len);

    void loadData(short inData, short offset, short len, byte[] metaDataOut, short secretBuffer);

    void writeByteValue(short fileId);

    short signData(short mode, short len, byte keyBuffer);

    short verifyChecksum(short a, short b, short c, short d);

    void setKey(byte[] keyBuffer, short offset);

    byte checkKey(byte[] data, short offset);

    short computeHmac(byte[] data, short offset, short len, short keyBuffer);

    short decryptData(short keyBuffer, short offset, byte[] secretOut, short len, short flags);

    void configure(short kid, short metaDataLen, short mode, short tempId, short secretBuffer, short data);

    void writeShort(short len, short param);

    short getKeySize(short offset, short len);

    void reset();

}
