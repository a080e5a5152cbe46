/*
 * Lists the signed-in user's settings entries in a single-column RecyclerView through
 * SettingsAdapter. onCreate stops early unless checkUserLogin(true) succeeds, then builds
 * localized labels, adding "My profile" only when the "users" module is active, so every later
 * entry moves down one position when that module is off. setLanguages updates the action bar title
 * and asks the adapter to redraw, and onPrepareOptionsMenu hides every menu item.
 */
package com.obberix.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.adapters.SettingsAdapter;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends BaseActivity {

    /**
     * Created with the activity so setLanguages can notify it even before onCreate has set its
     * data.
     */
    private SettingsAdapter adapter = new SettingsAdapter();

    private RecyclerView mSettingsView;

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        // Both orientations give a span count of 1, so the grid is always one column.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this, (orientation == Configuration.ORIENTATION_PORTRAIT) ? 1 : 1, GridLayoutManager.VERTICAL, false);
        mSettingsView.setLayoutManager(mGridLayoutManager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup is skipped when the login check fails, leaving the list without an adapter or
        // layout manager.
        if (!checkUserLogin(true)) {
            return;
        }

        mSettingsView = (RecyclerView) findViewById(R.id.settings);
        mSettingsView.setHasFixedSize(true);

        LanguagePages languages = LanguagePages.getInstance();
        ArrayList<String> arr = new ArrayList<>();
        List<String> activeModulesArr = Arrays.asList(Base.getActiveModules());
        // The first entry depends on the active modules: without "users", "Change email" moves to
        // index 0.
        if (activeModulesArr.contains("users")) {
            arr.add(languages.get("page_my_profile", getString(R.string.action_my_profile)));
        }
        // Each label falls back to the string resource when LanguagePages has no translation.
        arr.add(languages.get("page_settings_change_email", getString(R.string.action_change_mail)));
        arr.add(languages.get("page_settings_change_password", getString(R.string.action_change_password)));
        arr.add(languages.get("page_settings_change_lang", getString(R.string.action_select_language)));
        arr.add(languages.get("text_feedback", getString(R.string.text_feedback)));
        arr.add(languages.get("text_push_notifications", getString(R.string.text_push_notifications)));
        arr.add(languages.get("btn_logout", getString(R.string.action_logout)));
        String[] styles = arr.toArray(new String[0]);
        adapter.setData(styles);
        mSettingsView.setAdapter(adapter);

        // The layout manager is set after the adapter; the RecyclerView draws nothing until it has
        // both.
        setRecyclerViewLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Adapter data is cleared before the base class tears down.
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int size = menu.size();
        // Every inherited menu item is hidden on this screen, whatever the base activity adds.
        for (int i = 0; i < size; i++) {
            MenuItem mi = menu.getItem(i);
            mi.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected LanguagePages setLanguages() {
        LanguagePages lp = super.setLanguages();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(lp.get("page_settings", getTitle().toString()));
        }
        // Rebinds rows with the data the adapter already holds; the labels themselves were built
        // in onCreate.
        adapter.notifyDataSetChanged();
        return lp;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_settings;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_settings;
    }
}
