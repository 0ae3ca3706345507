/*
 * Shows a static quick-start guide and puts a dash in front of each how-to line. The activity
 * closes itself once the headset's primary connection reports any state other than "connected". It
 * listens for headset status only between onResume and onPause.
 */
package com.britetix.assist.ui.device.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.britetix.assist.ui.ActivityBase;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

public final class QuickStartGuideActivity extends ActivityBase implements HeadsetStatus.HeadsetStatusListener {

    public QuickStartGuideActivity() {
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, QuickStartGuideActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quick_start_activity);
        setActionBarTitle(R.string.Assist_Helena_62);
        initTexts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        HeadsetStatus.getInstance().unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HeadsetStatus.getInstance().registerListener(this);
    }

    private void initTexts() {
        prependBulletToText(R.id.qsg_howto_answer_call_1);
        prependBulletToText(R.id.qsg_howto_answer_call_2);
        prependBulletToText(R.id.qsg_howto_answer_call_3);
        prependBulletToText(R.id.qsg_howto_end_call_1);
        prependBulletToText(R.id.qsg_howto_end_call_2);
        prependBulletToText(R.id.qsg_howto_reject_call_1);
        prependBulletToText(R.id.qsg_howto_reject_call_2);
    }

    /**
     * Views missing from the layout are skipped. onCreate calls this once per view, so each text
     * gets a single prefix; for example, "Press" becomes "- Press".
     */
    private void prependBulletToText(int id) {
        final TextView v = (TextView) findViewById(id);
        if (v != null) v.setText("- " + v.getText());
    }

    @Override
    public void onReceive(final int type, final String currentState) {
        // Status callbacks are posted to the UI thread before finish is called.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Other status types are ignored. For the primary connection, any state string
                // except "connected", null included, ends the screen.
                if (type == ServiceModule.TYPE_CONNECTION_PRIMARY) {
                    if (!"connected".equals(currentState)) {
                        finish();
                    }
                }
            }
        });
    }
}
