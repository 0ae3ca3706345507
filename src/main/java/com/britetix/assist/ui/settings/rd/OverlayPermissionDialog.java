/*
 * Builds an alert dialog that asks the user to allow drawing over other apps, but only when that
 * permission is missing. createUnlessOverlayPermitted checks the permission and, if it is absent,
 * assembles the dialog through create. The positive button sends the user to the system
 * overlay-permission screen, and both the negative button and a cancel run the caller's action.
 */
package com.britetix.assist.ui.settings.rd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.britetix.assist.util.Action;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;

public final class OverlayPermissionDialog {
  /**
   * Returns a Maybe holding null when the permission is already held, so the caller must check
   * hasValue before showing it; the dialog is built here but never shown.
   */
  public static Maybe<AlertDialog> createUnlessOverlayPermitted(
      final Context context, final Action onCancel) {
    AlertDialog dialog = null;
    if (!hasDrawOverlayPermission(context)) {
      dialog = create(
          context,
          R.string.rd_dialog_enable_overdraw_permission_title_a,
          context.getString(R.string.rd_dialog_enable_overdraw_permission_body_a),
          onCancel);
    }
    return new Maybe<>(dialog);
  }

  private static AlertDialog create(
      final Context context, final int titleResId, final String message, final Action cancelAction) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setIcon(R.mipmap.ic_launcher);

    builder.setTitle(titleResId);
    builder.setMessage(message);
    builder.setPositiveButton(
        R.string.tts_dialog_enable_button_ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            startManageOverlayPermission(context);
          }
        });
    builder.setNegativeButton(
        R.string.tts_dialog_enable_button_cancel,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            cancelAction.invoke();
          }
        });
    // Back press or a touch outside cancels the dialog instead of clicking a button, so this
    // listener runs the caller's action in that case too, the same as the negative button.
    builder.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.cancel();
            cancelAction.invoke();
          }
        });

    return builder.create();
  }

  private static boolean hasDrawOverlayPermission(Context context) {
    // Before API 23 this permission is granted at install, so the runtime check only applies from
    // that level on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.canDrawOverlays(context);
    }
    return true;
  }

  private static void startManageOverlayPermission(Context context) {
    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
    context.startActivity(intent);
  }
}
