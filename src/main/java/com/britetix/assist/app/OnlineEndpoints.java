/*
 * Central table of service endpoints, picking each URL by the build's environment. The environment
 * is read once from BuildConfig into a static field, and the switching App and Firmware methods
 * return the production or staging string. Store and FAQ links come from string resources instead.
 * The firmware manifest and staging firmware URLs are built per device.
 */
package com.britetix.assist.app;

import android.content.Context;

import com.britetix.assist.devices.BritetixDevice;
import com.britetix.assist.devices.capabilities.OtaFirmwareUpdateCapability;
import com.lanvobex.jabraassist.BuildConfig;
import com.lanvobex.jabraassist.R;

import java.util.Locale;

/**
 * Online endpoints to online services (manifest, firmware, store, ...)
 *
 * All endpoints URL are controlled here.
 */
public final class OnlineEndpoints {
    public enum AppEnvironment {
        PRODUCTION,
        STAGING
    }

    /**
     * Fixed at class load from build configuration, so the environment cannot change while the app
     * runs.
     */
    private static final AppEnvironment environment =
            BuildConfig.CONFIG_ENDPOINTS_ENVIRONMENT;

    public static final AppEnvironment appEnvironment() {
        return environment;
    }

    /**
     * URLs for app-level services. The manifest, installation site and product registration
     * methods switch on environment; the rest do not.
     */
    public static final class App {
        private static final String MANIFEST_PRODUCTION = "https://www.vendor.example/apk_versions.xml";
        private static final String MANIFEST_STAGING = "https://www.vendor.example/apk_versions.xml";
        private static final String INSTALL_SITE_ASSIST_PRODUCTION = "http://www.vendor-cn.example/cp/cn/assist-app";
        private static final String INSTALL_SITE_ASSIST_STAGING = "http://www.vendor-cn.example/cp/cn/pulse-apps";
        private static final String INSTALL_SITE_SERVICE_PRODUCTION = "http://www.vendor-cn.example/cp/cn/assist-app";
        private static final String INSTALL_SITE_SERVICE_STAGING = "http://www.vendor-cn.example/cp/cn/pulse-apps";
        private static final String URL_PRODUCTREG_PRODUCTION = "https://api-registration.cloud.example/v1?api_key=YOUR_API_KEY";
        private static final String URL_PRODUCTREG_STAGING = "https://registration-uat.cloud.example/v1?api_key=YOUR_API_KEY";
        private static final int URL_ONLINE_STORE = R.string.assist_support_store_link;
        private static final String URL_RATE_APP_PRODUCT_BASE = "https://www.vendor.example/nps/jd/feedback";
        private static final int URL_FAQ = R.string.assist_support_faq_link;

        public static String manifestUrl() {
            // The default branch is reached only by an AppEnvironment constant that has no case
            // here. It throws IllegalStateException instead of returning a wrong URL, and the same
            // pattern repeats in the methods below.
            switch (environment) {
                case PRODUCTION:
                    return MANIFEST_PRODUCTION;

                case STAGING:
                    return MANIFEST_STAGING;

                default:
                    throw new IllegalStateException("Unmapped environment: " + environment);
            }
        }

        public static String assistInstallationSiteUrl() {
            switch (environment) {
                case PRODUCTION:
                    return INSTALL_SITE_ASSIST_PRODUCTION;

                case STAGING:
                    return INSTALL_SITE_ASSIST_STAGING;

                default:
                    throw new IllegalStateException("Unmapped environment: " + environment);
            }
        }

        public static String serviceInstallationSiteUrl() {
            switch (environment) {
                case PRODUCTION:
                    return INSTALL_SITE_SERVICE_PRODUCTION;

                case STAGING:
                    return INSTALL_SITE_SERVICE_STAGING;

                default:
                    throw new IllegalStateException("Unmapped environment: " + environment);
            }
        }

        public static String productRegistrationUrl() {
            switch (environment) {
                case PRODUCTION:
                    return URL_PRODUCTREG_PRODUCTION;

                case STAGING:
                    return URL_PRODUCTREG_STAGING;

                default:
                    throw new IllegalStateException("Unmapped environment: " + environment);
            }
        }

        public static String onlineStoreUrl(Context context) {
            // Resolved through the given Context, so the link follows that context's resource
            // configuration, such as language.
            return context.getString(URL_ONLINE_STORE);
        }

        public static String faqUrl(Context context) {
            return context.getString(URL_FAQ);
        }

        public static String rateAppProductBaseUrl()
        {
            // Not switched on environment: production and staging use the same base.
            return URL_RATE_APP_PRODUCT_BASE;
        }
    }

    public static final class Firmware
    {
        private static final String MANIFEST_PRODUCTION = "https://www.vendor.example/firmwareinfo_%s.xml";
        private static final String MANIFEST_STAGING = "http://campaigns.vendor.example/staging/firmwareinfo_%s.xml";

        // -------------------------- PUBLIC STATIC METHODS --------------------------

        public static String manifestUrl(BritetixDevice device)
        {
            // Only devices implementing OtaFirmwareUpdateCapability have a firmware info id. Any
            // other device, including null, fails here with IllegalArgumentException.
            if (!(device instanceof OtaFirmwareUpdateCapability)) throw new IllegalArgumentException("Device is not an OTA FWU capable device: " + device);
            String firmwareInfoId = ((OtaFirmwareUpdateCapability) device).firmwareInfoId();
            String MANIFEST_URL_PATTERN;

            switch (environment) {
                case PRODUCTION:
                    MANIFEST_URL_PATTERN = MANIFEST_PRODUCTION;
                    break;

                case STAGING:
                    MANIFEST_URL_PATTERN = MANIFEST_STAGING;
                    break;

                default:
                    throw new IllegalStateException("Unmapped environment: " + environment);
            }

            // The pattern's single %s takes the device's firmware info id, so an id of "abc" gives
            // a manifest file named firmwareinfo_abc.xml.
            return String.format(MANIFEST_URL_PATTERN, firmwareInfoId);
        }

        public final static String stagingOTAServerUrl(int deviceVid)
        {
            // %04X writes the vendor id as upper-case hexadecimal padded to at least four digits:
            // 2830 becomes "0B0E" and 255 becomes "00FF". Values above 0xFFFF get more digits.
            // This URL does not depend on environment.
            return "http://firmware-qa.cloud.example/intfw/" + String.format(Locale.getDefault(), "%04X", deviceVid);
        }
    }
}
