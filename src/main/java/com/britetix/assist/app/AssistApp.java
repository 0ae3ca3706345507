/*
 * Application subclass that sets up process-wide services once at start-up and exposes them
 * through the static instance() accessor. onCreate stores the instance first, then builds loggers,
 * the toaster, the device database repository, the battery estimation repository, the HTTP
 * response cache and the TTS locale lists. It then registers receivers and opens the map-pin and
 * sent-SMS data stores. Other code reaches these objects only through the getters. The loggers and
 * toaster start as no-op objects, so they are non-null even when their set-up is skipped.
 */
package com.britetix.assist.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.britetix.assist.battery.estimation.BatteryEstimationRepository;
import com.britetix.assist.battery.estimation.CachedBatteryEstimationRepositoryImpl;
import com.britetix.assist.battery.estimation.PrefsBatteryEstimationRepositoryImpl;
import com.britetix.assist.db.device.DeviceDbHelper;
import com.britetix.assist.db.device.DeviceDbRepository;
import com.britetix.assist.db.device.SQLiteDeviceDbRepository;
import com.britetix.assist.diagnostics.AndroidLogger;
import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.diagnostics.CompositeLogger;
import com.britetix.assist.diagnostics.FileLogger;
import com.britetix.assist.diagnostics.InstrumentationReceiver;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.diagnostics.Logger;
import com.britetix.assist.diagnostics.NoOpLogger;
import com.britetix.assist.features.LoggingFeature;
import com.britetix.assist.tts.LocalizedTtsStrings;
import com.britetix.assist.ui.diagnostics.DiagnosticsPreferences;
import com.britetix.assist.ui.util.NoOpToaster;
import com.britetix.assist.ui.util.ToastHandler;
import com.britetix.assist.ui.util.Toaster;
import com.britetix.assist.update.china.ChinaUpdater;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.data.Maps5to6DataMigration;
import com.lanvobex.lib.data.DataStore;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AssistApp extends Application
{
    private static final LoggingFeature featureLogging = new LoggingFeature();

    // ------------------------------ FIELDS ------------------------------

    private static AssistApp instance;
    private static final String TAG = "AssistApp";

    /**
     * No-op defaults keep these getters non-null. initLogger replaces the two loggers only when
     * the logging feature is enabled, while initToaster always replaces the toaster.
     */
    private Toaster toaster = new NoOpToaster();
    private Logger assistLog = new NoOpLogger();
    private Logger serviceLog = new NoOpLogger();
    /**
     * Both stay null until onCreate runs initDbRepositories and initBatteryEstimationRepository.
     */
    private DeviceDbRepository dbDeviceRepository;
    private BatteryEstimationRepository batteryEstimationRepository;

    private static final String APP_LOG_FILENAME = "BritetixAssist.log";
    private static final String SERVICE_LOG_FILENAME = "BritetixService.log";


    // -------------------------- PUBLIC STATIC METHODS --------------------------

    public static AssistApp instance()
    {
        // Application instance should always be available once onCreate() has run.
        if(instance == null) {
            // Fails fast when called before onCreate has assigned the field, instead of handing
            // out null.
            throw new IllegalStateException("Application instance has not yet been initialized!");
        }
        return instance;
    }


    // -------------------------- OVERRIDE METHODS --------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Assigned before any init step, so code called from those steps can already use
        // instance().
        instance = this;

        // Logging is configured first so that Logg calls in later steps, such as the cache failure
        // message in initHttpResponseCache, go to the configured sinks.
        initLogger();
        initToaster();
        initDbRepositories();
        initBatteryEstimationRepository();
        initHttpResponseCache();
        initTtsLanguages();

        // If app is not a dev build remove any garbage from persistent storage..
        if (!AppInfo.isDevBuild()) {
            DiagnosticsPreferences.clear(this);

        } else {
            InstrumentationReceiver.createAndRegister(this);
        }

        // Registered on the application itself rather than on an activity, so channel names are
        // rebuilt on every system locale change while the process runs.
        LocaleChangedBroadcastReceiver.createAndRegister(this);

        AppLog.init(AppInfo.isDevBuild());
        AppLog.msg("Started");

        // Map pins data-store; migrates older databases on start-up

        final String[] columns =
        {
                "db_map_pins_field_type",
                "db_map_pins_field_dev_name",
                "db_map_pins_field_phase_alpha",
                "db_map_pins_field_phase_gamma",
                "db_map_pins_field_accuracy",
                "db_map_pins_field_comment",
                "db_map_pins_field_time",
                "db_map_pins_field_fix_time",
                "db_map_pins_field_image",
                "db_map_pins_field_city",
                "db_map_pins_field_address"
        };

        // Index-aligned with columns: entry i is the SQL type of column i. Accuracy at index 4 is
        // REAL, and time, fix time and image at indexes 6 to 8 are INTEGER. Both arrays must keep
        // the same length and order.
        final String[] columnsType =
        {
                "TEXT",
                "TEXT",
                "TEXT",
                "TEXT",
                "REAL",
                "TEXT",
                "INTEGER",
                "INTEGER",
                "INTEGER",
                "TEXT",
                "TEXT"
        };
        // Passes schema version 6 together with a Maps5to6DataMigration instance, whereas the SMS
        // store below passes null.
        DataStore.initDB(this, "db_map_pins", 6, columns, columnsType, new Maps5to6DataMigration());

        final String[] smsColumns =
                {
                        "db_sms_sent_user_number",
                        "db_sms_sent_number",
                        "db_sms_sent_timestamp",
                };
        // Three types for the three SMS columns, in the same order; the timestamp is declared as
        // LONG.
        final String[] smsColumnType =
                {
                        "TEXT",
                        "TEXT",
                        "LONG"
                };
        // Opened at version 5 with no migration object.
        DataStore.initDB(this, "db_sms_sent", 5, smsColumns, smsColumnType, null);

        // AppVariant.isChinese is true whenever Google Play Store or Google Play Services is
        // missing. Only then are periodic China update checks started.
        if (AppVariant.isChinese()) {
            ChinaUpdater.startPeriodicalChecks(this);
        }
    }

    private void initTtsLanguages()
    {
        // The TTS string locale is refreshed from saved preferences first. The legacy locale list
        // is then built, at most once per install, in the background.
        LocalizedTtsStrings.refreshLocaleFromPreferences(getResources());
        initTtsLanguagesLegacy();
    }

    private void initTtsLanguagesLegacy() {
        // Completion flag set at the end of the background task; once it is true, later launches
        // skip the work entirely. If the task stops before that last commit, it runs again on the
        // next start.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(R.string.tts_flag_legacy_locales_is_populated), false)) {
            return;
        }

        // AsyncTask keeps the locale scan and the synchronous commit() writes off the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params)
            {
                Logg.d(TAG, "Initiating TextToSpeech languages for legacy purposes...");

                ////////////////////////////////////////////////////////////////////
                ////////////////////////////////////////////////////////////////////
                // Save language list from an XML string array to Shared Preferences
                final Set<String> resourceLocaleList = new HashSet<String>();
                String[] resourceLocaleArray = getResources().getStringArray(R.array.locale_languages);
                for (String c : resourceLocaleArray) {
                    resourceLocaleList.add(c);
                }
                // This first commit stores the unfiltered resource list. The filtered list written
                // below uses the same key and replaces it.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit()
                        .putStringSet(getString(R.string.tts_list_legacy_locales), resourceLocaleList)
                        .commit();
                ////////////////////////////////////////////////////////////////////
                ////////////////////////////////////////////////////////////////////


                ////////////////////////////////////////////////////////////////////
                ////////////////////////////////////////////////////////////////////
                // Save language list from all locales, filtered, to Shared Preferences
                final Set<String> resourceFilteredLocaleList = new HashSet<String>();
                final Locale[] availableLocaleList = Locale.getAvailableLocales();
                for (Locale c : availableLocaleList) {
                    String localeName = c.toString();
                    // A locale is kept if its name equals a listed language or begins with that
                    // language plus an underscore. With "en" listed, "en" and "en_US" are kept,
                    // while "eng" is not. The HashSet stores a name only once, even if several
                    // list entries match it.
                    for (String lang : resourceLocaleList) {
                        final boolean isSpecific = (localeName.equals(lang)),
                                      isFamily = (localeName.startsWith(lang + "_"));

                        if (!isSpecific && !isFamily) {
                            continue;
                        }

                        resourceFilteredLocaleList.add(localeName);
                    }
                }
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit()
                        .putStringSet(getString(R.string.tts_list_legacy_locales), resourceFilteredLocaleList)
                        .commit();
                ////////////////////////////////////////////////////////////////////
                ////////////////////////////////////////////////////////////////////


                ////////////////////////////////////////////////////////////////////
                ////////////////////////////////////////////////////////////////////
                // Mark this initialization step as completed
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit()
                        .putBoolean(getString(R.string.tts_flag_legacy_locales_is_populated), true)
                        .commit();
                ////////////////////////////////////////////////////////////////////
                ////////////////////////////////////////////////////////////////////

                Logg.d(TAG, "Initiating TextToSpeech languages for legacy purposes... [DONE]");
                return null;
            }
        }.execute();
    }


    // -------------------------- PUBLIC METHODS --------------------------

    public Resources resources()
    {
        return getApplicationContext().getResources();
    }

    public Context context()
    {
        return getApplicationContext();
    }

    public Toaster toaster() {
        return toaster;
    }

    public Logger assistLog() {
        return assistLog;
    }

    public Logger serviceLog() {
        return serviceLog;
    }

    public DeviceDbRepository dbDeviceRepository() {
        return dbDeviceRepository;
    }

    public BatteryEstimationRepository batteryEstimationRepository()
    {
        return batteryEstimationRepository;
    }

    // -------------------------- PRIVATE METHODS --------------------------

    /**
     * Only initialise logging repositories if feature is enabled
     */
    private void initLogger()
    {
        // When the feature is off, the loggers stay no-op and this method leaves Logg
        // unconfigured.
        if (featureLogging.isEnabled()) {
            assistLog = new FileLogger(getApplicationContext(), APP_LOG_FILENAME);
            serviceLog = new FileLogger(getApplicationContext(), SERVICE_LOG_FILENAME);
            Logg.configure(new CompositeLogger(new AndroidLogger(), assistLog), serviceLog);
        }
    }

    private void initToaster()
    {
        toaster = ToastHandler.create(getApplicationContext());
    }

    private void initDbRepositories()
    {
        dbDeviceRepository = new SQLiteDeviceDbRepository(DeviceDbHelper.instance());
    }

    private void initBatteryEstimationRepository()
    {
        // The preferences-backed repository is wrapped in a caching layer, and callers get the
        // cached wrapper.
        batteryEstimationRepository = new CachedBatteryEstimationRepositoryImpl(new PrefsBatteryEstimationRepositoryImpl());
    }

    private void initHttpResponseCache()
    {
        try {
            final File httpCacheDir = new File(getCacheDir(), "http");
            // 10 * 1024 * 1024 = 10,485,760 bytes, stored in an "http" folder under the app's
            // cache directory.
            HttpResponseCache.install(httpCacheDir, 10 * 1024 * 1024 /* 10 mb */);
        } catch (Exception e) {
            // Any failure while installing the cache is logged, and start-up continues without the
            // cache.
            Logg.d(TAG, "HTTP response cache is not available", e);
        }
    }

}
