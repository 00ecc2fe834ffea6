/*
 * Setup command of type AKE that carries a list of command strings and a keepSession flag.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

public class AkeCommand extends SetupCommand {

	private List<String> commands;
	private boolean keepSession;

  /**
   * The super call fixes the type to AKE, the id goes through the inherited setter, and the list
   * is stored as given.
   */
  public AkeCommand(String commandId, List<String> commands, boolean keepSession) {
    super(SetupCommandType.AKE);
    setCommandId(commandId);
    this.commands = commands;
    this.keepSession = keepSession;
  }

	public List<String> getCommands() {
		return commands;
	}

	public void setCommands(List<String> commands) {
		this.commands = commands;
	}

	public boolean isKeepSession() {
		return keepSession;
	}

	public void setKeepSession(boolean keepSession) {
		this.keepSession = keepSession;
	}

}
