package com.britetix.assist.service.tts;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * This utility class serves to facilitate access to the Text To Speech
 * service from different contexts.
 */
public final class TextToSpeechIntents
{
	/**
	 * Construct an Intent for the specified Text To Speech service
	 * action using the specified Context.
	 *
	 * @param aContext The context of the action.
	 * @param aAction The service action.
	 *
	 * @return An Intent.
	 */
	private static Intent createServiceIntent(Context aContext, String aAction)
	{
	    // The intent names TextToSpeechService explicitly, so startService reaches it by class and
	    // the action only picks the operation.
	    Intent retval = new Intent(aContext, TextToSpeechService.class);
        retval.setAction(aAction);
        return retval;
	}

	/**
	 * Create an service action for the specified action tag. The action
	 * is composed of the Text To Speech utility class name and the
	 * specified tag as follows: $class_name.$tag
	 *
	 * @param aTag The service action tag.
	 *
	 * @return The service action.
	 */
	private static String createServiceAction(String aTag)
	{
	    // The class name keeps the actions unique to this app. For example, "RESUME" gives
	    // "com.britetix.assist.service.tts.TextToSpeechIntents.RESUME".
	    return String.format("%s.%s", TextToSpeechIntents.class.getName(), aTag);
	}


    /**
     * This utility class supports access to the Text To Speech resume
     * service action.
     */
    public static final class Resume
    {
        private static final String ACTION = createServiceAction("RESUME");

        public static boolean isMatch(Intent aIntent)
        {
            boolean retval = false;

            // A null intent counts as no match rather than throwing.
            if(null != aIntent)
            {
                retval = ACTION.equals(aIntent.getAction());
            }

            return retval;
        }

        public static Intent create(Context aContext)
        {
            return createServiceIntent(aContext, ACTION);
        }
    }


    /**
     * This utility class supports access to the Text To Speech service
     * action.
     */
	public static final class Talk
	{
	    private static final String ACTION = createServiceAction("TALK");
	    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";

		public static boolean isMatch(Intent aIntent)
		{
		    boolean retval = false;

		    if(null != aIntent)
		    {
		        retval = ACTION.equals(aIntent.getAction());
		    }

		    return retval;
		}

		public static Intent create(Context aContext, String aMessage)
		{
			Intent retval = createServiceIntent(aContext, ACTION);
			retval.putExtra(PARAM_MESSAGE, aMessage);

			return retval;
		}


		public static String message(Intent aIntent)
		{
			// Unlike isMatch, this needs a non-null intent.
			String message = ""; // by default assume no message

			// An extra stored as null, as create does for a null message, still passes hasExtra,
			// so null can be returned here.
			if (aIntent.hasExtra(PARAM_MESSAGE) == true)
			{
				message = aIntent.getStringExtra(PARAM_MESSAGE);
			}
			return message;
		}
	}

    /**
     * This utility class supports access to the Text To Speech service
     * probe response service action.
     */
    public static final class ProbeResponse
    {
        /**
         * The tag's own dot is kept, giving "...TextToSpeechIntents.PROBE.RSP". The service sends
         * this as a local broadcast, not as a service start.
         */
        private static final String ACTION = createServiceAction("PROBE.RSP");

        public static Intent create(Context aContext)
        {
            return createServiceIntent(aContext, ACTION);
        }

        public static boolean isMatch(Intent aIntent)
        {
            boolean retval = false;

            if(null != aIntent)
            {
                retval = ACTION.equals(aIntent.getAction());
            }

            return retval;
        }

        /**
         * Listeners register this filter with LocalBroadcastManager to receive the acknowledgment
         * that probe() broadcasts. It matches on the action alone.
         */
        public static IntentFilter createFilter()
        {
            return new IntentFilter(ACTION);
        }
    }

    /**
     * This utility class supports access to the Text To Speech service
     * probe request service action.
     */
    public static final class ProbeRequest
    {
        private static final String ACTION = createServiceAction("PROBE.REQ");

        public static boolean isMatch(Intent aIntent)
        {
            boolean retval = false;

            if(null != aIntent)
            {
                retval = ACTION.equals(aIntent.getAction());
            }

            return retval;
        }

        public static Intent create(Context aContext)
        {
            return createServiceIntent(aContext, ACTION);
        }
    }
}
