/*
 * Immutable holder for a message text, its time stamp and an utterance id, with a check for
 * whether the message is more than a day old.
 */
package com.britetix.assist.tts;

import com.britetix.assist.ui.util.TimeUtil;

import java.util.concurrent.TimeUnit;

public class TimeStampedMessage {
    private final String text;
    private final long timeStamp;
    private final String utteranceId;

    public TimeStampedMessage(String text, long timeStamp, String utteranceId) {
        this.text = text;
        this.timeStamp = timeStamp;
        this.utteranceId = utteranceId;
    }

    public String text() {
        return text;
    }

    public long timeStamp() {
        return timeStamp;
    }

    public String utteranceId() {
        return utteranceId;
    }

    public boolean old() {
        // 24 hours is 86,400,000 ms; the age comparison itself is left to
        // TimeUtil.timestampOlderThan.
        long cutoffDuration = TimeUnit.HOURS.toMillis(24);
        return TimeUtil.timestampOlderThan(timeStamp, cutoffDuration);
    }
}
