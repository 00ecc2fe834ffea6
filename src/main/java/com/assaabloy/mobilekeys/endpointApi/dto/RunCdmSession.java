/*
 * The CDM setup command; SetupExecutor acknowledges it with status OK and no response APDUs.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * Setup command of type CDM.
 */
public class RunCdmSession extends SetupCommand {

	public RunCdmSession() {
		super(SetupCommandType.CDM);
	}
}
