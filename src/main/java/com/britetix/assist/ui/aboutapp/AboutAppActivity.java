/*
 * Shows this app's version and the version of a second, fixed package. It then lists the
 * AboutItems entries in a SimpleMenuListAdapter. onCreate sets the layout before setupVersion and
 * setupMenuList, because both look up views inside it. A row click turns the tapped AboutItems
 * constant into a screen: either the licences list or ManPageActivity, which gets the entry's
 * resolved title and link strings.
 */
package com.britetix.assist.ui.aboutapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.assist.app.AppInfo;
import com.britetix.assist.diagnostics.PackageVersionInfo;
import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.ui.assistsupport.SimpleMenuListAdapter;
import com.britetix.assist.ui.licenses.LicensesActivity;
import com.britetix.assist.ui.manual.ManPageActivity;
import com.lanvobex.jabraassist.R;

public class AboutAppActivity extends ActivityBase {

    //=========================================================================
    // Instance variables

    private SimpleMenuListAdapter adapter;

    //=========================================================================
    // Start

    public static void start(Context context) {
        // No extras are sent, because the screen builds everything from resources and AboutItems.
        context.startActivity(new Intent(context, AboutAppActivity.class));
    }

    //=========================================================================
    // ActivityBase implementation

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_app_activity);

        setupVersion();
        setupMenuList();
    }

    //=========================================================================
    // Implementation

    private void setupVersion() {
        TextView label = findTypedViewById(R.id.assist_version_text_view);
        label.setText(AppInfo.versionName(this));

        label = findTypedViewById(R.id.service_version_text_view);
        // This label is filled through PackageVersionInfo from a hard-coded package name, not from
        // this app's own info.
        label.setText(PackageVersionInfo.forPackage("com.cylarex.jabraservice", this).versionName());
    }

    private void setupMenuList() {
        final ListView listView = (ListView) findTypedViewById(R.id.assist_support_list_view);
        adapter = new SimpleMenuListAdapter(this, AboutItems.values());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the adapter was built from AboutItems.values(), so every
                // element is an AboutItems constant.
                AboutItems item = (AboutItems) parent.getItemAtPosition(position);
                String title = getString(item.getTitle());
                // An entry with no link gets an empty string, because getLink returns null for it,
                // as it does for LICENSES. Only the manual-page cases use this value.
                String param = item.getLink() != null ? getString(item.getLink()) : "";

                // There is no default branch, so a constant added to AboutItems does nothing on
                // click until it gets a case here.
                switch (item) {
                    case LICENSES:
                        // The licences list; each of its rows opens that licence's notice.
                        LicensesActivity.start(AboutAppActivity.this);
                        break;
                    case PRIVACY_POLICY:
                    case LEGAL_DISCLAIMER:
                        // Both entries open the same viewer and differ only in the link and title
                        // strings passed.
                        ManPageActivity.start(AboutAppActivity.this, param, title, null, null);
                        break;
                }
            }
        });
    }
}
