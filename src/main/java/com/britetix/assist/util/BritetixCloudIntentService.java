/*
 * Background upload of a product-registration JSON payload, with its outcome reported back through
 * a local broadcast. startProductRegistrationUpload packs the transaction ID, endpoint URL and
 * payload into an Intent and starts the service. IntentService then hands each Intent to
 * onHandleIntent on its worker thread, one at a time. onHandleIntent runs doUpload for the upload
 * action and then always broadcasts ACTION_CLOUD_RESPONSE with the original action, the
 * transaction ID, a result code and a response string, so listeners can match responses to
 * requests by transaction ID.
 */
package com.britetix.assist.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.app.OnlineEndpoints;
import com.britetix.assist.diagnostics.Logg;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

public class BritetixCloudIntentService extends IntentService
{

    public static final String EXTRA_ACTION = "BritetixCloud.ACTION";

    public static final String ACTION_UPLOAD_REGISTRATION = "BritetixCloud.UPLOAD_REG";
    public static final String ACTION_CLOUD_RESPONSE = "BritetixCloud.RESPONSE";

    public static final String TAG = "BritetixCloudIntentService";

    public static final String EXTRA_TRANSACTION_ID = "BritetixCloud.TRANSACTION";
    public static final String EXTRA_URL = "BritetixCloud.URL";
    public static final String EXTRA_JSON_PAYLOAD_STRING = "BritetixCloud.JSON_STRING";
    public static final String EXTRA_RESULTCODE = "BritetixCloud.RESULTCODE";
    /**
     * Shares its string with ACTION_CLOUD_RESPONSE, but one is an extra key and the other an
     * action, so they do not collide.
     */
    public static final String EXTRA_RESPONSE = "BritetixCloud.RESPONSE";

    /**
     * Local negative codes; any other value in EXTRA_RESULTCODE is the status returned by
     * getResponseCode.
     */
    public static final int RC_INTERNAL_ERROR = -1;
    public static final int RC_NO_NETWORK = -2;
    public static final int RC_UNKNOWN_ACTION = -3;

    public BritetixCloudIntentService()
    {
        super("BritetixCloudIntentService");
    }

    /**
     * Starts this service to upload a product registration to the registration endpoint.
     * If the service is already performing a task this action will be queued.
     *
     * @param context Context of application
     * @param transactionId transaction ID used to identify the product registration session
     * @param jsonString json string to be uploaded
     */
    public static void startProductRegistrationUpload(final Context context, final String transactionId, final String jsonString)
    {
        final Intent intent = new Intent(context, BritetixCloudIntentService.class);
        intent.setAction(ACTION_UPLOAD_REGISTRATION);
        intent.putExtra(EXTRA_TRANSACTION_ID, transactionId);
        // The endpoint is resolved here, when the request is queued, not later when it is handled.
        intent.putExtra(EXTRA_URL, OnlineEndpoints.App.productRegistrationUrl());
        intent.putExtra(EXTRA_JSON_PAYLOAD_STRING, jsonString);
        // Returns at once; the upload happens later on the service's worker thread.
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Handle intent
        Pair<Integer, String> result = new Pair<>(RC_UNKNOWN_ACTION, "");

        switch(intent.getAction())
        {
        case ACTION_UPLOAD_REGISTRATION:
        {
            String url = intent.getStringExtra(EXTRA_URL);
            String payload = intent.getStringExtra(EXTRA_JSON_PAYLOAD_STRING);

            result = doUpload(url, payload);

            break;
        }
        }

        // Send result broadcast
        final Intent responseIntent = new Intent();
        responseIntent.setAction(ACTION_CLOUD_RESPONSE);
        responseIntent.putExtra(EXTRA_ACTION, intent.getAction());
        // The transaction ID is copied back unchanged so the receiver can tell which request this
        // answers.
        responseIntent.putExtra(EXTRA_TRANSACTION_ID, intent.getStringExtra(EXTRA_TRANSACTION_ID));
        responseIntent.putExtra(EXTRA_RESULTCODE, (Serializable) result.first);
        // The response string is always empty, because doUpload never reads a body; listeners get
        // only the code.
        responseIntent.putExtra(EXTRA_RESPONSE, result.second);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(responseIntent);
    }

    private Pair<Integer, String> doUpload(String url, String data)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)AssistApp.instance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // With no network, RC_NO_NETWORK is returned without opening a connection; a network that
        // is still connecting counts as available.
        boolean networkAvailable = netInfo != null && netInfo.isConnectedOrConnecting();

        int responseCode = RC_NO_NETWORK;
        if (networkAvailable)
        {
            HttpURLConnection urlConnection = null;
            // From here on, any IOException, a malformed URL included, leaves RC_INTERNAL_ERROR in
            // place; only a completed request replaces it with the HTTP status.
            responseCode = RC_INTERNAL_ERROR;

            try
            {
                Logg.d(TAG, "Endpoint: " + OnlineEndpoints.App.productRegistrationUrl());
                Logg.d(TAG, "Sending form: " + data);

                final URL formPostUrl = new URL(url);
                urlConnection = (HttpURLConnection) formPostUrl.openConnection();
                // Only the connect timeout is set; setDoOutput(true) makes HttpURLConnection send
                // a POST.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                final OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                // The JSON string is encoded with the platform default charset.
                out.write(data.getBytes());
                out.flush();

                // Reading the response code completes the request and waits for the server's
                // status line.
                responseCode = urlConnection.getResponseCode();
                Logg.d(TAG, "response code: " + responseCode);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Runs on success and on failure alike, releasing the connection either way.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }

        Logg.v("JCIS", "upload: " + responseCode);
        return new Pair<>(responseCode, "");
    }
}
