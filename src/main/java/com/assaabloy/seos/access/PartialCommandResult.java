/*
 * Pairs a command result with whether it is complete or still waiting for more response data or
 * more chained command parts.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.commands.CommandResult;

class PartialCommandResult<T> {

    /**
     * Only FULL means complete; the two partial states tell the caller what to send next.
     */
    enum State {FULL, PARTIAL_RESPONSE, PARTIAL_COMMAND}

    private final CommandResult<T> result;
    private final State state;

    PartialCommandResult(CommandResult<T> result, State state) {
        this.result = result;
        this.state = state;
    }

    boolean isPartial() {
        return state != State.FULL;
    }

    CommandResult<T> result() {
        return result;
    }

    State state() {
        return state;
    }
}
