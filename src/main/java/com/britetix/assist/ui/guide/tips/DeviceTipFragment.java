/*
 * Shows a multi-step how-to page, where a subclass supplies title, header, body and image resource
 * ids for the protected step counter and this base class binds them into an inflated layout.
 * onCreateView finds the image, header and body views and fills texts, controls and navigation
 * labels. onStart reports the result code to the host and loads the image. Subclasses change step
 * and call updateUI to redraw everything for the new step. The host activity must be both a
 * GuideFragmentActivity and a DeviceTipFragmentClient, since both are cast without checks.
 */
package com.britetix.assist.ui.guide.tips;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.britetix.assist.ui.guide.GuideFragment;
import com.britetix.assist.ui.guide.GuideFragmentActivity;
import com.britetix.assist.ui.util.ViewUtils;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.FontSetter;

/**
 * A fragment with an image and the description - meant to show different how-to tips of a device
 */
public abstract class DeviceTipFragment extends GuideFragment {

    protected ImageView imageView;
    protected TextView headerView;
    protected TextView bodyView;
    /**
     * Counts from 1; step 1 gets the cancel label on the left, and step equal to numberOfSteps
     * gets the finish label on the right.
     */
    protected int step = 1;
    /**
     * Set once by the subclass constructor and only read by isLastStep.
     */
    private int numberOfSteps;

    public DeviceTipFragment(int numberOfSteps) {
        this.numberOfSteps = numberOfSteps;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(getLayout(), null, false);

        FontSetter.setRobotoLight(layout);

        imageView = ViewUtils.findTypedViewById(layout, R.id.guide_view_image);
        headerView = ViewUtils.findTypedViewById(layout, R.id.guide_view_head);
        bodyView = ViewUtils.findTypedViewById(layout, R.id.guide_view_text);

        // This runs after FontSetter, so the header ends up in the platform default typeface with
        // normal style, whatever FontSetter applied to it.
        headerView.setTypeface(null, Typeface.NORMAL);

        // Must follow the view lookups because initGuideTexts writes into headerView and bodyView.
        initGuideTexts(layout);
        initGuideControls(layout);
        updateNavigationArrows();

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        final GuideFragmentActivity activity = (GuideFragmentActivity) getActivity();
        // mResult is pushed to the host each time the fragment starts, so the host's result
        // follows the fragment's latest value.
        activity.setResultCode(mResult);

        setSwipeNavigation(isSwipePossible());

        // The image loads here rather than in onCreateView, so an animated image is restarted
        // every time the fragment starts again.
        updateImageOrAnimation();

    }

    @Override
    protected void initGuideControls(View layout) {
        super.initGuideControls(layout);
    }

    /**
     * Hook for subclasses; by default it only shows the current step's drawable.
     */
    protected void updateImageOrAnimation() {
        updateImageView();
    }

    protected void updateImageView() {
        if(imageView != null) {
            Drawable image = AppCompatResources.getDrawable(imageView.getContext(), getImageResource());
            imageView.setImageDrawable(image);

            // A frame animation drawable stays on its first frame unless started explicitly.
            if (image instanceof AnimationDrawable) {
                ((AnimationDrawable) image).start();
            }
        }
    }

    protected int getNavigationLeftString() {
        // For example, step 1 shows cancel and step 2 shows previous.
        return step == 1 ? R.string.map_button_cancel : R.string.previous;
    }

    protected int getNavigationRightString() {
        return isLastStep() ? R.string.pairing_guide_finish_button : R.string.next;
    }

    @Override
    protected void initGuideTexts(View layout) {

        // Throws ClassCastException if the host activity does not implement
        // DeviceTipFragmentClient.
        final int titleId = getGuideTitle();
        ((DeviceTipFragmentClient) getActivity()).setActionBarTitle(titleId);

        int headerResId = getGuideHeader();
        // A resource id of 0 means the step has no header, so the view is hidden rather than
        // showing empty text.
        if (headerResId != 0) {
            headerView.setText(headerResId);
        } else {
            headerView.setVisibility(View.GONE);
        }

        int resId = getGuideText();
        if (resId != 0) {
            bodyView.setText(resId);
        } else {
            bodyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateNavigationArrows() {
        super.updateNavigationArrows();
        ((TextView) leftNavigationButton).setText(getNavigationLeftString());
        ((TextView) rightNavigationButton).setText(getNavigationRightString());
    }

    /**
     * Called by subclasses after they change step. It reloads the image, texts and button labels
     * from the getters for the new step.
     */
    protected void updateUI() {
        updateImageView();
        initGuideTexts(getView());
        updateNavigationArrows();
    }

    protected boolean isLastStep() {
        // With numberOfSteps 6, this is true only at step 6.
        return step == numberOfSteps;
    }

    @Override
    protected boolean isNavigationLeftVisible() {
        return true;
    }

    @Override
    protected boolean isNavigationRightVisible() {
        return true;
    }

    @Override
    protected void nextPage() {
        // Default end of the guide, which finishes the host activity; subclasses reach this only
        // from their last step.
        getActivity().finish();
    }

    @Override
    protected void previousPage() {
        getActivity().finish();
    }

    // overrides
    protected int getGuideHeader() {
        // Returning 0 hides the header view; the same rule applies to getGuideText.
        return 0;
    }

    protected int getGuideText() {
        return 0;
    }

    protected int getImageResource() {
        return R.drawable.background;
    }

    protected int getGuideTitle() {
        return 0;
    }

    @Override
    protected int getLayout() {
        return R.layout.device_tip_guide;
    }

    /**
     * Implemented by the host activity so each step can set the action bar title.
     */
    public interface DeviceTipFragmentClient {
        void setActionBarTitle(int string);
    }
}
