/*
 * Static helpers for PDF files: downloading into the external cache, building the view intent that
 * is used both to check for a viewer and to open a file, and showing a dialog when no viewer
 * exists.
 */
package com.britetix.assist.ui.pdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.ui.Router;
import com.britetix.assist.ui.util.IntentUtils;
import com.britetix.assist.util.IO;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public final class PDF {
   private static final String TAG = "PDF";

   /**
    * Returns an empty Maybe when there is no external cache dir or the download throws
    * IOException. The filename is used as given, with no extension added.
    */
   public static Maybe<File> tryDownload(Context context, URL url, String filename) {
      File pdf = null;
      File cacheDir = context.getExternalCacheDir();
      if (cacheDir != null) {
         pdf = new File(cacheDir, filename);
         try {
            IO.saveUrlToFile(url, pdf, false);
         } catch (IOException e) {
            pdf = null;
            Logg.d(TAG, "PDF download error", e);
         }
      }
      return new Maybe<>(pdf);
   }

   public static Intent createViewIntent() {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setType("application/pdf");
      // setFlags must come before addFlags because it replaces every flag. NO_HISTORY keeps the
      // viewer out of the back stack, and the read grant lets it open a content URI.
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      return intent;
   }

   public static boolean canDisplayPdf(Context context) {
      final Intent intent = createViewIntent();
      return IntentUtils.isIntentAvailable(context, intent);
   }

   /**
    * Returns true when a viewer exists and shows nothing. On false the dialog is already showing,
    * so callers only need to skip their work.
    */
   public static boolean displayDialogIfPdfDisplayNotSupported(final Context context) {
      boolean canDisplay = canDisplayPdf(context);
      if (!canDisplay) {
         AlertDialog.Builder builder = new AlertDialog.Builder(context)
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setTitle(R.string.manual_pdf_display_failed_title_a)
               .setMessage(R.string.manual_pdf_display_failed_a)
               .setCancelable(true)
               .setPositiveButton(context.getString(R.string.manual_pdf_display_failed_dialog_yes_a), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                     // Yes passes PDF to Router.searchForMarketEntry; no only shows the title in a
                     // toast.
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
      return canDisplay;
   }

}
