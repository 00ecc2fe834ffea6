package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Executes a list of APDU commands on a SEOS card, i.e. acts as the terminal in the communication process.
 *
 *
 * <p>Users of this class must implement the {@link ApduConnection} interface.</p>
 *
 */
public class SeosOfflineScriptExecutor {

  private final ApduConnection connection;

  public SeosOfflineScriptExecutor(final ApduConnection connection) {
    this.connection = connection;
  }

  /**
   * Executes a script of APDU commands.
   *
   * @param script List of APDU commands to execute
   * @return List of APDU responses from the card
   */
  public List<ApduResult> execute(final List<ApduCommand> script) throws IOException {
    final List<ApduResult> results = new ArrayList<>();
    for (final ApduCommand apduCommand : script) {
      // Responses are collected in the order they arrive, including each continuation, so
      // processScriptResult can step through them with a single cursor.
      ApduResult result = connection.send(apduCommand);
      results.add(result);
      // The status of each reply is used to build the GET RESPONSE command that fetches the next
      // part, until the card stops reporting more data.
      while (result.isMoreDataStatus()) {
        result = connection.send(SeosApduFactory.getResponseCommand(result.status()));
        results.add(result);
      }
    }
    return results;
  }
}
