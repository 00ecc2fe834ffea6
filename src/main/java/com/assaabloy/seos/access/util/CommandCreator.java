package com.assaabloy.seos.access.util;

import com.assaabloy.seos.access.commands.Command;

/**
 * Create {@link Command}
 *
 * @param <T> result of command execution
 * @param <R> required parameters to create {@link Command}
 */
public interface CommandCreator<T, R> {
    /**
     * Create {@link Command}
     *
     * @param parameters required parameters to create {@link Command}
     * @return {@link Command}
     */
    Command<T> create(R parameters);
}
