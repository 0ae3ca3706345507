/*
 * Pairing step shown after a successful connection. Each time it becomes visible it checks once
 * whether Bluetooth A2DP audio is on. If it is, it schedules nextPage 7 seconds later, and the
 * delayed runnable rereads wasVisible so that hiding the page before the delay ends cancels the
 * advance. If A2DP is off when the page appears, nothing is scheduled and the user moves on by
 * swipe or the navigation buttons. Animations and images are chosen for each device type.
 */
package com.britetix.assist.screen.guide.pairing.steps;

import android.content.Context;
import android.media.AudioManager;

import com.britetix.assist.screen.guide.pairing.PairingFragment;
import com.lanvobex.jabraassist.R;

public class PairingStep4SuccessFragment extends PairingFragment
{

    /**
     * Holds the latest visibility rather than a one-time flag; volatile, and read by the delayed
     * runnable.
     */
    private volatile boolean wasVisible = false;

    @Override
    protected void setupViews()
    {
        setResultCode(true);
    }

    @Override
    protected boolean isSwipePossible()
    {
        return true;
    }

    @Override
    protected boolean isNavigationLeftVisible()
    {
        return true;
    }

    @Override
    protected boolean isNavigationRightVisible()
    {
        return true;
    }

    @Override
    protected int getGuideText()
    {
        return R.string.pairing_text_s3;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Written before the check, so a hide sets it false and the pending runnable skips
        // nextPage.
        wasVisible = isVisibleToUser;
        if (isVisibleToUser)
        {
            AudioManager audio = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            // Checked once and not polled; a link that comes up while the page is already shown
            // does not trigger the advance until the page is shown again.
            if (audio.isBluetoothA2dpOn())
            {
                // go to the next page after a delay if still visible
                getView().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (wasVisible)
                        {
                            nextPage();
                        }
                    }
                }, 7000);
            }
        }
    }

    @Override
    protected String getHtml()
    {
        switch (getDeviceType())
        {
            case CLASSIC:
                return "file:///android_asset/html/html/animations/Classic/headset_connecting_success/headset_connecting_success.html";

            case STYLE:
                return "file:///android_asset/html/html/animations/Style/headset_success_B/headset_success_B.html";

            case MINI:
                return "file:///android_asset/html/html/animations/Mini/Mini_connecting_success/Mini_connecting_success.html";

            case STEALTH:
                return "file:///android_asset/html/html/animations/Stealth/Sophia_connecting_success/Sophia_connecting_success.html";

            case STORM:
                return "file:///android_asset/html/html/animations/Storm/Storm_connecting_success/Storm_connecting_success.html";
                
            case CHARLIE:
                return "file:///android_asset/html/html/animations/Boost/Boost_connecting_success/Boost_connecting_success.html";

        }
        // HELENA and unlisted types use the base fragment's HTML.
        return super.getHtml();
    }

    @Override
    protected int getImageResource()
    {
        switch (getDeviceType())
        {
            case HELENA:
                return com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_search_space;

        }
        return super.getImageResource();
    }
}
