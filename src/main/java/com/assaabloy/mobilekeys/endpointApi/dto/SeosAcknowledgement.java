/*
 * Reply to a SEOS command, holding an acknowledgement string, the response APDUs and an OK or
 * FAILED status.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

public class SeosAcknowledgement {
	
	private String acknowledgement;
	
	/**
	 * The list is stored and returned by reference, not copied.
	 */
	private List<String> responseApdus;
	
	/**
	 * The status stays null until set, since no constructor or check requires it.
	 */
	private CommandStatus commandStatus;

	/**
	 * Each with method sets one field and returns this, so calls chain in any order.
	 */
	public SeosAcknowledgement withAcknowledgement(String acknowledgement) {
		setAcknowledgement(acknowledgement);
		return this;
	}
	
	public SeosAcknowledgement withResponseApdus(List<String> responseApdus) {
		setResponseApdus(responseApdus);
		return this;
	}
	
	public SeosAcknowledgement withCommandStatus(CommandStatus commandStatus) {
		setCommandStatus(commandStatus);
		return this;
	}

	public String getAcknowledgement() {
		return acknowledgement;
	}

	public void setAcknowledgement(String acknowledgement) {
		this.acknowledgement = acknowledgement;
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
