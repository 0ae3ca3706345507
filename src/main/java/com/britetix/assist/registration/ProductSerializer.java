/*
 * Converts a Product to and from a JSON string for storage in preferences. The output carries a
 * version, the times shown, the registered flag and, only when set, the last prompt time as epoch
 * millis, for example {"version":1,"timesShown":2,"registered":false}. Both directions return null
 * on a JSONException.
 */
package com.britetix.assist.registration;

import com.britetix.assist.diagnostics.Logg;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductSerializer {

    private static final String TAG = "ProductSerializer";
    private static final int version = 1;

    private static final String VERSION = "version";
    private static final String LAST_PROMPT = "lastPrompt";
    private static final String TIMES_SHOWN = "timesShown";
    private static final String REGISTERED = "registered";

    public static String toJson(Product device) {
        try {

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(VERSION, version);
            jsonObject.put(TIMES_SHOWN, device.timesShown());
            jsonObject.put(REGISTERED, device.isRegistered());

            if (device.lastPrompt() != null) {
                jsonObject.put(LAST_PROMPT, device.lastPrompt().getTimeInMillis());
            }

            return jsonObject.toString();
        } catch (JSONException e) {
            Logg.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    public static Product fromJson(String serializedProduct) {
        try {
            JSONObject deviceJson = new JSONObject(serializedProduct);

            // The timesShown and registered fields are required. If either is missing, an
            // exception is thrown and this method returns null, which the preference repository
            // turns into a fresh Product.
            final int timesShown = deviceJson.getInt(TIMES_SHOWN);
            final boolean registered = deviceJson.getBoolean(REGISTERED);

            Calendar lastPrompt = null;
            if (deviceJson.has(LAST_PROMPT)) {
                // Restored in the default time zone. Only the instant matters to the snooze check.
                lastPrompt = getCalendarFromMillis(deviceJson.getLong(LAST_PROMPT));
            }

            // TODO: Implement Product versioning if this behavior changes
            return new Product(lastPrompt, timesShown, registered);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Calendar getCalendarFromMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    public static int getVersion() {
        return version;
    }
}
