/*
 * Shows an indeterminate spinner progress dialog with an optional title and message passed through
 * fragment arguments. The hosting activity is expected to implement Client. onAttach captures it,
 * configure lets it adjust or replace the dialog before display, and onCancel reports cancellation
 * to it; onDetach drops the reference. Title and message are read from the arguments in onCreate,
 * which runs before onCreateDialog builds the dialog.
 */
package com.britetix.assist.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.britetix.assist.ui.util.FragmentUtils;
import com.britetix.assist.util.Maybe;

public class ProgressDialogFragment extends DialogFragment {
    private final static String ARG_TITLE = "TITLE";
    private final static String ARG_MESSAGE = "MESSAGE";

    public interface Client {
        ProgressDialog configureProgressDialog(ProgressDialog progressDialog);
        void onProgressDialogCancel();
    }

    // Null title or message are left out of the arguments.
    public static ProgressDialogFragment create(String title, String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();

        Bundle arguments = new Bundle();
        if (title != null) {
            arguments.putString(ARG_TITLE, title);
        }
        if (message != null) {
            arguments.putString(ARG_MESSAGE, message);
        }

        fragment.setArguments(arguments);

        return fragment;
    }

    public static ProgressDialogFragment create(String message) {
        return create(null, message);
    }

    /**
     * Holds the client only between onAttach and onDetach. Outside that window the callbacks are
     * skipped instead of failing.
     */
    private Maybe<ProgressDialogFragment.Client> client = new Maybe<Client>();

    private Maybe<String> title = new Maybe<String>();
    private Maybe<String> message = new Maybe<String>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        client = new Maybe<Client>(FragmentUtils.ThrowIfActivityDoesNotImplementInterface(context, Client.class));
    }

    @Override
    public void onDetach() {
        client = new Maybe<Client>();

        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A cancelable dialog can be closed with Back, which leads to onCancel and from there to
        // the client.
        setCancelable(true);

        // A fragment created without create() has null arguments, and both fields then wrap null.
        title = new Maybe<String>(getArguments() != null ? getArguments().getString(ARG_TITLE) : null);
        message = new Maybe<String>(getArguments() != null ? getArguments().getString(ARG_MESSAGE) : null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme() returns the fragment's style theme, which is 0 unless set, so the dialog
        // falls back to the context's default dialog theme.
        return configure(new ProgressDialog(getContext(), getTheme()));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (client.hasValue()) {
            client.value().onProgressDialogCancel();
        }
    }

    @SuppressWarnings("JavaDoc")
    protected ProgressDialog configure(ProgressDialog dialog) {
        if (title.hasValue()) {
            dialog.setTitle(title.value());
        }

        if (message.hasValue()) {
            dialog.setMessage(message.value());
        }

        // ProgressDialog dialog.setIndeterminate(bool indeterminate) manual = false, spinner = true
        dialog.setIndeterminate(true);
        // ProgressDialog dialog.setProgressStyle(ProgressDialog.STYLE_ HORIZONTAL, SPINNER)
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The client runs last, so its changes override the title, message and style set above,
        // and the dialog it returns is the one that is shown.
        return client.hasValue() ? client.value().configureProgressDialog(dialog) : dialog;
    }
}
