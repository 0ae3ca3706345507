/*
 * Builds Uri values for the app's online pages, and wraps a Uri or URL string in a view intent
 * that starts in a new task. Both feedback URLs start from the rating base URL supplied by
 * OnlineEndpoints and append the app name and version. The product variant also adds device
 * details from Maybe values and skips any that are absent or empty.
 */
package com.britetix.assist.ui.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.britetix.assist.app.OnlineEndpoints;
import com.britetix.assist.util.Maybe;

import java.util.Locale;

public class UrlUtils {

	private static final String APP_NAME = "jabraassist_android";

	// May make a web browser intent:
	public static Intent createBrowserIntent(Uri uri) {
		// ACTION_VIEW lets the system choose a handler for the URI; the new-task flag allows
		// starting it from a non-activity context.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// The browser is started in a new task
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}

	public static Intent createBrowserIntent(String url) {
		return createBrowserIntent(Uri.parse(url));
	}

	public static Uri getBritetixAppFeedbackUrl() {
		return Uri.parse(OnlineEndpoints.App.rateAppProductBaseUrl()).buildUpon()
				.appendQueryParameter("appname", APP_NAME)
				.appendQueryParameter("appver", "2.13.0")
				.build();
	}

	// Builds a Uri pointing to the Britetix online product feedback page.
	// An optional parameter is only added when it has a non-empty (for pid: non-zero) value.
	public static Uri getBritetixProductFeedbackUrl(
			Maybe<Integer> opPid,
			Maybe<String> opFirmware,
			Maybe<String> opEsn,
			Maybe<String> opSku,
			Maybe<String> opVariantType,
			String productName,
			boolean skipProductRegistration) {

		// appname, appver, vid and prodName are always appended, in that order, before any
		// optional parameter.
		Uri.Builder builder = Uri.parse(OnlineEndpoints.App.rateAppProductBaseUrl()).buildUpon()
				.appendQueryParameter("appname", APP_NAME)
				.appendQueryParameter("appver", "2.13.0")
				.appendQueryParameter("vid", "0b0e")
				.appendQueryParameter("prodName", productName);

		// pid
		if (opPid.hasValue() && opPid.value() != 0) {
			// The pid is written as four upper-case hex digits, so 4660 becomes 1234 and 10
			// becomes 000A; Locale.US keeps the digits Latin.
			final String formatPid = String.format(Locale.US, "%04X", opPid.value());
			builder.appendQueryParameter("pid", formatPid);
		}

		// firmware
		if (opFirmware.hasValue() && !opFirmware.value().isEmpty()) {
			builder.appendQueryParameter("firmware", opFirmware.value());
		}

		// esn, skipProductReg
		if (opEsn.hasValue() && !TextUtils.isEmpty(opEsn.value())) {
			// skipProdReg is sent only together with a non-empty esn, so otherwise
			// skipProductRegistration has no effect.
			builder.appendQueryParameter("skipProdReg", String.valueOf(skipProductRegistration));
			builder.appendQueryParameter("esn", opEsn.value());
		}

		// SKU
		if (opSku.hasValue() && !TextUtils.isEmpty(opSku.value())) {
			builder.appendQueryParameter("SKU", opSku.value());
		}

		// VariantType
		if (opVariantType.hasValue() && !TextUtils.isEmpty(opVariantType.value())) {
			builder.appendQueryParameter("variantType", opVariantType.value());
		}

		return builder.build();
	}

	public static Uri getBritetixOnlineStoreUrl(Context context) {
		return Uri.parse(OnlineEndpoints.App.onlineStoreUrl(context));
	}

	public static Uri getFaqUrl(Context context) {
		return Uri.parse(OnlineEndpoints.App.faqUrl(context));
	}
}
