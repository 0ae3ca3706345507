/*
 * Collects a user's name, email, country and marketing choice for a headset named by the starting
 * intent, and uploads them as a JSON registration through a background cloud service. Every text
 * edit re-runs validation, which enables the send button only when both names are filled, the
 * email is well formed and no request is in flight. sendForm marks a request as in progress and
 * starts the upload. The service's reply comes back as a local broadcast, which the activity
 * listens for from onCreate until onDestroy. A 2xx reply marks the stored product as registered
 * and closes the screen; every received reply clears the in-progress state.
 */
package com.britetix.assist.ui.device.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.registration.PreferenceProductRepository;
import com.britetix.assist.registration.Product;
import com.britetix.assist.registration.ProductRegistrationNotification;
import com.britetix.assist.registration.RegisteredProductRepository;
import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.util.BritetixCloudIntentService;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.Text;
import com.britetix.assist.util.TextValidator;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.firmware.FirmwareModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductRegistrationActivity extends ActivityBase {

    public static final String TAG = "ProductRegistration";
    private static final String APP_KEY = "Britetix Assist";
    private static final String INTENT_KEY_ADDRESS = "intent_key_address";
    private static final String INTENT_KEY_PID = "intent_key_pid";
    private static final String OS_NAME = "Android";

    /**
     * Blocks a second upload while one is pending. formValid also reads it, so the send button
     * stays disabled meanwhile.
     */
    private boolean mRegistrationInProgress = false;
    /**
     * Headset address from the intent. It is the source of the notification id and the serial
     * number, and the key for the stored product.
     */
    private String mCurrentAddress;
    /**
     * Built together with the activity instance, so the country list is ready before initUi
     * attaches it to the spinner.
     */
    private CountryAdapter mCountryAdapter = new CountryAdapter();

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etMail;
    private Button sendButton;
    private Spinner spCountry;
    private CheckBox cbContact;
    private ProgressBar progressBar;

    /**
     * Device model resolved from the pid; it supplies the image, the product name and the numeric
     * pid in the request.
     */
    private BritetixDevices device;

    public static void start(final Context context, final String headsetAddress, final String pid) {
        context.startActivity(getStartIntent(context, headsetAddress, pid));
    }

    /**
     * Both extras are needed: onCreate resolves the device from the pid and uses the address for
     * the notification and the serial number.
     */
    public static Intent getStartIntent(final Context context, final String headsetAddress, final String pid) {
        Intent intent = new Intent(context, ProductRegistrationActivity.class);
        intent.putExtra(INTENT_KEY_ADDRESS, headsetAddress);
        intent.putExtra(INTENT_KEY_PID, pid);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_registration);

        // The pid arrives as a string and is resolved here. initUi reads the device image, so this
        // must run before initUi.
        device = BritetixDevices.tryObtainFromNumericId(getIntent().getStringExtra(INTENT_KEY_PID));
        mCurrentAddress = getIntent().getStringExtra(INTENT_KEY_ADDRESS);

        initUi();

        // The response receiver is attached between onCreate and onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mLocalBroadcastReceiver, new IntentFilter("BritetixCloud.RESPONSE"));

        // Dismisses the notification whose id is the hash code of the address.
        ProductRegistrationNotification.dismissNotification(this, mCurrentAddress.hashCode());
    }

    private void initUi() {
        setActionBarTitle(getString(R.string.reg_product_registration_title));

        spCountry = findTypedViewById(R.id.country);
        spCountry.setAdapter(mCountryAdapter);
        // Preselects the country of the current default locale. indexOf gives -1 when that country
        // is not in the list.
        spCountry.setSelection(mCountryAdapter.currentlLocaleIndex);

        etFirstName = findTypedViewById(R.id.first_name_edit_text);
        // Each watcher ignores the text it receives and re-checks the whole form, because the
        // button state depends on all three fields together.
        etFirstName.addTextChangedListener(new TextValidator(etFirstName) {
            @Override
            public void validate(String text) {
                validateForm();
            }
        });
        etLastName = findTypedViewById(R.id.last_name_edit_text);
        etLastName.addTextChangedListener(new TextValidator(etLastName) {
            @Override
            public void validate(String text) {
                validateForm();
            }
        });
        etMail = findTypedViewById(R.id.email_edit_text);
        etMail.addTextChangedListener(new TextValidator(etMail) {
            @Override
            public void validate(String text) {
                validateForm();
            }
        });

        sendButton = findTypedViewById(R.id.send_button);
        cbContact = findTypedViewById(R.id.marketing_checkbox);
        progressBar = findTypedViewById(R.id.prod_reg_progressbar);
        final ImageView deviceImg = (ImageView) findViewById(R.id.prod_reg_device_image);

        deviceImg.setImageResource(device.resDeviceImage());

        // Runs once after setup, so an empty form starts with the button disabled.
        validateForm();

    }

    private void validateForm() {
        if (formValid()) {
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
    }

    private boolean formValid() {
        final String mail = etMail.getText().toString();
        final boolean firstNameBlank = Text.isBlankOrNull(etFirstName.getText().toString());
        // lastNameBlank holds the negated check: it is true when the last name contains text, so a
        // valid form needs both names filled.
        final boolean lastNameBlank = !Text.isBlankOrNull(etLastName.getText().toString());
        final boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(mail).matches();
        return (!firstNameBlank
                && lastNameBlank
                && validEmail
                && !mRegistrationInProgress);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mLocalBroadcastReceiver);
    }

    public void sendForm(View view) {
        // The flag check stops a repeated tap from sending a second request.
        if (!mRegistrationInProgress) {
            // Setting the flag before validateForm disables the button at once and shows the
            // progress bar.
            setRegistrationInProgress(true);
            validateForm();
            try {
                // Removing the colons turns an address such as AA:BB:CC into AABBCC, which is used
                // both as the upload key and inside the JSON.
                String serialNumber = mCurrentAddress.replace(":", "");
                BritetixCloudIntentService.startProductRegistrationUpload(this, serialNumber, createJson(serialNumber));
            } catch (JSONException e) {
                Logg.e(TAG, "Failed building JSON object for registration", e);
                Toast.makeText(ProductRegistrationActivity.this, R.string.reg_request_failed_alert_a, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the request body as a string. When no firmware version is known, both productName
     * and firmwareVersion use an empty version, so productName ends in " v".
     */
    private String createJson(String serialNumber) throws JSONException {
        JSONObject jsonRequest = new JSONObject();

        final Maybe<String> firmwareVersion = FirmwareModule.instance().firmwareVersion();
        final String version;
        if (firmwareVersion.hasValue()) {
            version = firmwareVersion.value();
        } else {
            version = "";
        }

        jsonRequest.put("firstName", etFirstName.getText().toString());
        jsonRequest.put("lastName", etLastName.getText().toString());
        jsonRequest.put("email", etMail.getText().toString());
        // The spinner position is turned into a name, and the adapter's map turns that name into a
        // country code.
        jsonRequest.put("country", mCountryAdapter.getCountryCode(spCountry.getSelectedItemPosition()));
        // Locale.toString gives forms such as en_US.
        jsonRequest.put("locale", Locale.getDefault().toString());
        jsonRequest.put("marketingConsent", cbContact.isChecked());
        jsonRequest.put("appKey", APP_KEY);
        jsonRequest.put("appVersion", "2.13.0");
        jsonRequest.put("osName", OS_NAME);
        jsonRequest.put("osVersion", Build.VERSION.RELEASE);
        jsonRequest.put("productName", device.getDeviceName() + " v" + version);
        jsonRequest.put("serialNumber", serialNumber);
        jsonRequest.put("pid", device.numericId());
        jsonRequest.put("firmwareVersion", version);
        return jsonRequest.toString();
    }

    /**
     * Keeps the flag and the progress bar visibility in step. Callers follow with validateForm to
     * refresh the button.
     */
    private void setRegistrationInProgress(boolean registrationInProgress) {
        mRegistrationInProgress = registrationInProgress;
        progressBar.setVisibility(mRegistrationInProgress ? View.VISIBLE : View.GONE);
    }

    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("BritetixCloud.RESPONSE".equals(action)) {
                int resultCode = intent.getIntExtra("BritetixCloud.RESULTCODE", -1);
                intent.getStringExtra("BritetixCloud.TRANSACTION");

                // Integer division groups codes by hundreds. 200 and 201 give 2 and count as
                // success. 404 gives 4, and the -1 fallback for a missing code gives 0; both count
                // as failures.
                if ((resultCode / 100) == 2) {
                    Toast.makeText(context, R.string.reg_product_registered, Toast.LENGTH_SHORT).show();
                    // Records the registration in storage before the activity finishes.
                    registerAndSaveProduct();
                    finish();
                } else {
                    Toast.makeText(context, R.string.reg_request_failed_alert_a, Toast.LENGTH_SHORT).show();
                }
            }
            // Runs for every received broadcast, success included, so the flag and progress bar
            // are reset each time.
            setRegistrationInProgress(false);
            validateForm();
        }

        // Loads the stored product for the current address, marks it registered and writes it back
        // under the same address.
        private void registerAndSaveProduct() {
            RegisteredProductRepository repo = new PreferenceProductRepository();
            Product p = repo.getProduct(mCurrentAddress);
            p.register();
            repo.saveProduct(mCurrentAddress, p);
        }
    };

    /**
     * Lists one entry per distinct country display name, each written in its own locale's language
     * and sorted case-insensitively.
     */
    private class CountryAdapter extends BaseAdapter {
        /**
         * Maps each display name to the code from Locale.getCountry, which is what the request
         * sends.
         */
        final Map<String, String> countryCodes = new HashMap<>();
        final List<String> countries = new ArrayList<>();
        final int currentlLocaleIndex;

        CountryAdapter() {
            final Locale currentLocale = Locale.getDefault();
            final String localeCountry = currentLocale.getDisplayCountry(currentLocale);

            for (Locale locale : Locale.getAvailableLocales()) {
                final String countryCode = locale.getCountry();
                final String country = locale.getDisplayCountry(locale);

                // Locales without a country give an empty display name and are skipped. For
                // repeated names, only the first locale's code is kept.
                if (country != null && !country.isEmpty() && !countries.contains(country)) {
                    countryCodes.put(country, countryCode);
                    countries.add(country);
                }
            }
            Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
            // -1 when the current locale's country name is not listed.
            currentlLocaleIndex = countries.indexOf(localeCountry);
        }

        String getCountryCode(int position) {
            final String country = getCountryName(position);
            return countryCodes.get(country);
        }

        String getCountryName(int position) {
            // Out-of-range positions yield "?". One example is -1, which the spinner reports when
            // nothing is selected.
            return (position >= 0 && position < countries.size()) ? countries.get(position) : "?";
        }

        @Override
        public int getCount() {
            return countries.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the country name.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view when the spinner supplies one, and inflates a new row
            // only otherwise.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.layout_language_list_item, parent, false);
            final TextView viewText = (TextView) convertView.findViewById(android.R.id.text1);
            viewText.setText(getCountryName(position));
            return convertView;
        }
    }
}
