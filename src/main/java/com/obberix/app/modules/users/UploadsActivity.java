/*
 * Screen with two swipeable tabs of uploads, incoming and outgoing, shown through a ViewPager and
 * a PagerSlidingTabStrip. onCreate returns early when checkUserLogin(true) fails, and in that case
 * no pager or tabs are set up. Each page is an UploadsFragment whose flag is false for the first
 * tab and true for the second. Tab titles come from LanguagePages, with string resources as
 * fallbacks.
 */
package com.obberix.app.modules.users;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;

public class UploadsActivity extends BaseActivity {


    ViewPager pager;
    androidx.viewpager.widget.PagerAdapter pagerAdapter;


    @Override
    public int getActivityLayout() {
        return R.layout.content_uploads;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_uploads;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If user is NOT logged in then exit from here
        if (!checkUserLogin(true))
            return;

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter =
                new UploadsFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        // The strip reads page count and titles from the pager's adapter, so the adapter has to be
        // attached before this call.
        tabs.setViewPager(pager);
    }






    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }


    /**
     * Set label values to language set
     */
    @Override
    protected LanguagePages setLanguages() {
        LanguagePages languages = super.setLanguages();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(languages.get("files", getString(R.string.menu_files)));
        }

        return languages;

    }



    private class UploadsFragmentPagerAdapter extends FragmentPagerAdapter {

        public UploadsFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The flag is true only for position 1: position 0 gives false, and position 1 gives
            // true.
            return UploadsFragment.newInstance(position != 0 && position == 1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            LanguagePages languages = LanguagePages.getInstance();

            // Any position other than 0 or 1 falls back to the incoming title; getCount reports
            // only two pages.
            switch (position) {
                case 0:
                    return languages.get("title_incoming_uploads", getString(R.string.action_incoming_uploads));
                case 1:
                    return languages.get("title_outgoing_uploads", getString(R.string.action_outgoing_uploads));
                default:
                    return languages.get("title_incoming_uploads", getString(R.string.action_incoming_uploads));
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

}
