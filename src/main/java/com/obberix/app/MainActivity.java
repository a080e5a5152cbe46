package com.obberix.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obberix.app.adapters.MainAdapter;
import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Home feed of the logged-in user: the people found by users/search, one page at a time. Opened
 * from SearchActivity it carries that screen's filters (a JSON map under "filters") and shows what
 * they find; without them the search has no filters.
 */
public class MainActivity extends BaseActivity {
	private static final String SEARCH_FILTERS = "filters";

	private static final int COLUMN_OF_PORTRAIT = 1;
	private static final int COLUMN_OF_LANDSCAPE = 2;

	private MainAdapter adapter = new MainAdapter(this);

	private RecyclerView mUsers;
	private TextView mNoUsers;

	private HashMap<String, String> filters = new HashMap<>();

	/**
	 * Pages are numbered from 1; nextPage asks for the following one and the adapter appends it.
	 */
	private int page = 1;

	@Override
	protected int getActiveMenuItemId() {
		return R.id.nav_home;
	}

	@Override
	public int getActivityLayout() {
		return R.layout.content_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Guests are sent to StartActivity.
		if (!checkUserLogin(true)) return;

		mNoUsers = (TextView) findViewById(R.id.no_users);
		mNoUsers.setVisibility(View.GONE);

		mUsers = (RecyclerView) findViewById(R.id.users);
		mUsers.setHasFixedSize(true);
		mUsers.setAdapter(adapter);
		setRecyclerViewLayout();

		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey(SEARCH_FILTERS)) {
			Type type = new TypeToken<HashMap<String, String>>(){}.getType();
			HashMap<String, String> searchFilters = new Gson().fromJson(b.getString(SEARCH_FILTERS), type);
			if (searchFilters != null) {
				filters = searchFilters;
			}
		}

		populateUsers();
	}

	/**
	 * Called from the adapter's "more" button.
	 */
	public void nextPage() {
		page++;

		populateUsers();
	}

	private void populateUsers() {
		UsersApiClient.getInstance().getUsers(filters, page, new UsersResponseHandler() {
			@Override
			public void onSuccess(User[] users, int count) {
				// A zero total means nobody matches: the list gives way to the empty-state text.
				if (count == 0) {
					mNoUsers.setVisibility(View.VISIBLE);
					mUsers.setVisibility(View.GONE);
					return;
				}

				mNoUsers.setVisibility(View.GONE);
				mUsers.setVisibility(View.VISIBLE);

				// count is the total found, which decides whether the footer shows "more".
				adapter.updateData(users, count);
			}

			@Override
			public void onFailure(String[] errors) {
				// A failed page is asked for again by the next "more".
				if (page > 1) page--;
				showMessages(errors);
			}
		});
	}

	private void setRecyclerViewLayout() {
		int orientation = getResources().getConfiguration().orientation;
		int numberOfColumns = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? COLUMN_OF_LANDSCAPE : COLUMN_OF_PORTRAIT;

		final GridLayoutManager manager = new GridLayoutManager(this, numberOfColumns, GridLayoutManager.VERTICAL, false);
		mUsers.setLayoutManager(manager);

		// The footer with the "more" button takes a whole row.
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				MainAdapter adapter = (MainAdapter) mUsers.getAdapter();
				return (adapter != null && adapter.isFooter(position)) ? manager.getSpanCount() : 1;
			}
		});
	}

	@Override
	public void onDestroy() {
		adapter.clearData();
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	protected LanguagePages setLanguages() {
		LanguagePages pages = super.setLanguages();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(pages.get("find_people", getString(R.string.find_people)));
		}

		mNoUsers.setText(pages.get("no_users", getString(R.string.no_users)));

		return pages;
	}
}
