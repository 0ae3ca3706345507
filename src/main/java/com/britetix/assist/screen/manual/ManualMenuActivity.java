/*
 * Lists the manual entries and opens the chosen one. updateNotesList turns the strings from
 * Licenses.stripLicenseEntryIfIrrelevant ("title|source[|altTitle]") into manPages, and
 * ManualAdapter shows them as rows. A row tap, or a guide_id extra matched at start, sends the
 * entry through isPDF: PDFs go to PdfTask, which downloads the file and opens a viewer, and
 * everything else goes to ManPageActivity. When the screen was started by
 * startWithSpecifiedDevice, finishOnReturn makes the auto-opened page or viewer launch for result,
 * and onActivityResult then finishes this screen as well.
 */
package com.britetix.assist.screen.manual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.screen.MasterActivity;
import com.britetix.assist.ui.Router;
import com.britetix.assist.util.IO;
import com.lanvobex.jabraassist.AssistApp;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.config.DeviceHelper;
import com.lanvobex.jabraassist.utils.FontSetter;
import com.lanvobex.jabraassist.utils.MultiClickPrevent;
import com.britetix.assist.diagnostics.AppLog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ManualMenuActivity extends MasterActivity {
    private static final String CLASS_NAME = "ManualMenuActivity";
    private static final String FINISHED_ON_RETURN = "FINISHED_ON_RETURN";
    private List<ManPage> manPages = new ArrayList<>();
    /**
     * Starts at 0 so that the first updateNotesList(-1) differs and builds the list. A later call
     * with the same pid does nothing.
     */
    private int mOldPid = 0;
    /**
     * Counts the pairing messages passed in onCreate. The count doubles as the list position of
     * the matched entry.
     */
    private int mDeviceIndex = 0;
    private ManualAdapter listAdapter = new ManualAdapter();
    /**
     * Holds the current download; openPDF cancels it before starting another, so at most one runs
     * at a time.
     */
    private PdfTask pdfTask;
    /**
     * Request code shared by ManPageActivity.start and PdfTask. onActivityResult finishes this
     * screen on it.
     */
    static final int FINISH_ON_RETURN = 10001;
    private boolean finishOnReturn = false;

    public static void start(Context context) {
        Intent intent = new Intent(context, ManualMenuActivity.class);
        context.startActivity(intent);
    }

    /**
     * guide_id is added only when non-empty, but FINISHED_ON_RETURN is always true, so pages
     * opened from this screen's onCreate close it on return.
     */
    public static void startWithSpecifiedDevice(Activity context, String deviceGuide_id) {
        Intent intent = new Intent(context, ManualMenuActivity.class);
        if (!TextUtils.isEmpty(deviceGuide_id))
            intent.putExtra("guide_id", deviceGuide_id);
        intent.putExtra(FINISHED_ON_RETURN, true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        suppressSettingsMenu();
        super.onCreate(savedInstanceState);

        Intent mIntent = getIntent();
        String mID = mIntent.getStringExtra("guide_id");
        // Defaults to false for plain start(), so list taps there leave the menu open.
        finishOnReturn = mIntent.getBooleanExtra(FINISHED_ON_RETURN, false);
        AppLog.msg(CLASS_NAME, "EXTRA RECEIVED: ", mID);
        setContentView(R.layout.manual_menu_activity);

        getSupportActionBar().setTitle(R.string.manual_header_title);

        ListView listView = (ListView) findViewById(R.id.manual_listview);
        listView.setAdapter(listAdapter);

        // Must run before the lookup below, which reads entries from the adapter.
        updateNotesList(-1);

        ManPage mPage = null;
        // null becomes "" so equals can be called. It then matches only an empty pairing message.
        if (mID == null) mID = "";
        // Matching is by position: if guide_id equals the third pairing message, mDeviceIndex ends
        // at 2 and the third list entry opens. With no match mPage stays null and nothing opens.
        for (String msg : DeviceHelper.getParingMessages()) {
            if (mID.equals(msg)) {
                mPage = (ManPage) listAdapter.getItem(mDeviceIndex);
                break;
            } else {
                mDeviceIndex++;
            }
        }

        if (mPage != null) {
            String source = mPage.sourceUrl;
            String title = mPage.title;
            String altTitle = mPage.altTitle;
            AppLog.msg(CLASS_NAME, "mPage source " + source + " title " + title + " altTitle " + altTitle);
            if (isPDF(source)) {
                openPDF(title, source);
            } else {
                // finishOnReturn is passed on, so returning from the page also closes this menu.
                ManPageActivity.start(this, source, title, altTitle, finishOnReturn);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Finishes whatever the resultCode; any other request code goes to the superclass.
            case FINISH_ON_RETURN:
                finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Each entry is split on '|' (escaped, since split takes a regex). "Guide|guide.htm|Alt" gives
     * title "Guide", source "guide.htm" and altTitle "Alt". Any field count other than three
     * leaves altTitle null.
     */
    private void updateNotesList(int pid) {
        if (pid != mOldPid) {
            mOldPid = pid;
            manPages.clear();
            String source;
            String[] data;
            String[] stripped = Licenses.stripLicenseEntryIfIrrelevant(this, pid);
            for (String s : stripped) {
                source = s;
                data = source.split("\\|");
                AppLog.msg(CLASS_NAME, source);
                for (String d : data) {
                    AppLog.msg(CLASS_NAME, "data", d);
                }
                manPages.add(new ManPage(data[0], data[1],
                        data.length == 3 ? data[2] : null));
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Treats a source as PDF by exclusion, ignoring case: anything without ".htm" (which also
     * covers ".html"), without a link prefix and not "licences". So "manual.PDF" is true and
     * "guide.HTML" is false.
     */
    private boolean isPDF(String source) {
        String source_m = source.toLowerCase(Locale.ENGLISH);
        return !source_m.contains(".htm") && !source_m.contains("link_in_browser@") && !source_m.contains("link_in_app@") && !source_m.equals("licences");
    }

    /**
     * The source must parse as a URL; a malformed one is only logged and nothing opens. Analytics
     * is recorded when the download starts, not when it succeeds.
     */
    private void openPDF(String title, String source) {
        try {
            final URL url = new URL(source);
            if (pdfTask != null) {
                pdfTask.cancel(true);
            }
            pdfTask = new PdfTask(title, url);
            pdfTask.execute();
            AssistApp.analytics().trackDeviceManual(title);
        } catch (MalformedURLException x) {
            Logg.e(CLASS_NAME, "Malformed Source URL: " + source, x);
        }
    }

    /**
     * Shows a cancelable progress dialog, downloads the file on a background thread, then hands it
     * to a PDF viewer. Cancelling the dialog cancels the task.
     */
    private final class PdfTask extends AsyncTask<Void, Void, File> implements DialogInterface.OnCancelListener {
        private final ProgressDialog dialog = new ProgressDialog(ManualMenuActivity.this);
        private final String title;
        private final URL url;

        public PdfTask(final String title, final URL url) {
            this.title = title;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.manual_pdf_downloading_a, title));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(this);
            dialog.show();
        }

        @Override
        protected File doInBackground(final Void... params) {
            File destFile = null;
            try {
                // getExternalCacheDir can return null when storage is unavailable. The result then
                // stays null and onPostExecute shows the failure toast.
                final File directory = getExternalCacheDir();
                if (directory != null) {
                    // The file name comes from the title, so a second download of the same title
                    // reuses the same path.
                    final File file = new File(directory, title + ".PDF");
                    destFile = file;
                    IO.saveUrlToFile(url, file, false);
                }

            } catch (final IOException x) {
                Logg.d(CLASS_NAME, "PDF I/O error", x);
                // Any I/O failure yields null, which onPostExecute reports as a failed download.
                destFile = null;
            }
            return destFile;
        }

        @Override
        protected void onPostExecute(final File result) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (result != null) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                final Uri uri = Uri.fromFile(result);
                intent.setDataAndType(uri, "application/pdf");
                // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    // Mirrors ManPageActivity.start: under finishOnReturn the viewer returns with
                    // FINISH_ON_RETURN and this screen closes too.
                    if (finishOnReturn) {
                        startActivityForResult(intent, FINISH_ON_RETURN);
                    } else {
                        startActivity(intent);
                    }
                } catch (final ActivityNotFoundException x) {
                    // With no app to show PDFs, the positive button searches the store for "PDF"
                    // and the negative button only closes the dialog.
                    new AlertDialog.Builder(ManualMenuActivity.this).
                            setIcon(android.R.drawable.ic_dialog_alert).
                            setTitle(R.string.manual_pdf_display_failed_a).
                            setMessage(R.string.manual_pdf_display_failed_a).
                            setCancelable(true).
                            setPositiveButton(getString(R.string.manual_pdf_display_failed_dialog_yes_a), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Router.searchForMarketEntry(ManualMenuActivity.this, "PDF");
                                }
                            }).
                            setNegativeButton(getString(R.string.manual_pdf_display_failed_dialog_no_a), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).
                            show();
                }

            } else {
                Toast.makeText(ManualMenuActivity.this, getString(R.string.manual_pdf_download_failed_a, title),
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * A cancelled task skips onPostExecute, so neither the viewer nor the toast appears.
         */
        @Override
        protected void onCancelled(final File result) {
            // Nothing to do here.
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            // Called when the user backs out of the progress dialog. cancel(true) also interrupts
            // the download thread.
            cancel(true);
        }
    }

    private class ManualAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return manPages.size();
        }

        @Override
        public Object getItem(final int position) {
            return manPages.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // Rows are recycled: the holder is created and the font set only for new views, and
            // reused rows fetch it from the tag.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.manual_listitem, null);
                holder = new ViewHolder();
                holder.data = convertView.findViewById(R.id.manual_man_page_data);
                holder.title = (TextView) convertView.findViewById(R.id.manual_man_page_title);
                holder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
                convertView.setTag(holder);
                FontSetter.setRobotoLight(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ManPage page = (ManPage) getItem(position);
            holder.title.setText(page.title);
            // The page is stored on the holder, so the click handler reads the page currently
            // bound to a recycled row.
            holder.manPage = page;

            final int[] mDeviceIcons = DeviceHelper.getDeviceIcons();
            // Icons are matched by position. Positions past the icon array load icon 0 but hide it
            // with INVISIBLE, which keeps its space; with three icons, position 3 shows no icon.
            holder.deviceIcon.setImageDrawable(getResources().getDrawable(mDeviceIcons[position < mDeviceIcons.length ? position : 0]));
            holder.deviceIcon.setVisibility(position >= mDeviceIcons.length ? View.INVISIBLE : View.VISIBLE);

            holder.data.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The tap is acted on only when MultiClickPrevent.clickTest returns true.
                    if (MultiClickPrevent.clickTest()) {
                        final ManPage page = holder.manPage;
                        final String source = page.sourceUrl;
                        if (isPDF(source)) {
                            openPDF(page.title, source);
                        } else {
                            // finish is always false for list taps, so returning from the page
                            // never closes the menu; the PDF path still follows finishOnReturn
                            // inside PdfTask.
                            ManPageActivity.start(ManualMenuActivity.this, source, page.title, page.altTitle, false);
                        }
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            View data;
            TextView title;
            ImageView deviceIcon;
            ManPage manPage;
        }
    }
}
