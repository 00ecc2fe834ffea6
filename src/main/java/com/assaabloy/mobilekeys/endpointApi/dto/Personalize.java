/*
 * Setup command of type PERSONALIZE that holds SNMP APDU strings, set fluently after no-argument
 * construction.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

public class Personalize extends SetupCommand {

	private List<String> snmpApdus;

	public Personalize() {
		super(SetupCommandType.PERSONALIZE);
	}

	public Personalize withSnmpApdus(List<String> snmpApdus) {
		setSnmpApdus(snmpApdus);
		return this;
	}
	
	public List<String> getSnmpApdus() {
		return snmpApdus;
	}

	/**
	 * The list is stored as given, not copied.
	 */
	public void setSnmpApdus(List<String> snmpApdus) {
		this.snmpApdus = snmpApdus;
	}
}
