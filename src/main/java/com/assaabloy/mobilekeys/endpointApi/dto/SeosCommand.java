/*
 * Describes one SEOS operation: an id, a SeosCommandType, SNMP APDUs, a poll interval, a
 * subcommand string and a credential OID. No field is required, and each with method sets one
 * field and returns this for chaining.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * Stands alone rather than extending SetupCommand, so its commandId and the withCommandId chain
 * are its own.
 */
public class SeosCommand {
  private String commandId;
  /**
   * The type is not checked against the other fields, so a caller may set any combination.
   */
  private SeosCommandType seosCommandType;
  /**
   * The list is kept by reference; the getter hands back that same list.
   */
  private List<String> snmpApdus;
  /**
   * Being primitive, this reads 0 when unset, whereas every other field reads null until set.
   */
  private long pollIntervalMillis;
  private String subCommand;
  private String credentialOid;

  public SeosCommand withCommandId(String commandId) {
    setCommandId(commandId);
    return this;
  }

  public SeosCommand withSeosCommandType(SeosCommandType seosCommandType) {
    setSeosCommandType(seosCommandType);
    return this;
  }

  public SeosCommand withSnmpApdus(List<String> snmpApdus) {
    setSnmpApdus(snmpApdus);
    return this;
  }

  public SeosCommand withSubCommand(String subCommand) {
    setSubCommand(subCommand);
    return this;
  }

  public SeosCommand withCredentialOid(String credentialOid) {
    setCredentialOid(credentialOid);
    return this;
  }

  public SeosCommand withPollIntervalMillis(long pollIntervalMillis) {
    setPollIntervalMillis(pollIntervalMillis);
    return this;
  }

  public String getSubCommand() {
    return subCommand;
  }

  public void setSubCommand(String subCommand) {
    this.subCommand = subCommand;
  }

  public String getCredentialOid() {
    return credentialOid;
  }

  public void setCredentialOid(String credentialOid) {
    this.credentialOid = credentialOid;
  }

  public String getCommandId() {return commandId;}

  public void setCommandId(String commandId) { this.commandId = commandId;}

  public SeosCommandType getSeosCommandType() {
    return seosCommandType;
  }

  public void setSeosCommandType(SeosCommandType seosCommandType) {
    this.seosCommandType = seosCommandType;
  }

  public List<String> getSnmpApdus() {
    return snmpApdus;
  }

  public void setSnmpApdus(List<String> snmpApdus) { this.snmpApdus = snmpApdus; }

  public long getPollIntervalMillis() {return pollIntervalMillis;}

  public void setPollIntervalMillis(long pollIntervalMillis) {this.pollIntervalMillis = pollIntervalMillis;}

}
