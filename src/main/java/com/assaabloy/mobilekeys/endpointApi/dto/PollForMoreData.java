/*
 * Setup command of type POLL that carries the wait in milliseconds before the next poll.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public class PollForMoreData extends SetupCommand {

	/**
	 * The value is 0 until set, and no range is enforced.
	 */
	private long pollIntervalMillis;
	
	public PollForMoreData() {
		super(SetupCommandType.POLL);
	}

	public PollForMoreData withPollIntervalMillis(long pollIntervalMillis) {
		setPollIntervalMillis(pollIntervalMillis);
		return this;
	}

	public long getPollIntervalMillis() {
		return pollIntervalMillis;
	}

	public void setPollIntervalMillis(long pollIntervalMillis) {
		this.pollIntervalMillis = pollIntervalMillis;
	}
}
