/*
 * Returns the current time as a new Calendar in the default time zone.
 */
package com.britetix.assist.registration;

import java.util.Calendar;

public class Clock {
    public Calendar now() {
        return Calendar.getInstance();
    }
}
