package com.obberix.app.modules.like_me;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.like_me.adapters.MatchesAdapter;
import com.obberix.app.modules.like_me.api.LikeMeApiClient;
import com.obberix.app.modules.like_me.handlers.LikeMeResponseHandler;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;

/**
 * Paged list of matches shown in a one-column grid, with a footer row the adapter can report.
 */
public class MatchesActivity extends BaseActivity
{
    /**
     * Pages start at 1. onCreate loads page 1 and nextPage loads each one after it.
     */
    private int page = 1;
    private MatchesAdapter adapter = new MatchesAdapter();

    // Views
    private TextView mNoMatches;
    private Button mSearch;
    private RecyclerView mMatches;
    private LinearLayout mNoMatchesLayout;

    /**
     * Failure on the first page and an empty result both show the no-matches layout and hide the list.
     */
    private void populateFriends() {
        final int requestedPage = page;
        LikeMeApiClient.getInstance().getMatches(page, new LikeMeResponseHandler() {
            public void onFailure(String[] error_messages) {
                // A failed page is asked for again by the next "more".
                if (page > 1) page--;
                if (requestedPage == 1) {
                    mNoMatchesLayout.setVisibility(View.VISIBLE);
                    mMatches.setVisibility(View.GONE);
                }
            }

            // The count passed in, not users.length, decides whether the result counts as empty.
            // Both are handed to the adapter.
            public void onSuccess(User[] users, int count) {
                if (count == 0) {
                    mNoMatchesLayout.setVisibility(View.VISIBLE);
                    mMatches.setVisibility(View.GONE);
                } else {
                    // Update the data
                    adapter.updateData(users, count);
                }
            }
        });
    }

    private void setRecyclerViewLayout()
    {
        int orientation = getResources().getConfiguration().orientation;

        // Span count 1 gives one item per row. getSpanSize returns 1 for every position except the
        // adapter's footer.
        final GridLayoutManager manager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);

        mMatches.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                int spanSize = 1;
                MatchesAdapter mAdapter = (MatchesAdapter) mMatches.getAdapter();
                // Reads the adapter from the view at call time, and the null check covers calls
                // made before an adapter is set.
                if (mAdapter != null && mAdapter.isFooter(position))
                    spanSize = manager.getSpanCount();

                return spanSize;
            }
        });
    }

    @Override
    public int getActivityLayout()
    {
        return R.layout.content_matches;
    }

    @Override
    public boolean isBackNavigation()
    {
        return true;
    }

    @Override
    protected int getActiveMenuItemId()
    {
        return R.id.nav_like_me;
    }

    /**
     * The page is advanced before fetching, so the request asks for the page after the one last
     * loaded.
     */
    public void nextPage()
    {
        ++page;

        populateFriends();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Check the user login
        if (!this.checkUserLogin(true))
            return;

        // No Matches Layout
        mNoMatchesLayout = findViewById(R.id.no_matches_layout);
        mNoMatchesLayout.setVisibility(View.GONE);

        mNoMatches = findViewById(R.id.no_matches);

        // Matches View
        mMatches = findViewById(R.id.matches);
        mMatches.setHasFixedSize(true);
        mMatches.setAdapter(adapter);

        // Search button to search
        mSearch = findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener()
        {
            // Open the search page
            public void onClick(View v)
            {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        // Set the recycler layout
        setRecyclerViewLayout();

        // Initial population
        populateFriends();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Clears the adapter's data before the base class tears down.
        adapter.clearData();

        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Hide items
        for (int i =0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected LanguagePages setLanguages()
    {
        LanguagePages lang = super.setLanguages();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(lang.get("page_matches", getTitle().toString()));
        }

        mNoMatches.setText(lang.get("no_matches", getString(R.string.no_matches)));
        mSearch.setText(lang.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        return lang;
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);

        // Move the page far ahead to stop loading more
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            page = 1000000;
        }
    }
}
