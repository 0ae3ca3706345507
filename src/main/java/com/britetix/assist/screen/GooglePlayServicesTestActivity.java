package com.britetix.assist.screen;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.britetix.assist.screen.locate.LocateActivity;
import com.britetix.assist.util.APK;

/**
 * This activity will check if user has play services and play store installed on the device.
 * If Google Play store is present on the device, but the Google Play services is not installed,
 * then the user will be prompted to download Google Play services.
 */
public class GooglePlayServicesTestActivity extends ActionBarActivity
{
	public static void start(Context context, String fromScreen)
	{
		Intent intent = new Intent(context, GooglePlayServicesTestActivity.class);
		if (fromScreen != null)
		{
			// The extra is set only when non-null. It is forwarded as read in onPostResume, so
			// LocateActivity sees the same value or its absence.
			intent.putExtra("STARTED_FROM", fromScreen);
		}
		context.startActivity(intent);
	}
	
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		
		String fromScreen = getIntent().getStringExtra("STARTED_FROM");
		
		// The dialog appears only when the store exists but services are missing. Without the
		// store, go straight to LocateActivity.
		if ((APK.isGooglePlayStoreInstalled()) && (!APK.isGooglePlayServicesInstalled()))
		{
			showPlayServicesErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
		}
		else
		{
			Intent intent = new Intent(this, LocateActivity.class);
			intent.putExtra("STARTED_FROM", fromScreen);
			startActivity(intent);
			finish();
		}
	}
	
	private void showPlayServicesErrorDialog(int errorCode)
	{
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
				errorCode,
				this,
				1);
		
		// Dismissing the error dialog closes this screen instead of continuing to LocateActivity.
		errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				finish();
			}
		});
		
		errorDialog.show();
	}
}
