/*
 * Shows the user's kisses in two swipeable tabs, inbox and outbox, with a tab strip bound to the
 * pager. onCreate sets up the pager only after checkUserLogin(true) returns true. Each page is a
 * KissesFragment made for its type, and the tab titles and action bar title come from
 * LanguagePages with string resources as fallbacks.
 */
package com.obberix.app.modules.kisses;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;

import androidx.appcompat.app.ActionBar;

public class KissesActivity extends BaseActivity {

    ViewPager pager;
    PagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the login check fails, the method returns before the pager is found, so no tabs are
        // created.
        if (!this.checkUserLogin(true))
            return;

        pager = (ViewPager) findViewById(R.id.pager);

        pagerAdapter = new KissesFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        tabs.setViewPager(pager);
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_kisses;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means this screen shows no options menu.
        return false;
    }

    private class KissesFragmentPagerAdapter extends FragmentPagerAdapter {

        KissesFragmentPagerAdapter(FragmentManager fragmentManager) {
            // The second argument is the adapter's behavior mode. Value 1 is
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible tab's fragment is
            // resumed.
            super(fragmentManager, 1);
        }

        @Override
        public Fragment getItem(int index) {
            String type = "inbox";
            // Index 1 gives "outbox". Case 1 falls through into default, which only breaks, so
            // index 0 and any other index give "inbox".
            switch (index) {
                case 0:
                    type = "inbox";
                    break;

                case 1:
                    type = "outbox";

                default:
                    break;
            }
            return KissesFragment.newInstance(type);
        }

        @Override
        public int getCount() {
            // The count must match the cases above, because positions 0 and 1 are the only ones
            // with their own type and title.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            LanguagePages lang = LanguagePages.getInstance();

            switch (position) {
                case 0:
                    return lang.get("title_kisses_for_me", getString(R.string.kisses_activity));
                case 1:
                    return lang.get("title_kisses_from_me", getString(R.string.kisses_activity_from_me));
                default:
                    // Any position other than 1 gets the inbox title, the same as in getItem.
                    return lang.get("title_kisses_for_me", getString(R.string.kisses_activity));
            }
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_kisses;
    }

    @Override
    protected LanguagePages setLanguages() {
        // The parent sets the shared texts first; the action bar title then uses the "kisses" key,
        // or menu_kisses when that key is missing.
        LanguagePages lang = super.setLanguages();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(lang.get("kisses", getString(R.string.menu_kisses)));
        }
        return lang;
    }
}
