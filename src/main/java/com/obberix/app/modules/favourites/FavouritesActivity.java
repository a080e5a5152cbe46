/*
 * Screen listing the logged-in user's favourites in a RecyclerView backed by a FavouritesAdapter.
 * onCreate checks login, binds the views and starts populateData. populateData asks
 * FavouritesApiClient for the total count and, if it is positive, fetches one page through
 * populateFavourites and appends it to the adapter together with that total. The adapter's footer
 * button calls nextPage, which advances the page and repeats the count-then-list sequence, so each
 * page is added after those already shown. Either request failing shows the messages and swaps the
 * list for the empty layout.
 */
package com.obberix.app.modules.favourites;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.R;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * FavouritesActivity shows all current logged user favourites
 *
 *
 */
public class FavouritesActivity extends BaseActivity {

    /**
     * Created during construction with this activity as its context, so it exists before onCreate
     * attaches it to the RecyclerView.
     */
    private FavouritesAdapter adapter = new FavouritesAdapter(this);
    private RecyclerView mFavourites;
    private LinearLayout mNoFavouritesLayout;
    private TextView mNoFavourites;
    private Button mSearch;
    /**
     * Page number passed to getList; starts at 1 and nextPage raises it by one before each reload.
     */
    private int page = 1;

    /**
     * populateData loads the favourites count and shows either the list or the empty layout
     */
    private void populateData() {
        FavouritesApiClient.getInstance().getCount(new FavouritesResponseHandler() {
            @Override
            public void onSuccess(final int count) {
                // A count of zero hides the list and shows the empty layout without requesting any
                // page.
                if (count > 0) {
                    populateFavourites(count);
                } else {
                    mNoFavouritesLayout.setVisibility(View.VISIBLE);
                    mFavourites.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String[] messages) {
                showMessages(messages);
                mNoFavouritesLayout.setVisibility(View.VISIBLE);
                mFavourites.setVisibility(View.GONE);
            }
        });
    }

    private void populateFavourites(final int count) {
        // The count fetched just before is passed along so the adapter can compare it with the
        // items it holds and decide whether the footer's more button is shown, e.g. 25 total with
        // 10 loaded shows it.
        FavouritesApiClient.getInstance().getList(page, new FavouritesResponseHandler() {
            @Override
            public void onSuccess(Favourite[] favourites) {
                List<Favourite> favourites1 = new ArrayList<>();
                Collections.addAll(favourites1, favourites);

                // updateData appends rather than replaces, so successive pages accumulate in the
                // adapter.
                adapter.updateData(favourites1.toArray(new Favourite[]{}), count);
            }

            @Override
            public void onFailure(String[] messages) {
                showMessages(messages);
                mNoFavouritesLayout.setVisibility(View.VISIBLE);
                mFavourites.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a single-column vertical grid. In the span lookup, footer positions get manager.getSpanCount()
     * and every card gets 1.
     */
    private void setRecyclerViewLayout() {
        // Stash the current Configuration
        final Configuration currentConfiguration = getResources().getConfiguration();
        // Get Orientation from Configuration
        final int orientation = currentConfiguration.orientation;

        // Configure GridLayoutManager for the FavouritesAdapter
        final GridLayoutManager manager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        mFavourites.setLayoutManager(manager);

        // The lookup asks whichever adapter is attached at call time; with one column the footer's
        // span count and each card's span of 1 both fill the whole row.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                FavouritesAdapter adapter = (FavouritesAdapter) mFavourites.getAdapter();
                return adapter != null && adapter.isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_favourites;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_favourites;
    }

    /**
     * Called from the footer's more button; the count is requested again before the next page, so
     * the total used for the button is refreshed each time.
     */
    public void nextPage() {
        page++;

        populateData();
    }

    /**
     * onCreate called when the activity is first created, this is where activity
     * is initialized
     *
     * @param savedInstanceState  Bundle object that contains the saved data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // verify login
        if (! checkUserLogin(true)) return;

        mNoFavouritesLayout = (LinearLayout) findViewById(R.id.no_favourites_layout);
        mNoFavouritesLayout.setVisibility(View.GONE);
        mNoFavourites = (TextView) findViewById(R.id.no_favourites);
        mSearch = (Button) findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mFavourites = (RecyclerView) findViewById(R.id.favourites);
        mFavourites.setHasFixedSize(true);
        mFavourites.setAdapter(adapter);
        setRecyclerViewLayout();

        // Runs last because its callbacks change the visibility of mNoFavouritesLayout and
        // mFavourites, which must already be bound.
        populateData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.favourites_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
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
        // Hides every menu item, including those inflated from favourites_menu in
        // onCreateOptionsMenu, each time the menu is prepared.
        for( int i=0; i<menu.size(); i++ ) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            page = 1000000;
        }
    }

    @Override
    protected LanguagePages setLanguages() {
        LanguagePages pages = super.setLanguages();

        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(pages.get("page_favourites", getTitle().toString()));
        }

        mNoFavourites.setText(pages.get("no_favourites", getString(R.string.no_favourites)));
        mSearch.setText(pages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        return pages;
    }
}
