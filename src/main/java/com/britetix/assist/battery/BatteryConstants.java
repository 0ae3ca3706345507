package com.britetix.assist.battery;

/**
 *
 * Constants for battery section
 *
 */
public class BatteryConstants
{

	/**
	 * Battery levels where time remaining estimation timers get triggered
	 */
	public static final int[] ESTIMATION_TRIGGER_LEVELS = { 90, 80, 70, 60, 50, 40, 30, 20, 10, 0 };

	/**
	 * Number of time remaining estimation intervals (time intervals
	 * when battery time remaining is recalculated)
	 */
	public static final int NUM_ESTIMATION_INTERVALS = ESTIMATION_TRIGGER_LEVELS.length;

	/**
	 * Number of days to show in graph
	 */
	public static final int NUM_DAYS_IN_GRAPH = 5;

	/**
	 * The number of extra labels generated for the battery graph
	 */
	public static final int NUM_GENERATED_LABELS_FOR_BATTERY_GRAPH = 60;

	/**
	 * The total number of battery slices required for a day
	 */
	public static final int NUM_SLICES_PER_DAY = 4;

}
