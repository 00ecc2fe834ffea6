/*
 * Reply to a setup command, holding an OK or FAILED status and the response APDU strings.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

public class SetupAcknowledge {
	
	private CommandStatus commandStatus;
	/**
	 * Unlike commandStatus, this has no fluent with method, so it is set only through
	 * setResponseApdus.
	 */
	private List<String> responseApdus;
	
	public SetupAcknowledge withCommandStatus(CommandStatus commandStatus) {
		setCommandStatus(commandStatus);
		return this;
	}
	
	public CommandStatus getCommandStatus() {
		return commandStatus;
	}
	
	public void setCommandStatus(CommandStatus commandStatus) {
		this.commandStatus = commandStatus;
	}
	
	public List<String> getResponseApdus() {
		return responseApdus;
	}
	
	public void setResponseApdus(List<String> responseApdus) {
		this.responseApdus = responseApdus;
	}
	
}
