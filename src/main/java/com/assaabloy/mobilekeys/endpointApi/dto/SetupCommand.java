/*
 * Base for setup commands: the type is final and fixed at construction, while the command id stays
 * mutable.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public abstract class SetupCommand {

	private String commandId;
	private final SetupCommandType commandType;

	public SetupCommand(SetupCommandType commandType) {
		this.commandType = commandType;
	}

	/**
	 * The cast is unchecked, so assigning a Personalize's result to a PollForMoreData variable
	 * compiles but throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public <T extends SetupCommand> T withCommandId(String commandId) {
		setCommandId(commandId);
		return (T) this;
	}

	public SetupCommandType getCommandType() {
		return commandType;
	}
	
	public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}
	
}
