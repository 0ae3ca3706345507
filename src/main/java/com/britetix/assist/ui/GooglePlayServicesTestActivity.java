/*
 * Gate activity that either continues to LocateActivity or shows a Play services error. Each time
 * it resumes, it checks the installed packages. If the Play Store is absent or Play services are
 * present, it forwards the STARTED_FROM extra to LocateActivity and finishes itself. Otherwise it
 * asks GoogleApiAvailability for a status code and shows the matching error dialog, then finishes
 * once that dialog is dismissed.
 */
package com.britetix.assist.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.britetix.assist.features.CrashInterceptFeature;
import com.britetix.assist.ui.diagnostics.CrashUtils;
import com.britetix.assist.ui.locate.LocateActivity;
import com.britetix.assist.util.APK;

public class GooglePlayServicesTestActivity extends AppCompatActivity {

    private static final CrashInterceptFeature featureCrashIntercept = new CrashInterceptFeature();

    /**
     * startedFrom is optional. When it is null the extra is omitted, and LocateActivity then
     * receives null for it.
     */
    public static void start(Context context, String startedFrom) {
        Intent intent = new Intent(context, GooglePlayServicesTestActivity.class);
        if (startedFrom != null) {
            intent.putExtra("STARTED_FROM", startedFrom);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Intercept unhandled exceptions
        CrashUtils.wireUnhandledExceptionHandlerToCrashActivityIfFeatureEnabled(this, featureCrashIntercept);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The checks run in onPostResume, so returning to this activity from another screen
        // evaluates them again.
        if (!APK.isGooglePlayStoreInstalled() || APK.isGooglePlayServicesInstalled()) {
            Intent intent = new Intent(this, LocateActivity.class);
            intent.putExtra("STARTED_FROM", getIntent().getStringExtra("STARTED_FROM"));
            startActivity(intent);
            finish();
        } else {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            showPlayServicesErrorDialog(resultCode);
        }
    }

    private void showPlayServicesErrorDialog(int errorCode) {
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 1);
        // Dismissal by any route, including Back, finishes the activity.
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        errorDialog.show();
    }
}
