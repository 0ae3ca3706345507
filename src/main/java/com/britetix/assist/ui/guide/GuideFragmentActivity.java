/*
 * Hosts a multi-page guide in a swipeable pager: start() puts an optional guide id into the
 * intent, onCreate inflates the pager layout, and setUpViews picks the page fragments for that id
 * and hands them to the nested adapter. The adapter also listens for page changes, so each
 * GuideFragment hears when it becomes shown or hidden. A boolean flag, set by pages through
 * setResultCode, decides whether leaving through back or the home button reports
 * RESULT_FIRST_USER.
 */
package com.britetix.assist.ui.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.britetix.assist.app.ScreenId;
import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.ui.guide.info.fmc.FMCGuideS1Fragment;
import com.britetix.assist.ui.guide.info.fmc.FMCGuideS2Fragment;
import com.britetix.assist.ui.guide.info.fmc.FMCGuideS3Fragment;
import com.britetix.assist.ui.guide.info.fmc.FMCGuideS4Fragment;
import com.britetix.assist.ui.guide.info.fmj.FMJGuideS1Fragment;
import com.britetix.assist.ui.guide.info.fmj.FMJGuideS2Fragment;
import com.britetix.assist.ui.guide.info.fmj.FMJGuideS3Fragment;
import com.britetix.assist.ui.guide.info.rd.RDGuideS1Fragment;
import com.britetix.assist.ui.guide.info.rd.RDGuideS2Fragment;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.FontSetter;
import com.lanvobex.jabraassist.views.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity which supports multi-page navigation.
 */
@SuppressWarnings("ConstantConditions")
public class GuideFragmentActivity extends ActivityBase {
    /**
     * Intent extra key; the three constants below are the values setUpViews matches against it.
     */
    private static final String EXTRA_GUIDE_ID = "guide_id";
    private static final String EXTRA_GUIDE_ID_FMJ = "guide_fmj";
    private static final String EXTRA_GUIDE_ID_FMC = "guide_fmc";
    private static final String EXTRA_GUIDE_ID_RD = "guide_rd";

    protected PairingPagerAdapter mPairingPagerAdapter;

    /**
     * Filled lazily by getViewPager, not in onCreate.
     */
    private CustomViewPager mPager;
    private boolean mResultCode;
    /**
     * Holds what initialisePaging returns; stays UNKNOWN when the guide id matches no case.
     */
    private ScreenId screenId = ScreenId.UNKNOWN;

    /**
     * Starts the guide activity for the given guide id.
     */
    public static void start(Context context, String guideId) {
        Intent intent = new Intent(context, GuideFragmentActivity.class);
        // A null id leaves the extra out, so setUpViews matches no case and the pager opens empty.
        if (guideId != null) {
            intent.putExtra(EXTRA_GUIDE_ID, guideId);
        }
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_pager);

