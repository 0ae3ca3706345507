/*
 * Immutable reading of one battery level at a day, hour and minute, exposed as public final fields
 * set only by the constructor.
 */
package com.britetix.assist.battery;

/**
 * Graph sample
 */
public class GraphSample {

    public GraphSample(int day, int hour, int minute, float batteryLevel) {
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.batteryLevel = batteryLevel;
    }

    public final int day;
    public final int hour;
    public final int minute;
    public final float batteryLevel;
}
