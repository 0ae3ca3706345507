/*
 * Application subclass that sets up app-wide services at process start in a fixed order. It
 * exposes the running instance and the analytics service through static accessors that throw until
 * onCreate has set them. onCreate sets up crash logging, a logger chosen by build type, toasts,
 * analytics, the firmware singleton and an HTTP response cache. It then clears diagnostics
 * preferences outside dev builds, sets up two DataStore databases with their column names and
 * types, and starts update checks for one app variant.
 */
package com.lanvobex.jabraassist;

import android.app.Application;
import android.net.http.HttpResponseCache;

import com.britetix.assist.analytics.AnalyticsService;
import com.britetix.assist.analytics.flurry.FlurryAnalyticsService;
import com.britetix.assist.app.AppInfo;
import com.britetix.assist.app.AppVariant;
import com.britetix.assist.diagnostics.AndroidLogger;
import com.britetix.assist.diagnostics.CompositeLogger;
import com.britetix.assist.diagnostics.CrashLogInitializer;
import com.britetix.assist.diagnostics.FileLogger;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.diagnostics.NoOpLogger;
import com.britetix.assist.firmware.BritetixFirmware;
import com.britetix.assist.screen.diagnostics.DiagnosticsPreferences;
import com.britetix.assist.ui.util.ToastHandler;
import com.britetix.assist.ui.util.Toaster;
import com.britetix.assist.update.china.ChinaUpdater;
import com.lanvobex.jabraassist.data.Maps5to6DataMigration;
import com.lanvobex.lib.data.DataStore;
import com.britetix.assist.diagnostics.AppLog;

import java.io.File;

public class AssistApp extends Application
{
    private static final String TAG = "AssistApp";

    /**
     * Stays null until onCreate runs, so instance() throws if it is called before then.
     */
    private static AssistApp instance;

    private Toaster toaster;

    /**
     * Static, like the instance, so analytics() can be reached without a context; it is null until
     * initAnalytics runs.
     */
    private static AnalyticsService analyticsService;

    public static AssistApp instance()
    {
        if (instance == null)
        {
            throw new IllegalStateException("Application instance has not yet been initialized!");
        }
        return instance;
    }

    public static AnalyticsService analytics()
    {
        if (analyticsService == null)
        {
            throw new IllegalStateException("Analytics instance has not yet been initialized!");
        }

        return analyticsService;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Assigned before any init step, so code run by those steps can already call instance()
        // without it throwing.
        instance = this;
        initCrashLogger();
        // Must run before initHttpResponseCache, whose failure path reports through Logg.
        initLogger();
        // Must stay ahead of initAnalytics, which hands this toaster to the analytics service;
        // swapping the two would pass it null.
        initToaster();
        initAnalytics();
        initBritetixFirmware();
        initHttpResponseCache();

        //Clear the diagnostics preferences outside of dev builds
        if (!AppInfo.isDevBuild())
        {
            // In release builds, diagnostics settings saved earlier are wiped on every start and
            // never carried over.
            DiagnosticsPreferences.clear(this);
        }

        // Initialize application logging
        AppLog.init(AppInfo.isDevBuild());
        AppLog.msg("Started");

        // Initialize Map Pins data storage
        DataStore.initDB(this, "db_map_pins", 6, new String[] { "db_map_pins_field_type",
                "db_map_pins_field_dev_name", "db_map_pins_field_phase_alpha", "db_map_pins_field_phase_gamma",
                "db_map_pins_field_accuracy", "db_map_pins_field_comment", "db_map_pins_field_time",
                "db_map_pins_field_fix_time", "db_map_pins_field_image", "db_map_pins_field_city",
                "db_map_pins_field_address" }, new String[] { "TEXT", "TEXT", "TEXT",
                "TEXT", "REAL", "TEXT", "INTEGER", "INTEGER", "INTEGER", "TEXT", "TEXT" }, new Maps5to6DataMigration());

        // Initialize Sent SMS data storage
        DataStore.initDB(this, "db_sms_sent", 5,
                new String[] { "db_sms_sent_user_number", "db_sms_sent_number", "db_sms_sent_timestamp" },
                new String[] { "TEXT", "TEXT", "LONG" }, null);

        // track Android carrier
        analytics().trackCarrier();

        // start periodical update checks for the Chinese variant
        if (AppVariant.isChinese()) {
            // Only the Chinese variant schedules these checks; other variants skip the updater
            // entirely.
            ChinaUpdater.startPeriodicalChecks(this);
        }
    }

    public Toaster toaster()
    {
        // Returns null if read before onCreate has called initToaster.
        return toaster;
    }

    private void initCrashLogger()
    {
        // The object is built only for what its constructor does; no reference to it is kept.
        new CrashLogInitializer(this);
    }

    private void initLogger()
    {
        // Dev builds log both to the Android log and to a file; other builds get a logger that
        // drops every message.
        Logg.configure(AppInfo.isDevBuild() ? new CompositeLogger(new AndroidLogger(), new FileLogger(
                getApplicationContext())) : new NoOpLogger());
    }

    private void initToaster()
    {
        toaster = ToastHandler.create(getApplicationContext());
    }

    // Create the firmware singleton at application start
    private void initBritetixFirmware()
    {
        BritetixFirmware.getInstance();
    }

    private void initAnalytics()
    {
        analyticsService = new FlurryAnalyticsService(getApplicationContext(), toaster);
    }

    private void initHttpResponseCache()
    {
        try
        {
            // 10 * 1024 * 1024 = 10,485,760 bytes, which is 10 MiB; the product fits in an int
            // before it is widened to long.
            final long httpCacheSize = 10 * 1024 * 1024;
            // The cache lives in an "http" folder under the app's cache directory.
            HttpResponseCache.install(new File(getCacheDir(), "http"), httpCacheSize);
        }
        catch (Exception x)
        {
            // Any failure is only logged at debug level, and the app goes on without a response
            // cache.
            Logg.d(TAG, "HTTP response cache is not available", x);
        }
    }
}
