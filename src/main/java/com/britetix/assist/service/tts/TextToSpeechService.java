/*
 * Runs a started service that speaks text through the platform TextToSpeech engine on the
 * voice-call audio stream and answers availability probes. Callers use the static probe, talk and
 * resume helpers, which send action intents that onStartCommand routes to probe(), speak() or
 * speakQueued(). Engine setup is asynchronous: until onInit runs, probes are deferred through
 * probePending and messages wait in speechQueue, and onInit then answers the deferred probe and,
 * on success, drains the queue. Messages that arrive while the audio mode is in-call are also
 * queued until a resume action drains them, and all this state is guarded by ttsLock.
 */
package com.britetix.assist.service.tts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;

import com.britetix.assist.diagnostics.Logg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This service converts text to speech (using the built-in phone TTS
 * functionality) and supports probing to determine availability.
 */
public class TextToSpeechService extends Service implements TextToSpeech.OnInitListener
{
    private static final String TAG = "TextToSpeechService";
    /**
     * Both option sets route speech to STREAM_VOICE_CALL under the "streamType" key: the Bundle
     * serves the API 21+ speak overload, the string map the older one.
     */
    private static final Bundle ttsOptions = new Bundle();
    private static final HashMap<String, String> ttsOptionsLegacy;
    static {
        ttsOptions.putInt("streamType", AudioManager.STREAM_VOICE_CALL);
        ttsOptionsLegacy = new HashMap<>();
        ttsOptionsLegacy.put("streamType", String.valueOf(AudioManager.STREAM_VOICE_CALL));
    }

    private TextToSpeech tts;
    private final Object ttsLock = new Object();
    /**
     * Holds unspoken messages in arrival order; it is only read or changed while holding ttsLock.
     */
    private List<String> speechQueue = new ArrayList<>();
    private boolean probePending = false;
    /**
     * Becomes true once onInit has run, whether or not the engine started; ttsReady alone records
     * success.
     */
    private boolean ttsInitiated = false;
    private boolean ttsReady = false;

    public static void probe(Context aApplicationContext)
    {
        Intent intent = TextToSpeechIntents.ProbeRequest.create(aApplicationContext);
        aApplicationContext.startService(intent);
    }

    public static void talk(Context aApplicationContext, String aMessage)
    {
        Intent intent = TextToSpeechIntents.Talk.create(aApplicationContext, aMessage);
        aApplicationContext.startService(intent);
    }

    public static void resume(Context aApplicationContext)
    {
        Intent intent = TextToSpeechIntents.Resume.create(aApplicationContext);
        aApplicationContext.startService(intent);
    }

