/*
 * Base for pairing-guide pages that show a web animation or an image, chosen by the device's
 * PairingGuideType. The device is looked up from the guide_id extra of the hosting activity's
 * intent, so that extra must be present before any view work. onCreateView inflates the matching
 * layout and binds the text, retry and cancel controls before setting the arrows. onStart pushes
 * the result code and swipe setting, then starts the web animation or image. Retry closes the
 * activity with the subclass's pairing method as its result code and the device numeric id as
 * data, which PairingListActivity uses to restart pairing.
 */
package com.britetix.assist.ui.guide.pairing;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.guide.GuideFragment;
import com.britetix.assist.ui.guide.GuideFragmentActivity;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.FontSetter;

public abstract class PairingFragment extends GuideFragment {

    /**
     * Bound only for IMAGE pages; stays null otherwise.
     */
    protected TextView mTextView;
    protected ImageView mImageView;
    /**
     * Set in initGuideControls and read by updateNavigationArrows, so controls must be bound
     * before the arrows update.
     */
    private View retryView;
    private View cancelView;

    /**
     * setupViews runs inside the constructor, before any view exists and before subclass field
     * initialisers run, so an override cannot rely on its own initialised fields.
     */
    public PairingFragment() {
        setupViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the page is attached later by the pager.
        View transformation = inflater.inflate(getLayout(), null, false);
        FontSetter.setRobotoLight(transformation);

        // For NONE nothing is set up, so both views stay null, and updateImageView then does
        // nothing.
        switch (getGuideType()) {
            case WEB:
                initGuideWebView(transformation, getHtml());
                initViewSize(transformation);
                break;
            case IMAGE:
                mTextView = (TextView) transformation.findViewById(R.id.guide_view_text);
                mImageView = (ImageView) transformation.findViewById(R.id.guide_view_animation_image);
                break;
            default:
                break;
        }

        // The order matters: initGuideControls binds retryView and cancelView, and
        // updateNavigationArrows then uses them.
        initGuideTexts(transformation);
        initGuideControls(transformation);
        updateNavigationArrows();
        return transformation;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((GuideFragmentActivity) getActivity()).setResultCode(mResult);
        setSwipeNavigation(isSwipePossible());
        // Runs on every start, so the animation restarts when the user comes back to the screen.
        updateImageOrAnimation();
    }

    /**
     * Hook called from the constructor; empty by default.
     */
    protected void setupViews() {
    }

    @Override
    protected int getLayout() {
        // NONE also gets the image layout, so the retry and cancel views still exist for every
        // type.
        switch (getGuideType()) {
            case WEB:
                return R.layout.pairing_activity_web;
            case IMAGE:
                return R.layout.pairing_activity_image;
            default:
                return R.layout.pairing_activity_image;
        }
    }

    @Override
    protected void initGuideControls(View transformation) {
        super.initGuideControls(transformation);
        // Every layout from getLayout must contain pairing_retry and pairing_cancel, because a
        // missing id makes setOnClickListener fail.
        retryView = transformation.findViewById(R.id.pairing_retry);
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryPressed();
            }
        });

        cancelView = transformation.findViewById(R.id.pairing_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes without setting a new result here.
                getActivity().finish();
            }
        });
    }

    protected void updateImageOrAnimation() {
        switch (getGuideType()) {
            case WEB:
                updateWebView(mHtml);
                break;
            case IMAGE:
                updateImageView();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when mImageView is null, which is the case for WEB and NONE pages.
     */
    protected void updateImageView() {
        if (mImageView != null) {
            Drawable image = AppCompatResources.getDrawable(mImageView.getContext(), getImageResource());
            mImageView.setImageDrawable(image);

            // Frame animations must be started explicitly; a static drawable is just shown.
            if (image instanceof AnimationDrawable) {
                ((AnimationDrawable) image).start();
            }
        }
    }

    protected BritetixDevices getDeviceType() {
        int guideId = getGuideId();
        return BritetixDevices.tryObtainFromDeviceNameResource(getActivity(), guideId);
    }

    @Override
    protected void initGuideTexts(View transformation) {
        int textId = getGuideText();
        TextView textView = (TextView) transformation.findViewById(R.id.guide_view_text);

        if (textId != 0) {
            // The guide text is a format string whose argument is the device name from guide_id,
            // e.g. a pattern with %1$s gets that name filled in.
            textView.setText(getResources().getString(textId, getString(getGuideId())));
        }

        textView.setVisibility(textId == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void updateNavigationArrows() {
        super.updateNavigationArrows();

        boolean showRetryAndManual = isRetryAndManualVisible();
        // GONE rather than INVISIBLE, so pages that hide retry and cancel do not keep empty space
        // for them.
        retryView.setVisibility(showRetryAndManual ? View.VISIBLE : View.GONE);
        cancelView.setVisibility(showRetryAndManual ? View.VISIBLE : View.GONE);

        ((TextView) leftNavigationButton).setText(getNavigationLeftString());
    }

    private int getGuideId() {
        // Fails if the hosting intent has no extras; -1 is used only when guide_id alone is
        // missing.
        return getActivity().getIntent().getExtras().getInt("guide_id", -1);
    }

    private PairingGuideType getGuideType() {
        // Recomputed from the intent on every call, so getLayout, onCreateView and onStart agree
        // while the intent is unchanged.
        return getDeviceType().pairingGuideType();
    }

    /**
     * Result code sent on retry; Bluetooth by default, and a subclass may return
     * LAUNCH_NFC_PAIRING to retry through NFC.
     */
    protected int getRetryPairingMethod() {
        return PairingListActivity.LAUNCH_BLUETOOTH_PAIRING;
    }

    /**
     * 0 hides the guide text line.
     */
    protected int getGuideText() {
        return 0;
    }

    /**
     * Label for the left arrow; subclasses can replace the default "previous" text.
     */
    protected int getNavigationLeftString() {
        return R.string.previous;
    }

    protected int getImageResource() {
        return R.drawable.background;
    }

    /**
     * Retry and cancel are hidden unless a subclass turns them on.
     */
    protected boolean isRetryAndManualVisible() {
        return false;
    }

    private void retryPressed() {
        // Records a false page result first; the activity result code is then set to the retry
        // method so the caller restarts pairing.
        setResultCode(false);

        Intent data = new Intent();
        int guideId = getGuideId();
        // Lets PairingListActivity rebuild the device, e.g. LAUNCH_BLUETOOTH_PAIRING with a valid
        // id makes it call PairingActivity.startForResult with NFC off.
        data.putExtra("device_id", BritetixDevices.tryObtainFromDeviceNameResource(getActivity(), guideId).numericId());
        getActivity().setResult(getRetryPairingMethod(), data);
        getActivity().finish();
    }
}