        // Must follow setContentView, because getViewPager looks up R.id.pager in that layout.
        screenId = initialisePaging();
    }

    public CustomViewPager getViewPager() {
        // A null lookup result is not cached, so a later call tries again.
        if (mPager == null) {
            mPager = findViewById(R.id.pager);
        }
        return mPager;
    }

    @Override
    public void onBackPressed() {
        // With the flag set, back finishes with RESULT_FIRST_USER and clears the flag; otherwise
        // the default back handling runs.
        if (mResultCode) {
            setResult(Activity.RESULT_FIRST_USER);
            finish();
            setResultCode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home always finishes, but reports RESULT_FIRST_USER only when the flag is set.
                if (mResultCode) {
                    setResult(Activity.RESULT_FIRST_USER);
                }
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Relies on the adapter created in initialisePaging during onCreate.
     */
    public void addNewFragment(GuideFragment fragment) {
        mPairingPagerAdapter.addNewFragment(fragment);
    }

    public void setResultCode(boolean resultCode) {
        mResultCode = resultCode;
    }

    /**
     * Initialises the ViewPagers fragment adapter, its views, and controls.
     *
     * @return screen ID of the current intent/class.
     */
    private ScreenId initialisePaging() {
        mPairingPagerAdapter = new PairingPagerAdapter(getSupportFragmentManager());

        final ViewPager viewPager = getViewPager();
        // Registering the adapter as listener is what makes swipes reach onPageSelected and the
        // pages' visibility callbacks.
        viewPager.addOnPageChangeListener(mPairingPagerAdapter);
        viewPager.setAdapter(mPairingPagerAdapter);
        // The page-change listener does not fire for the page shown at start, so this posted call
        // marks that page visible once; the count check avoids indexing an empty list when no
        // guide matched.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if (mPairingPagerAdapter.getCount() > 0) {
                    mPairingPagerAdapter.onPageSelected(viewPager.getCurrentItem());
                }
            }
        });

        ScreenId screenId = setUpViews();
        FontSetter.setRobotoLight(viewPager.getRootView());

        return screenId;
    }

    /**
     * Decide which guide pages to display, based on intent.
     *
     * @return New screen ID.
     */
    @CallSuper
    @NonNull
    protected ScreenId setUpViews() {
        ArrayList<GuideFragment> fragmentList = new ArrayList<>();
        // -1 marks that no guide matched, so the action bar title is left unchanged.
        @StringRes int guideTitle = -1;
        ScreenId screenId = ScreenId.UNKNOWN;

        // A null extra is mapped to an empty string before the switch, since switching on a null
        // String throws NullPointerException.
        String guide = getIntent().getStringExtra(EXTRA_GUIDE_ID);

        // check the parameter for guide type
        // based on the incoming parameter for type, assemble a list of
        // guide sections that is displayed in the view pager.

        switch (guide != null ? guide : "") {
            case EXTRA_GUIDE_ID_FMJ: {
                fragmentList.add(new FMJGuideS1Fragment());
                fragmentList.add(new FMJGuideS2Fragment());
                fragmentList.add(new FMJGuideS3Fragment());
                guideTitle = R.string.guide_fmj_title;
                screenId = ScreenId.FMJ_GUIDE;
                break;
            }
            case EXTRA_GUIDE_ID_FMC: {
                fragmentList.add(new FMCGuideS1Fragment());
                fragmentList.add(new FMCGuideS2Fragment());
                fragmentList.add(new FMCGuideS3Fragment());
                fragmentList.add(new FMCGuideS4Fragment());
                guideTitle = R.string.guide_fmc_title;
                screenId = ScreenId.FMC_GUIDE;
                break;
            }
            case EXTRA_GUIDE_ID_RD: {
                fragmentList.add(new RDGuideS1Fragment());
                fragmentList.add(new RDGuideS2Fragment());
                guideTitle = R.string.guide_rd_title;
                screenId = ScreenId.RD_GUIDE;
                break;
            }
        }

        // Runs even for an empty list, clearing any earlier pages.
        mPairingPagerAdapter.replaceFragments(fragmentList);

        if (guideTitle != -1) {
            setActionBarTitle(guideTitle);
        }

        return screenId;
    }

    public static class PairingPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        private List<GuideFragment> mFragmentArrayList = new ArrayList<>();
        private int prevSelected;

        public PairingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes the pager rebuild all pages after
            // notifyDataSetChanged, so a replaced list is really shown.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the instance kept in the list rather than creating a new one.
            return mFragmentArrayList.get(i);
        }

        @Override
        public int getCount() {
            return mFragmentArrayList.size();
        }

        public void addNewFragment(GuideFragment fragment) {
            mFragmentArrayList.add(fragment);
            notifyDataSetChanged();
        }

        public void replaceFragments(List<GuideFragment> fragments) {
            mFragmentArrayList.clear();
            mFragmentArrayList.addAll(fragments);
            notifyDataSetChanged();
        }

        /**
         * Notifies the selected fragment that it became visible and the previously selected one that it is hidden.
         * Implements OnPageChangeListener.
         * @param position Index of currently visible page
         */
        @Override
        public void onPageSelected(int position) {
            // Example: swiping from page 0 to 1 calls page 1 with true, then page 0 with false.
            // prevSelected starts at 0, so the initial posted call for position 0 only shows page
            // 0; the bounds check skips the old index if the list has since shrunk.
            mFragmentArrayList.get(position).onPageVisibility(true);

            if (prevSelected != position && prevSelected >= 0 && prevSelected < mFragmentArrayList.size()) {
                mFragmentArrayList.get(prevSelected).onPageVisibility(false);
            }
            prevSelected = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    }
}
