/*
 * Lists open-source license entries and opens the tapped one as a manual page. onCreate wraps the
 * entries from licenseEntries in an ArrayAdapter whose getView fills both lines of a two-line row,
 * and registers the activity as the click listener. onItemClick hands the entry's title and source
 * to ManPageActivity. The nested LicenseEntry, not the package-level class of the same name, is
 * the type used here.
 */
package com.britetix.assist.ui.licenses;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.ui.manual.ManPageActivity;
import com.lanvobex.jabraassist.R;

import java.util.ArrayList;

public class LicensesActivity extends ActivityBase implements AdapterView.OnItemClickListener
{
    public static void start(Context ctx)
    {
        ctx.startActivity(new Intent(ctx,LicensesActivity.class));
    }

    private ListView licenseList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.manual_licenses);
        setContentView(R.layout.licenses_activity);

        licenseList = findTypedViewById(R.id.license_list);
        // simple_list_item_2 supplies text1 and text2, but the adapter itself writes toString only
        // into text1, so getView fills text2.
        ArrayAdapter<LicenseEntry> licenseListAdapter = new ArrayAdapter<LicenseEntry>(this, android.R.layout.simple_list_item_2,android.R.id.text1,licenseEntries())
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // The base call inflates or reuses convertView and has already put toString, which
                // is the title, into text1.
                View rowView = super.getView(position, convertView,parent);
                TextView textView = (TextView)rowView.findViewById(android.R.id.text1);
                TextView detailView = (TextView)rowView.findViewById(android.R.id.text2);
                LicenseEntry entry = getItem(position);
                textView.setText(entry.title);
                detailView.setText(entry.subTitle);
                return rowView;
            }
        };
        licenseList.setAdapter(licenseListAdapter);
        licenseList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        LicenseEntry entry = (LicenseEntry) parent.getItemAtPosition(position);
        // Passes the entry's title and source key, with null as the fourth argument.
        ManPageActivity.start(this,"licences",entry.title,null,entry.source);
    }

    private LicenseEntry[] licenseEntries()
    {
        ArrayList<LicenseEntry> entries = new ArrayList<>();

        // The Google Play Services entry comes first, and only when Licenses reports a notice for
        // this context.
        if (Licenses.hasLicenseNotice(this))
            entries.add(new LicenseEntry("Google Play Services","Open Source Licenses","google-play-services"));

        entries.add(new LicenseEntry("HelloCharts","Copyright 2014 Sam Example","apache-2.0"));

        return entries.toArray(new LicenseEntry[entries.size()]);
    }

    private class LicenseEntry
    {
        final String title;
        final String subTitle;
        final String source;

        public LicenseEntry(String title, String subTitle,String source)
        {
            this.title = title;
            this.subTitle = subTitle;
            this.source = source;
        }

        @Override
        public String toString()
        {
            return title;
        }
    }
}
