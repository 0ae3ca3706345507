/*
 * Builds a dialog asking the user to grant notification listener access, but only when the app is
 * not already listed as a listener. The positive button opens the system notification-listener
 * settings, and both the negative button and a cancel run the caller's action.
 */
package com.britetix.assist.ui.settings.tts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.britetix.assist.util.Action;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;

public final class NotificationAccessDialog {
  /**
   * Returns a Maybe wrapping null when access is already granted, so callers check it before
   * showing the dialog.
   */
  public static Maybe<AlertDialog> createUnlessNotificationAccessAllowed(
      final Context context, final Action cancelAction) {
    AlertDialog dialog = null;
    if (!hasNotificationListenerAccess(context)) {
      dialog = create(
          context,
          R.string.tts_dialog_enable_notification_listener_title_a,
          context.getString(R.string.tts_dialog_enable_notification_listener_body_a),
          cancelAction);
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
          public void onClick(DialogInterface dialog, int id) {
            startNotificationListenerSettings(context);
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
    // Dismissing through the negative button does not fire this listener, so the caller's action
    // runs once for either way out; the positive button does not run it.
    builder.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.cancel();
            cancelAction.invoke();
          }
        });

    return builder.create();
  }

  private static boolean hasNotificationListenerAccess(Context context) {
    // The secure setting holds all enabled listeners as one string. Access counts as granted when
    // that string contains this package name, and an absent setting (null) counts as no access.
    String notificationListeners =
        Settings.Secure.getString(
            context.getContentResolver(), "enabled_notification_listeners");
    String ourPackage = context.getPackageName();
    return (notificationListeners != null) && notificationListeners.contains(ourPackage);
  }

  private static void startNotificationListenerSettings(Context context) {
    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    context.startActivity(intent);
  }
}
