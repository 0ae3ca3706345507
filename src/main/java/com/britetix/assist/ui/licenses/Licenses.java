package com.britetix.assist.ui.licenses;

import android.content.Context;
import android.text.TextUtils;

import com.lanvobex.jabraassist.R;

/**
 * The open-source licence notice of the libraries that the app is built with (AndroidX, Google
 * Play services, Kotlin), as HTML for ManPageActivity.
 */
public final class Licenses
{
	private static final String APACHE_2 = "Apache License, Version 2.0";
	private static final String APACHE_2_URL = "https://www.apache.org/licenses/LICENSE-2.0";
	private static final String ANDROID_SDK = "Android Software Development Kit License";
	private static final String ANDROID_SDK_URL = "https://developer.android.com/studio/terms";

	/**
	 * Rows of library name, licence name and licence address, in display order.
	 */
	private static final String[][] LIBRARIES =
	{
		{"AndroidX AppCompat, Core, Fragment, RecyclerView, ViewPager, LocalBroadcastManager and Lifecycle", APACHE_2, APACHE_2_URL},
		{"Google Play services Base and Location", ANDROID_SDK, ANDROID_SDK_URL},
		{"Kotlin Standard Library", APACHE_2, APACHE_2_URL},
	};

	private Licenses()
	{
	}

	public static boolean hasLicenseNotice(Context context)
	{
		return !TextUtils.isEmpty(getLicenseNotice(context));
	}

	/**
	 * One paragraph per library, followed by the text of the Apache licence, which most of them
	 * use.
	 */
	public static String getLicenseNotice(Context context)
	{
		final StringBuilder html = new StringBuilder("<html><body>");
		for (String[] library : LIBRARIES)
		{
			html.append("<p><b>").append(TextUtils.htmlEncode(library[0])).append("</b><br/>")
					.append(TextUtils.htmlEncode(library[1])).append("<br/>")
					.append("<a href=\"").append(library[2]).append("\">").append(library[2]).append("</a></p>");
		}
		html.append("<hr/>").append(context.getString(R.string.license_apache2));
		html.append("</body></html>");
		return html.toString();
	}
}
