/*
 * Downloads one PDF in the background and opens it in an external viewer. tryCreate builds a task
 * only when a PDF viewer exists; otherwise PDF has already shown a dialog and the Maybe is empty.
 * onPreExecute adds a progress dialog fragment, and doInBackground saves the URL into the external
 * cache dir. onPostExecute then removes the dialog and either starts the viewer or shows a failure
 * toast. The activity is held in a Maybe that is emptied once the task finishes or is cancelled,
 * so the finished task no longer holds it.
 */
package com.britetix.assist.ui.pdf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.ui.ProgressDialogFragment;
import com.britetix.assist.ui.Router;
import com.britetix.assist.util.IO;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public final class DisplayPdfTask extends AsyncTask<Void, Void, File> {
   private static final String TAG = "DisplayPdfTask";

   public static Maybe<DisplayPdfTask> tryCreate(FragmentActivity context, String message, URL url) {
      DisplayPdfTask task = null;
      if (PDF.displayDialogIfPdfDisplayNotSupported(context)) {
         task = new DisplayPdfTask(context, message, url);
      }
      return new Maybe<>(task);
   }

   private Maybe<FragmentActivity> activity = new Maybe<>();
   private Maybe<ProgressDialogFragment> downloadDialogFragment = new Maybe<>();
   private final String message;
   private final URL url;

   private DisplayPdfTask(FragmentActivity context, String message, URL url) {
      super();
      this.activity = new Maybe<>(context);
      this.message = message;
      this.url = url;
   }

   @Override
   protected void onPreExecute() {
      showDownloadDialog(message);
   }

   @Override
   protected File doInBackground(Void... voids) {
      return savePdf();
   }

   @Override
   protected void onPostExecute(File saveResult) {
      dismissDownloadDialog();
      // A null file means there was no external cache dir or the download failed; both lead to the
      // same toast.
      if (saveResult != null) {
         displayPdf(saveResult);
      } else {
         Toast.makeText(activity.value(), activity.value().getString(R.string.manual_pdf_download_failed_a, message), Toast.LENGTH_SHORT)
               .show();
      }
      activity = new Maybe<>();
   }

   @Override
   protected void onCancelled() {
      dismissDownloadDialog();
      activity = new Maybe<>();
   }

   private void showDownloadDialog(String message) {
      downloadDialogFragment = new Maybe<>(ProgressDialogFragment.create(message));
      // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
      // state.
      activity.value().getSupportFragmentManager()
            .beginTransaction()
            .add(downloadDialogFragment.value(), ProgressDialogFragment.class.getName())
            .commitAllowingStateLoss();
   }

   private void dismissDownloadDialog() {
      // Skipped once the activity reference is cleared or its fragment manager is destroyed, since
      // no transaction can be committed then. The dialog reference is cleared either way.
      if (activity.hasValue() && !activity.value().getSupportFragmentManager().isDestroyed()) {
         activity.value().getSupportFragmentManager()
               .beginTransaction()
               .remove(downloadDialogFragment.value())
               .commitAllowingStateLoss();
      }
      downloadDialogFragment = new Maybe<>();
   }

   @Nullable
   private File savePdf() {
      File pdf = null;
      try {
         File cacheDir = activity.value().getExternalCacheDir();
         if (cacheDir != null) {
            // For the message Foo, the file is Foo.PDF in the external cache dir.
            pdf = new File(cacheDir, message + ".PDF");
            IO.saveUrlToFile(url, pdf, false);
         }
      } catch (IOException e) {
         pdf = null;
         Logg.d(TAG, "PDF I/O error", e);
      }
      return pdf;
   }

   private void displayPdf(File pdfFile) {
      try {
         Intent intent = createPdfIntent(pdfFile);
         activity.value().startActivity(intent);
      } catch (ActivityNotFoundException e) {
         showDialog(activity.value());
      }
   }

   private Intent createPdfIntent(File pdf) {
      // getUriForFile needs this authority to match a FileProvider configured for the app, and the
      // content URI it returns is what the viewer gets read access to.
      Uri uri = FileProvider.getUriForFile(
            activity.value(),
            "com.lanvobex.jabraassist.provider",
            pdf);
      Intent intent = PDF.createViewIntent();
      // setDataAndType keeps the application/pdf type that setData alone would clear.
      intent.setDataAndType(uri, intent.getType());
      return intent;
   }

   private static void showDialog(final Context context) {
      // Same dialog as in PDF.displayDialogIfPdfDisplayNotSupported: yes passes PDF to
      // Router.searchForMarketEntry, and no only repeats the title in a toast.
      AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.manual_pdf_display_failed_title_a)
            .setMessage(R.string.manual_pdf_display_failed_a)
            .setCancelable(true)
            .setPositiveButton(context.getString(R.string.manual_pdf_display_failed_dialog_yes_a), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  Router.searchForMarketEntry(context, "PDF");
               }
            })
            .setNegativeButton(context.getString(R.string.manual_pdf_display_failed_dialog_no_a), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  Toast.makeText(context, context.getString(R.string.manual_pdf_display_failed_title_a), Toast.LENGTH_SHORT)
                        .show();
               }
            });
      builder.show();

   }
}
