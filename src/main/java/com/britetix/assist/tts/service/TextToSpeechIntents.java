/*
 * Builds and recognises the intents that drive the text-to-speech service. Each nested class owns
 * one action string, namespaced through createServiceAction. It offers create to build an explicit
 * service intent with that action, and isMatch to test an incoming intent against it, returning
 * false for null. Talk also carries a message and a timestamp as extras and reads them back with
 * defaults. ConfigResponse also provides an IntentFilter for its action.
 */
package com.britetix.assist.tts.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class TextToSpeechIntents {
    /**
     * An explicit intent naming TextToSpeechService as its component, so it is delivered to that
     * class and not resolved through intent filters.
     */
    private static Intent createServiceIntent(Context context, String action) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(action);

        return intent;
    }

    /**
     * Prefixes the action with this class's full name. For example, "TALK" becomes
     * "com.britetix.assist.tts.service.TextToSpeechIntents.TALK", so it cannot clash with actions
     * defined elsewhere.
     */
    private static String createServiceAction(String action) {
        return String.format("%s.%s", TextToSpeechIntents.class.getName(), action);
    }

    public static final class Talk {
        private static final String ACTION = createServiceAction("TALK");
        public static final String PARAM_MESSAGE = "PARAM_MESSAGE";
        public static final String PARAM_TIMESTAMP = "PARAM_TIMESTAMP";

        /**
         * A null message is still stored under its key, so message() later returns null rather
         * than the empty string.
         */
        public static Intent create(Context context, String message, long timeStamp) {
            Intent intent = createServiceIntent(context, ACTION);
            intent.putExtra(PARAM_MESSAGE, message);
            intent.putExtra(PARAM_TIMESTAMP, timeStamp);

            return intent;
        }

        /**
         * Only the action string is compared; extras and component are not checked.
         */
        public static boolean isMatch(Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                return ACTION.equals(action);
            }

            return false;
        }

        /**
         * Falls back to the empty string only when the extra is absent. The intent itself must not
         * be null here.
         */
        public static String message(Intent intent) {
            return intent.hasExtra(PARAM_MESSAGE) ? intent.getStringExtra(PARAM_MESSAGE) : "";
        }

        public static long timeStamp(Intent intent) {
            // Returns 0 when the intent has no timestamp extra, for example one built without
            // Talk.create.
            return intent.getLongExtra(PARAM_TIMESTAMP, 0);
        }
    }

    /**
     * This action and the Halt, Resume and ConfigRequest actions carry no extras, so the action
     * string alone identifies the request.
     */
    public static final class ClearQueue {
        private static final String ACTION = createServiceAction("CLEARQUEUE");

        public static Intent create(Context context) {
            return createServiceIntent(context, ACTION);
        }

        public static boolean isMatch(Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                return ACTION.equals(action);
            }

            return false;
        }
    }

    public static final class Halt {
        private static final String ACTION = createServiceAction("HALT");

        public static Intent create(Context context) {
            return createServiceIntent(context, ACTION);
        }

        public static boolean isMatch(Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                return ACTION.equals(action);
            }

            return false;
        }
    }

    public static final class Resume {
        private static final String ACTION = createServiceAction("RESUME");

        public static Intent create(Context context) {
            return createServiceIntent(context, ACTION);
        }

        public static boolean isMatch(Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                return ACTION.equals(action);
            }

            return false;
        }
    }

    public static final class ConfigRequest {
        private static final String ACTION = createServiceAction("CONFIG.REQ");

        public static Intent create(Context context) {
            return createServiceIntent(context, ACTION);
        }

        public static boolean isMatch(Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                return ACTION.equals(action);
            }

            return false;
        }
    }

    public static final class ConfigResponse {
        private static final String ACTION = createServiceAction("CONFIG.RSP");

        public static Intent create(Context context) {
            return createServiceIntent(context, ACTION);
        }

        public static boolean isMatch(Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                return ACTION.equals(action);
            }

            return false;
        }

        /**
         * The filter matches only this action, and can be used when registering a receiver for
         * config responses.
         */
        public static IntentFilter createFilter() {
            return new IntentFilter(ACTION);
        }
    }
}
