package com.britetix.assist.battery;

/**
 *
 * Interface for calculating time remaining in minutes from battery level in percents
 *
 */
public interface BatteryTimeRemainingCalculator
{

	/**
	 * Gives time remaining estimation based on current battery level in percents
	 * @param batteryLevel current battery level in percents
	 * @return Time remaining in minutes
	 */
	int timeRemaining (int batteryLevel);

}
