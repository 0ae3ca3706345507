/*
 * Shows the pairing-failure step of the guide: it sets the step's result, asks the base fragment
 * to show the retry and manual options, and picks a guide text, an HTML animation from app assets
 * for each device type, and an image for each device type, falling back to the base fragment for
 * device types it does not list.
 */
package com.britetix.assist.screen.guide.pairing.steps;

import com.britetix.assist.screen.guide.pairing.PairingFragment;
import com.lanvobex.jabraassist.R;

public class PairingStep3FailedFragment extends PairingFragment
{

    @Override
    protected void setupViews()
    {
        // Reports true as the result code for this step, as the success steps do.
        setResultCode(true);
    }

    @Override
    protected boolean isRetryAndManualVisible()
    {
        return true;
    }

    @Override
    protected int getGuideText()
    {
        return R.string.pairing_text_s3e;
    }

    @Override
    protected String getHtml()
    {
        // HELENA and any other type not listed fall through to the base fragment's HTML.
        switch (getDeviceType())
        {
            case CLASSIC:
                return "file:///android_asset/html/html/animations/Classic/headset_connecting_fail/headset_connecting_fail.html";

            case STYLE:
                return "file:///android_asset/html/html/animations/Style/headset_fail_B/headset_fail_B.html";

            case MINI:
                return "file:///android_asset/html/html/animations/Mini/Mini_connecting_fail/Mini_connecting_fail.html";

            case STEALTH:
                return "file:///android_asset/html/html/animations/Stealth/Sophia_connecting_fail/Sophia_connecting_fail.html";

            case STORM:
                return "file:///android_asset/html/html/animations/Storm/Storm_connecting_fail/Storm_connecting_fail.html";
                
            case CHARLIE:
                return "file:///android_asset/html/html/animations/Boost/Boost_connecting_fail/Boost_connecting_fail.html";

        }
        return super.getHtml();
    }

    @Override
    protected int getImageResource()
    {
        // Only HELENA gets its own image here; every other type uses the base image.
        switch (getDeviceType())
        {
            case HELENA:
                return R.drawable.panel_connect_eclipse;

        }
        return super.getImageResource();
    }
}
