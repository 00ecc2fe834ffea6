package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * Result of running a command through Apdu.
 * <p>
 *  Contains the status of the command and the parsed result, if any.
 *
 * @param <T> The parsed response type.
 */

public class CommandResult<T> {

    /**
     * Result status of running a command
     */
    public enum Status {
        /**
         * The command was successful
         */
        SUCCESS,
        /**
         * The command failed.
         */
        FAILED,
    }

    private final Status status;
    private final StatusWord statusWord;
    private T responseData;
    private String resultHex;

    /**
     * Creates a new instance
     *
     * @param statusWord ISO status response
     */
    public CommandResult(StatusWord statusWord) {
        this(statusWord, null);
    }

    /**
     * Creates a new instance
     *
     * @param statusWord ISO status response
     * @param responseData the parsed result
     */
    public CommandResult(StatusWord statusWord, T responseData) {
        this.statusWord = statusWord;
        // Only NO_ERROR counts as success; every other status word, including null, gives FAILED.
        this.status = statusFromStatusWord(statusWord);
        // This may be null even on success, for example for void commands.
        this.responseData = responseData;
    }

    /**
     * Creates a new instance
     *
     * @param statusWord ISO status response
     * @param responseData the parsed result
     * @param resultHex the result as a hex string with data and status word {result}{status1}{status2}
     */
    public CommandResult(StatusWord statusWord, T responseData, String resultHex) {
        this(statusWord, responseData);
        // This stays null unless the three-argument constructor is used.
        this.resultHex = resultHex;
    }

    /**
     * The result of the command
     * @return the status of the command
     */
    public Status status() {
        return status;
    }

    /**
     * The returned status words
     * @return the status word of the response
     */
    public StatusWord statusWord() {
        return statusWord;
    }

    /**
     * Indicates whether or not a response was received
     * @return true if response was received
     */
    public boolean hasResponseData() {
        // Reports whether parsed data is present, not whether the card replied; void commands
        // always return false.
        return this.responseData != null;
    }

    /**
     * Returns the parsed response data if any
     * @return Parsed command result
     */
    public T responseData() {
        return this.responseData;
    }


    /**
     * Returns the result as a hex string with data and status word {result}{status1}{status2}
     * @return the result as a hex string
     */
    public String toHex() {
        // Null unless it was supplied at construction.
        return this.resultHex;
    }

    private static Status statusFromStatusWord(StatusWord statusWord) {
        if(StatusWord.NO_ERROR.equals(statusWord)) {
            return Status.SUCCESS;
        }
        return Status.FAILED;
    }
}
