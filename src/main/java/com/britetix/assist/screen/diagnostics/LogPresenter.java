/*
 * Turns raw log file lines into one string per log entry. A line that begins with a date-shaped
 * prefix starts a new entry, and the unstamped lines after it are joined onto it with newlines.
 * The entries come out newest first.
 */
package com.britetix.assist.screen.diagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public final class LogPresenter {
    /**
     * Puts the stamped line first and adds each continuation line after a newline, in list order.
     */
    private static String concatenate(final String timeStamped, List<String> restOfMessage) {
        final StringBuilder result = new StringBuilder(timeStamped);
        for (final String message : restOfMessage) {
            result.append("\n").append(message);
        }
        return result.toString();
    }

    /**
     * Reverses the caller's list in place, so the argument is left in reverse order afterwards.
     * Example: lines A (stamped), x, B (stamped) are walked as B, x, A. B becomes an entry alone,
     * x is buffered, then A closes it as "A\nx", giving [B, "A\nx"].
     */
    public List<String> present(final List<String> logfileLines) {
        final ArrayList<String> result = new ArrayList<String>();
        final ArrayList<String> appending = new ArrayList<String>();
        // Walk from the last line backwards; lines without a timestamp are
        // collected and attached to the timestamped line that precedes them.
        Collections.reverse(logfileLines);
        for (final String line : logfileLines) {
            final boolean isNewLine = hasTimeStamp(line);
            if (!isNewLine) {
                appending.add(line);
                continue;
            }
            // The buffer was filled walking backwards, so it is flipped back to file order before
            // it is joined.
            Collections.reverse(appending);
            final String newEntry = concatenate(line, appending);
            result.add(newEntry);
            appending.clear();
        }

        // Unstamped lines at the very top of the file have no entry to join, so they are added one
        // per item, after all entries and in reverse file order.
        if (!appending.isEmpty()) {
            result.addAll(appending);
        }
        return result;
    }

    private boolean hasTimeStamp(final String line) {
        return rxTimeStamp.matcher(line).matches();
    }

    /**
     * Matches any line starting with four digits, a dash, two digits, a dash and two digits; only
     * the prefix is tested.
     */
    private final Pattern rxTimeStamp = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}.*");
}
