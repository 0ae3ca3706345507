/*
 * Hosts a guide as a pager of fragment pages chosen by the "guide_id" intent extra. It reports to
 * its caller whether any page raised a result flag. onCreate inflates the pager layout;
 * initialisePaging then creates the adapter, hooks a page-change listener, adds the pages through
 * setUpViews and marks the first page visible. Pages reach the pager through getViewPager and
 * report their flag through setResultCode. The back key and the home button read that flag to
 * decide whether to return result code 1.
 */
package com.britetix.assist.screen.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.britetix.assist.screen.MasterActivity;
import com.britetix.assist.screen.guide.info.fmc.FMCGuideS1Fragment;
import com.britetix.assist.screen.guide.info.fmc.FMCGuideS2Fragment;
import com.britetix.assist.screen.guide.info.fmc.FMCGuideS3Fragment;
import com.britetix.assist.screen.guide.info.fmc.FMCGuideS4Fragment;
import com.britetix.assist.screen.guide.info.fmj.FMJGuideS1Fragment;
import com.britetix.assist.screen.guide.info.fmj.FMJGuideS2Fragment;
import com.britetix.assist.screen.guide.info.fmj.FMJGuideS3Fragment;
import com.britetix.assist.screen.guide.info.rd.RDGuideS1Fragment;
import com.britetix.assist.screen.guide.info.rd.RDGuideS2Fragment;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.FontSetter;
import com.lanvobex.jabraassist.views.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class GuideFragmentActivity extends MasterActivity {
    private CustomViewPager mPager;
    protected CustomPagerAdapter mCustomPagerAdapter;
    private boolean mResultCode;

    public static void start(Context context, String guideId) {
        final Intent intent = new Intent(context, GuideFragmentActivity.class);
        // Without an id, no extra is put; setUpViews then matches no guide, leaving the pager
        // empty and the title unchanged.
        if (guideId != null) {
            intent.putExtra("guide_id", guideId);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        suppressSettingsMenu(); // remove options item menu
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pager);
        initialisePaging();
    }

    public CustomViewPager getViewPager() {
        // The pager is looked up lazily and cached, so it resolves only after setContentView has
        // inflated R.id.pager.
        if (mPager == null) {
            mPager = (CustomViewPager) findViewById(R.id.pager);
        }
        return mPager;
    }

    @Override
    public void onBackPressed() {
        // With the flag raised, back returns result code 1 and finishes, then clears the flag;
        // otherwise the default back handling runs.
        if (mResultCode) {
            setResult(1);
            finish();
            setResultCode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home always finishes, but it sets result 1 only when the flag is raised;
                // otherwise the activity's default result stands.
                if (mResultCode) {
                    setResult(1);
                }
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    public void addNewFragment(Fragment fr) {
        mCustomPagerAdapter.addNewFragment(fr);
    }

    public void setResultCode(boolean result) {
        this.mResultCode = result;
    }

    public class CustomPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Pages are held in insertion order, and the index in this list is the pager position.
         */
        private List<Fragment> fragments = new ArrayList<Fragment>();

        public CustomPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addNewFragment(Fragment fr) {
            // New pages start hidden; only the page-change listener or the first-page post marks
            // one visible.
            fr.setUserVisibleHint(false);
            fragments.add(fr);
            // This notifies the outer field rather than this, which works because that field is
            // this one adapter.
            mCustomPagerAdapter.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as removed on each data change, so it
            // asks getItem again and picks up added pages.
            return POSITION_NONE;
        }
        
        public List<Fragment> getFragments() {
            // This returns a copy, so callers can iterate while pages are being added without
            // touching the adapter's own list.
            ArrayList<Fragment> fragmentsCopy = new ArrayList<>();
            fragmentsCopy.addAll(fragments);
            return fragmentsCopy;
        }
    }

    private void initialisePaging() {
        mCustomPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager());

        getViewPager().setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // count walks the list in order, so only the selected index gets true; with four
                // pages and position 2, pages 0, 1 and 3 get false.
                int count = 0;
                for (Fragment fragment : mCustomPagerAdapter.getFragments()) {
                    fragment.setUserVisibleHint(position == count++);
                }
            }
        });
        // The listener is attached before the adapter and the pages are added after it; each
        // addition then refreshes the pager through notifyDataSetChanged.
        getViewPager().setAdapter(mCustomPagerAdapter);

        setUpViews();

        final View view = getViewPager().getRootView();
        FontSetter.setRobotoLight(view);
        // make first screen visible
        view.post(new Runnable() {
            @Override
            public void run() {
                // This guard covers an unknown or missing guide id, where no pages were added.
                if (mCustomPagerAdapter.getCount() > 0)
                    mCustomPagerAdapter.getFragments().get(0).setUserVisibleHint(true);
            }
        });
    }

    protected void setUpViews() {
        // The value -1 means no guide matched, and then the action bar title is left alone.
        int titleResourceId = -1;
        String extra = getIntent().getStringExtra("guide_id");
        // A null extra is mapped to "" because switching on a null String throws
        // NullPointerException.
        switch (extra == null ? "" : extra) {
            case "guide_fmj":
                mCustomPagerAdapter.addNewFragment(new FMJGuideS1Fragment());
                mCustomPagerAdapter.addNewFragment(new FMJGuideS2Fragment());
                mCustomPagerAdapter.addNewFragment(new FMJGuideS3Fragment());
                titleResourceId = R.string.guide_fmj_title;
                break;
            case "guide_fmc":
                mCustomPagerAdapter.addNewFragment(new FMCGuideS1Fragment());
                mCustomPagerAdapter.addNewFragment(new FMCGuideS2Fragment());
                mCustomPagerAdapter.addNewFragment(new FMCGuideS3Fragment());
                mCustomPagerAdapter.addNewFragment(new FMCGuideS4Fragment());
                titleResourceId = R.string.guide_fmc_title;
                break;
            case "guide_rd":
                mCustomPagerAdapter.addNewFragment(new RDGuideS1Fragment());
                mCustomPagerAdapter.addNewFragment(new RDGuideS2Fragment());
                titleResourceId = R.string.guide_rd_title;
                break;
        }

        if (titleResourceId != -1)
            getSupportActionBar().setTitle(getResources().getText(titleResourceId));
    }
}
