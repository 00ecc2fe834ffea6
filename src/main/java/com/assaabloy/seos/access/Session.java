package com.assaabloy.seos.access;

import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * A connection to a card with a selected application, through which Commands are exchanged.
 */
public interface Session {

  /**
   * Sends a {@link Command} to the card and returns the reply.
   */
  <T> CommandResult<T> execute(Command<T> command);

  /**
   * Perform card selection without closing the current session.
   */
  void reSelect(SessionParameters params)  throws SessionException;

  /**
   * Returns the selection result from the last application selection.
   */
  SelectionResult selectionResult();

  /**
   * Closes this session, any subsequent operation with this session will fail.
   */
  void close();

  /**
   * Queries whether this session is open.
   *
   * @return true if session is open, false otherwise
   */
  boolean isOpen();
}
