/*
 * Builds the support menu from SupportItems and dispatches each tapped row. Three rows open other
 * screens, three open browser intents built by UrlUtils, and one shows an OK dialog whose callback
 * calls MainActivity.finish. The adapter is kept in a field so that onResume can redraw the rows.
 * This matters for the rate entry, whose highlight depends on a preference that the click handler
 * sets.
 */
package com.britetix.assist.ui.assistsupport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.ui.aboutapp.AboutAppActivity;
import com.britetix.assist.ui.device.list.DeviceListActivity;
import com.britetix.assist.ui.device.list.ManualsIntent;
import com.britetix.assist.ui.settings.app.AppSettingsActivity;
import com.britetix.assist.ui.start.MainActivity;
import com.britetix.assist.ui.util.UrlUtils;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.utils.DialogBuilder;

public class AssistSupportActivity extends ActivityBase {

    private SimpleMenuListAdapter adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AssistSupportActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_list_view);

        setupMenuList();
    }

    private void setupMenuList() {
        ListView listView = (ListView) findTypedViewById(R.id.assist_support_list_view);
        adapter = new SimpleMenuListAdapter(this, SupportItems.values());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the adapter was built from SupportItems.values(), so the
                // switch sees SupportItems constants.
                SupportItems item = (SupportItems) parent.getItemAtPosition(position);
                switch (item) {
                    case APP_SETTINGS:
                        AppSettingsActivity.start(view.getContext());
                        break;
                    case SUPPORTED_DEVICES:
                        DeviceListActivity.start(view.getContext(), new ManualsIntent());
                        break;
                    case ABOUT_APP:
                        AboutAppActivity.start(view.getContext());
                        break;
                    case BRITETIX_ONLINE_STORE:
                        startActivity(UrlUtils.createBrowserIntent(UrlUtils.getBritetixOnlineStoreUrl(view.getContext())));
                        break;
                    case RATE_APP:
                        startActivity(UrlUtils.createBrowserIntent(UrlUtils.getBritetixAppFeedbackUrl()));
                        // The preference is set as soon as the browser intent is started, whether
                        // or not a rating is given. On return, onResume redraws the row without
                        // its highlight.
                        Preferences.setEnabled("app_rated", true);
                        break;
                    case BRITETIX_SUPPORT:
                        startActivity(UrlUtils.createBrowserIntent(UrlUtils.getFaqUrl(view.getContext())));
                        break;
                    case DEACTIVATE_BRITETIX:
                        // The app name is the dialog title. MainActivity.finish sits inside the
                        // Runnable handed to the dialog, so it is not called on the tap itself.
                        DialogBuilder.showOkDialog(AssistSupportActivity.this, new Maybe<>(R.string.app_name), R.string.app_will_now_close, new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.finish(AssistSupportActivity.this);
                            }
                        });
                        break;
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();

        // The null check guards against a missing adapter. refresh re-binds the rows so the rate
        // entry's highlight follows the preference.
        if (adapter != null) {
            adapter.refresh();
        }
    }
}