	public TextToSpeechService()
	{
		Logg.d(TAG, "TTS service constructed");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
        // Creating the engine here means onInit arrives later, so start commands handled before
        // then must queue or defer.
        Logg.d(TAG, "TTS created");

        // Initialize the Text-To-Speech engine (TTS)
        tts = new TextToSpeech(this.getApplicationContext(), this);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
	    Logg.d(TAG, "TTS destroyed");

		// Don't forget to shutdown TTS!
		if (tts != null)
		{
			// Releases the engine; messages still in speechQueue are dropped with the service.
			tts.shutdown();
			tts = null;
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		Logg.d(TAG, "onBind: ignored");

		// Binding is not supported; the service is driven only by start intents.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
		// With START_NOT_STICKY the system does not restart a killed service with a null intent,
		// so onStartCommand only sees real start requests.
		int retval = START_NOT_STICKY;
        Logg.d(TAG, String.format("onStartCommand: %s (#%d)", intent.getAction(), startId));

		if(TextToSpeechIntents.ProbeRequest.isMatch(intent))
        {
            Logg.d(TAG, "Probe action");
            probe();
        }
		else if(TextToSpeechIntents.Talk.isMatch(intent))
		{
			String message = TextToSpeechIntents.Talk.message(intent);
			Logg.d(TAG, "Talk action: " + message);
			speak(message);
		}
        else if(TextToSpeechIntents.Resume.isMatch(intent))
        {
            Logg.d(TAG, "Resume action");
            speakQueued();
        }
		else
        {
            Logg.d(TAG, "Ignoring unknown action");
        }

		return retval;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onInit(int status)
    {
        Logg.d(TAG, String.format("TTS onInit: %d", status));

        // Holding the lock keeps this callback from interleaving with speak() or probe() run from
        // start commands.
        synchronized(ttsLock)
        {
            ttsInitiated = true;

            // The deferred probe is answered before success is checked, so a probe response means
            // initialisation finished, not that speech works.
            if(probePending)
            {
                probe();
            }

            if (status == TextToSpeech.SUCCESS)
            {
                Logg.d(TAG, "TTS init succeeded");
                ttsReady = true;
                speakQueued();
            } else
            {
                Logg.e(TAG, "TTS init failed");
                ttsReady = false;
            }
        }
	}

    private void probe()
    {
        synchronized(ttsLock)
        {
            if(!ttsInitiated)
            {
                // Recorded so that onInit answers the probe once the engine has reported back.
                probePending = true;
            }
            else
            {
                // Accept the probe and return acknowledgment
                Intent intent = TextToSpeechIntents.ProbeResponse.create(this);
                // Sent through LocalBroadcastManager, so only receivers in this process registered
                // with ProbeResponse.createFilter() get the acknowledgment.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                probePending = false;
            }
        }
    }

	/**
	 * Request that a message is spoken using text-to-speech.
	 *
	 * @param aMessage The message to speak.
	 */
	private void speak(String aMessage)
	{
		synchronized(ttsLock)
        {
            boolean callStateCheckFailed = isCallActive(this.getApplicationContext());

            // Before init, or while a call is active, the message is queued rather than spoken; a
            // later resume or onInit retries it.
            if(!ttsInitiated || callStateCheckFailed)
            {
                speechQueue.add(aMessage);
            }
            else if(ttsReady)
            {
                int rc;
                // Platforms before Lollipop only have the speak overload that takes a string map
                // of parameters.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    rc = tts.speak(aMessage, TextToSpeech.QUEUE_ADD, ttsOptionsLegacy);
                }
                else
                {
                    rc = tts.speak(aMessage, TextToSpeech.QUEUE_ADD, ttsOptions, null);
                }
                Logg.d(TAG, String.format("TTS.Speak RC: %d", rc));
            }
            else
            {
                // After a failed init the message is dropped, not queued.
                Logg.d(TAG, "TTS not ready; speak ignored");
            }
        }
	}

    private void speakQueued()
    {
        synchronized(ttsLock)
        {
            // speak() takes ttsLock again inside this block; Java monitors are reentrant, so the
            // nested lock does not deadlock.
            speakAllQueued();
        }
    }

    private void speakAllQueued()
    {
        // Work on a snapshot; messages that still cannot be spoken are queued again by speak()
        List<String> pending = new ArrayList<>(speechQueue);
        // Clearing before the loop lets speak() re-queue cleanly: with [A, B] queued during a
        // call, the snapshot is [A, B], the queue empties, and each call adds its message back,
        // leaving [A, B] again in order.
        speechQueue.clear();
        for(String message : pending)
        {
            // FIFO behavior
            speak(message);
        }
    }

    /**
     * Only MODE_IN_CALL counts as a call here; other audio modes let speech through.
     */
    private boolean isCallActive(Context context)
    {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        return manager.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * Chooses the locale source by API level: the default voice from Lollipop, the engine's
     * default language from API 18, otherwise the device's default locale.
     */
    @SuppressWarnings("deprecation")
    private Locale defaultVoiceLocale()
    {
        //noinspection SimplifiableIfStatement
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return tts.getDefaultVoice().getLocale();
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            return tts.getDefaultLanguage();
        }
        else
        {
            return Locale.getDefault();
        }
    }
}
