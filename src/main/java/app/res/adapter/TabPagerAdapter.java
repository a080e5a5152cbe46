/*
 * Supplies a fragment pager with pages and tab titles from two lists. addFragment fills both lists
 * in step, so a given position means the same page in getItem, getCount and getPageTitle.
 */
package app.res.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment pager adapter that keeps its fragments together with their page titles.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * Kept parallel to pageTitles: addFragment is the only writer and appends to both, so their
     * sizes stay equal and getPageTitle stays in range for any position below getCount.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> pageTitles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        pageTitles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to getCount() minus one makes the list throw
        // IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles.get(position);
    }
}
