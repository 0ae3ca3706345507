/*
 * Wizard step shown when newer firmware exists. It shows the device image and a message with the
 * device name, and enables back and a Next button labelled for downloading. Next is intercepted
 * with a disclaimer dialog. Returning true from onNext stops the activity from advancing on its
 * own, so only confirming the dialog moves the host to the download step.
 */
package com.britetix.assist.screen.device.firmwareupdate;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.assist.ui.util.ViewUtils;
import com.lanvobex.jabraassist.R;
import com.lanvobex.lib.utils.DialogBuilder;

public class FirmwareAvailableFragment extends FirmwareFragment {

    /**
     * Only the device id goes into the arguments; FirmwareFragment.onCreate reads it to fill
     * deviceName and imageResource before onCreateView uses them.
     */
    public static FirmwareAvailableFragment getInstance(int selectedDeviceId) {
        Bundle args = new Bundle();
        args.putInt("device_id", selectedDeviceId);

        FirmwareAvailableFragment fragment = new FirmwareAvailableFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.firmware_update_fragment_new_firmware_available, container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.firmware_update_download_image);
        imageView.setImageResource(imageResource);

        TextView textView = (TextView) rootView.findViewById(R.id.firmware_update_new_firmware_available_info);
        textView.setText(getString(R.string.Assist_Helena_162, deviceName));

        return rootView;
    }

    @Override
    protected boolean isBackEnabled() {
        return true;
    }

    @Override
    protected boolean hasCancelButton() {
        return false;
    }

    @Override
    protected boolean hasNextButton() {
        return true;
    }

    @Override
    protected int getNextResource() {
        return R.string.firmware_update_download_content;
    }

    /**
     * Called by the activity's Next click handler; returning true marks the click as handled, so
     * the wizard moves on only when the dialog's OK runnable calls the activity's onNext.
     */
    @Override
    public boolean onNext() {
        final TextView wv = new TextView(getActivity());

        // 5 dp in pixels is the vertical padding and four times it the horizontal, so a 10 px
        // result gives 10 px top and bottom and 40 px left and right.
        int padding = (int) ViewUtils.dpToPixels(5, getActivity());
        wv.setPadding(padding * 4, padding, padding * 4, padding);

        final String link = getString(R.string.fw_disclaimer_link);
        final String linkText = getString(R.string.fw_disclaimer_link_title);
        // The link is wrapped in an anchor tag and substituted into the dialog body before
        // Html.fromHtml parses it; LinkMovementMethod then makes the anchor respond to taps.
        final String htmlLink = "<a href='" + link + "'>" + linkText + "</a>";

        Spanned htmlContent = Html.fromHtml(getString(R.string.fw_disclaimer_dialog_body_auto, htmlLink));
        wv.setText(htmlContent);
        wv.setMovementMethod(LinkMovementMethod.getInstance());

        // Only an OK action is supplied; it casts the host to FirmwareUpdateActivity and calls its
        // onNext directly, moving from this step to the download step.
        DialogBuilder.showOkCancelDialog(getActivity(),
            getString(R.string.fw_disclaimer_dialog_title),
            wv,
            getString(R.string.fw_disclaimer_dialog_ok),
            getString(R.string.fw_disclaimer_dialog_cancel),
            new Runnable() {
                @Override
                public void run() {
                    ((FirmwareUpdateActivity) getActivity()).onNext();
                }
            });

        return true;
    }
}
