/*
 * Turns raw log lines into one string per entry. A line starting with four digits, dash, two
 * digits, dash, two digits heads an entry, and the untimed lines that follow it are joined under
 * it with newlines; entries come out newest first.
 */
package com.britetix.assist.ui.diagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public final class LogPresenter {

    private final Pattern rxTimeStamp = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}.*");

    /**
     * Reverses logItems in place, changing the caller's list. For example, [A, x, B, z] with A and
     * B timestamped is walked as z, B, x, A and yields ["B\nz", "A\nx"]. Untimed lines before the
     * first header are appended last, in reverse order.
     */
    public List<String> present(final List<String> logItems) {

        final List<String> result = new ArrayList<String>();
        final List<String> stackAggregate = new ArrayList<String>();

        Collections.reverse(logItems);
        for (final String item : logItems) {
            if (hasTimeStamp(item)) {
                Collections.reverse(stackAggregate);
                result.add(concatenate(item, stackAggregate));
                stackAggregate.clear();
            }
            else {
                stackAggregate.add(item);
            }
        }

        if (!stackAggregate.isEmpty()) {
            result.addAll(stackAggregate);
        }

        return result;
    }

    private static String concatenate(final String header, final List<String> lines) {
        final StringBuilder builder = new StringBuilder(header);

        for (final String line : lines) {
            builder.append("\n");
            builder.append(line);
        }

        return builder.toString();
    }

    private boolean hasTimeStamp(final String item) {
        return rxTimeStamp.matcher(item).matches();
    }
}
