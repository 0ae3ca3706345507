/*
 * Enables message readout only when a text-to-speech engine is installed and a default engine is
 * set. A TextToSpeech instance is created at construction and held until close(). After close both
 * engine checks fail, so a ContextDependent toggle then reads as disabled.
 */
package com.britetix.assist.features;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.britetix.assist.util.Maybe;

import java.io.Closeable;
import java.io.IOException;

public class MessageReadoutFeature extends StaticContextFeature<Context> implements Closeable {

    private Maybe<TextToSpeech> tts;

    public MessageReadoutFeature(Context context) {
        super(FeatureToggles.FEATURE_MessageReadout, context);
        // The context must be non-null here because getApplicationContext is called on it. The
        // null listener means initialization completion is not observed.
        tts = new Maybe<TextToSpeech>(new TextToSpeech(context.getApplicationContext(), null));
    }

    @Override
    public void close() throws IOException {
        if(tts.hasValue()) {
            TextToSpeech tmp = tts.value();
            // The field is cleared before shutdown, so a second close() does nothing and later
            // checks see no engine.
            tts = new Maybe<>();
            tmp.shutdown();
        }
    }

    private boolean doesPhoneHaveTts() {
        // An empty engine list means no TTS engine is installed.
        return tts.hasValue() && (!tts.value().getEngines().isEmpty());
    }

    private boolean isTtsEnabled() {
        // An empty or null default engine name fails this check.
        return tts.hasValue() && (!TextUtils.isEmpty(tts.value().getDefaultEngine()));
    }

    @Override
    protected boolean checkStaticContextSatisfied(Context context) {
        // A context is required, and the phone must have a TTS engine with a default set.
        return context != null && doesPhoneHaveTts() && isTtsEnabled();
    }
}
