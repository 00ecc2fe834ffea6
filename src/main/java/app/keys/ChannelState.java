/*
 * Holds a fixed reader address and a mutable status word, which is zero until setStatusWord is
 * called.
 */
package app.keys;

/**
 * What a session knows of its channel: the reader's address and the status word of the last
 * answer.
 */
public class ChannelState {

    private final String address;
    private int statusWord;

    public ChannelState(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public int getStatusWord() {
        return statusWord;
    }

    public void setStatusWord(int statusWord) {
        this.statusWord = statusWord;
    }
}
