/*
 * Builds a multi-line plain-text report with one "Label: value" line for each fact. App version,
 * build type and build time come from AppInfo and PackageVersionInfo, the companion service's
 * version comes from the package below, and the phone, platform, locale, connectivity and operator
 * lines come from a new PhoneInfo made on each call.
 */
package com.britetix.assist.diagnostics;

import android.content.Context;

import com.britetix.assist.app.AppInfo;

/**
 * A plain-text summary of the app, the companion service and the phone, for crash and log mails.
 * toString() reads the values at the time it is called.
 */
public final class DebugInfo {

    /**
     * The package whose installed version fills the "Service:" line.
     */
    private static final String SERVICE_PACKAGE = "com.cylarex.jabraservice";

    private final Context context;

    public DebugInfo(Context context) {
        this.context = context;
    }

    @Override
    public String toString() {
        final PhoneInfo phone = new PhoneInfo(context);
        final StringBuilder sb = new StringBuilder();

        sb.append("App: ").append(PackageVersionInfo.forApp(context))
                .append(" (").append(AppInfo.buildType()).append(")\n");
        sb.append("Build time: ").append(AppInfo.buildTimestamp(context)).append('\n');
        sb.append("Service: ").append(PackageVersionInfo.forPackage(SERVICE_PACKAGE, context)).append('\n');
        sb.append("Phone: ").append(phone.phoneManufacturer()).append(' ').append(phone.phoneModel()).append('\n');
        // Gives a line of the form "Android: <version> (API <level>) <revision>".
        sb.append("Android: ").append(phone.platformVersion())
                .append(" (API ").append(phone.platformApiLevel()).append(") ")
                .append(phone.platformRevision()).append('\n');
        sb.append("Locale: ").append(phone.locale()).append('\n');
        sb.append("Flight mode: ").append(phone.inFlightMode()).append('\n');
        sb.append("WiFi connected: ").append(phone.isWiFiDataConnected()).append('\n');
        sb.append("Mobile data connected: ").append(phone.isMobileDataConnected()).append('\n');
        // Each operator line shows the name, then MCC and MNC separated by a slash in parentheses;
        // the SIM line and the network line come from separate PhoneInfo values.
        sb.append("SIM operator: ").append(phone.simOperator())
                .append(" (").append(phone.simMCC()).append('/').append(phone.simMNC()).append(")\n");
        sb.append("Network operator: ").append(phone.netOperator())
                .append(" (").append(phone.netMCC()).append('/').append(phone.netMNC()).append(")\n");

        return sb.toString();
    }
}
