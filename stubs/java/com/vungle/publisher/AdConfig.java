package com.vungle.publisher;

/**
 * Stand-in for the Vungle SDK (no ad service here): play options, only kept.
 */
public class AdConfig {
	private boolean incentivized = false;
	private boolean soundEnabled = true;

	public void setIncentivized(boolean incentivized) {
		this.incentivized = incentivized;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}
}
