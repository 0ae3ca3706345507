/*
 * Pairing step that waits for the headset's Bluetooth audio link and then advances by itself. When
 * the fragment becomes visible it posts an AudioTester to its view. The tester checks
 * AudioManager.isBluetoothA2dpOn every 200 ms and calls nextPage once the link is on. Two flags
 * hold the shared state: mVisible tracks current visibility so the poller stops once the page is
 * hidden, and wasVisible lets only the first show, or a show after a hide, start a new poller.
 */
package com.britetix.assist.screen.guide.pairing.steps;

import android.content.Context;
import android.media.AudioManager;

import com.britetix.assist.screen.guide.pairing.PairingFragment;
import com.lanvobex.jabraassist.R;
import com.britetix.assist.diagnostics.AppLog;

public class PairingStep3SuccessFragment extends PairingFragment
{

    /**
     * Set on the first visible hint and cleared on the next hidden one, so repeated visible hints
     * do not start extra pollers.
     */
    private volatile boolean wasVisible;
    /**
     * Latest visibility from setUserVisibleHint; AudioTester reads it on each tick to decide
     * whether to keep polling.
     */
    private boolean          mVisible;

    {
        wasVisible = false;
        mVisible = false;
    }

    @Override
    protected void setupViews()
    {
        setResultCode(true);
    }

    @Override
    protected boolean isNavigationRightVisible()
    {
        return true;
    }

    @Override
    protected int getGuideText()
    {
        switch (getDeviceType())
        {
            case CLASSIC:
                return R.string.pairing_text_push_classic;

            case STYLE:
                return R.string.pairing_text_push_style;

            case MINI:
                return R.string.pairing_text_push_mini;

            case STEALTH:
                return R.string.pairing_text_push_stealth;
            case STORM:
                return R.string.pairing_text_push_storm;
            case CHARLIE:
                return R.string.pairing_text_push_boost;
            case HELENA:
                return R.string.pairing_text_push_helena;
        }

        // Any device type not listed above gets the speakerphone text.
        return R.string.pairing_text_push_speakerphone;
    }

    @Override
    protected String getHtml()
    {
        switch (getDeviceType())
        {
            case CLASSIC:
                return "file:///android_asset/html/html/animations/Classic/headset_android_push/headset_android_push.html";

            case STYLE:
                return "file:///android_asset/html/html/animations/Style/headset_android_B_push/headset_android_B_push.html";

            case MINI:
                return "file:///android_asset/html/html/animations/Mini/Mini_android_push/Mini_android_push.html";

            case STEALTH:
                return "file:///android_asset/html/html/animations/Stealth/Sophia_android_push/Sophia_android_push.html";

            case STORM:
                return "file:///android_asset/html/html/animations/Storm/Storm_push/Storm_push.html";
                
            case CHARLIE:
                return "file:///android_asset/html/html/animations/Boost/Boost_android_push/Boost_android_push.html";

        }

        // HELENA and unlisted types get an empty URL here rather than the base fragment's HTML.
        return "";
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

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        mVisible = isVisibleToUser;
        if (isVisibleToUser)
        {
            if (!wasVisible)
            {
                wasVisible = true;
                // Posting to the view runs the first check on the UI thread after the current
                // work, and requires getView to be non-null at this point.
                getView().post(new AudioTester());
            }
        }
        else
        {
            if (wasVisible)
            {
                wasVisible = false;
            }
        }
    }

    private class AudioTester implements Runnable
    {

        @Override
        public void run()
        {
            // Once the page is hidden the runnable returns without reposting, which ends the
            // polling loop.
            if (mVisible)
            {
                try
                {
                    AudioManager audio = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
                    if (audio.isBluetoothA2dpOn())
                    {
                        nextPage();
                    }
                    else
                    {
                        // Re-posts itself, so the check repeats every 200 ms while the page stays
                        // visible and A2DP stays off.
                        getView().postDelayed(this, 200);
                    }
                }
                catch (NullPointerException e)
                {
                    // If the fragment has lost its activity or view, the exception lands here and
                    // nothing is reposted, so polling stops.
                    AppLog.msg("Null pointer exception");
                }
            }
        }

    }

}
