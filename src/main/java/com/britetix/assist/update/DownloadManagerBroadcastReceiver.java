/*
 * Receives DownloadManager broadcasts for completed downloads and for clicked download
 * notifications. onReceive picks a branch from the intent action, pulls the id or ids out of the
 * extras, and passes them to a handler that logs them and shows a short toast. For a completed
 * download it also queries DownloadManager for the matching row and reads its columns, then logs
 * the total size.
 */
package com.britetix.assist.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.britetix.assist.diagnostics.Logg;

import java.util.Arrays;

public final class DownloadManagerBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "DownloadManagerBroadcastReceiver";

	// Called when downloading completes or any of the other actions in the IntentFilter, see related
	// DownloadManager documentation.
	@Override
	public void onReceive(Context context, Intent intent) {
		Logg.d(TAG, "onReceive: " + intent);
		// Any action other than these two is only logged.
		switch (intent.getAction()) {
			case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
				onDownloadComplete(context, completedDownloadIdIfAvailable(intent.getExtras()));
				break;
			case DownloadManager.ACTION_NOTIFICATION_CLICKED:
				onNotificationClicked(context, clickedDownloadIdsIfAvailable(intent.getExtras()));
				break;
			default:
				Logg.w(TAG, "Ignoring unknown Action: " + intent.getAction());
				break;
		}
	}

	private void onDownloadComplete(Context context, Long downloadId) {
		Logg.d(TAG, "onDownloadComplete: " + downloadId);

		// See documentation for main example: https://developer.android.com/reference/android/app/DownloadManager.html
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// A missing id skips the query, but the toast below still appears, with null in its text.
		if (downloadId != null) {
			DownloadManager.Query downloadQuery = new DownloadManager.Query().setFilterById(downloadId);
			// The query filters on a single id, so only the first row is read; if no row matches,
			// moveToFirst returns false and nothing is read.
			Cursor c = dm.query(downloadQuery);
			try {
				if (c.moveToFirst()) {
					// getColumnIndexOrThrow throws IllegalArgumentException when a named column is
					// absent, which ends the method before the toast.
					int columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
					int id = c.getInt(columnIndex);
					columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME);
					String localFileName = c.getString(columnIndex);
					columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
					String localUri = c.getString(columnIndex);
					columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIAPROVIDER_URI);
					String mediaproviderUri = c.getString(columnIndex);
					columnIndex = c.getColumnIndexOrThrow("destination");
					String destination = c.getString(columnIndex);
					columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
					String title = c.getString(columnIndex);
					columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION);
					String description = c.getString(columnIndex);
					columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI);
					String uri = c.getString(columnIndex);
					columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
					int status = c.getInt(columnIndex);
					columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
					String reason = c.getString(columnIndex);
					columnIndex = c.getColumnIndexOrThrow("hint");
					String hint = c.getString(columnIndex);
					columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE);
					String mediaType = c.getString(columnIndex);
					columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
					int totalBytes = c.getInt(columnIndex);

					Logg.d(TAG, totalBytes + "");
				}
			} finally {
				// The finally block closes the cursor even when a column lookup throws.
				c.close();
			}
		}
		Toast.makeText(context, "onDownloadComplete: " + downloadId, Toast.LENGTH_SHORT).show();
	}

	private void onNotificationClicked(Context context, long[] downloadIds) {
		Logg.d(TAG, "onNotificationClicked: " + Arrays.toString(downloadIds));
		// Arrays.toString prints null when the extras held no id list.
		Toast.makeText(context, "onNotificationClicked: " + Arrays.toString(downloadIds), Toast.LENGTH_SHORT).show();
	}

	// Returns null if no download id is found
	private Long completedDownloadIdIfAvailable(Bundle bundle) {

		// containsKey is checked because getLong returns 0 for a missing key, and 0 could not be
		// told apart from a real id.
		if (bundle != null && bundle.containsKey(DownloadManager.EXTRA_DOWNLOAD_ID)) {
			return bundle.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
		} else {
			return null;
		}
	}

	// Returns null if no list of clicked download ids is found
	private long[] clickedDownloadIdsIfAvailable(Bundle bundle) {

		if (bundle != null && bundle.containsKey(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS)) {
			// Returns whatever array the extras hold under that key.
			return bundle.getLongArray(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
		} else {
			return null;
		}
	}
}
