/*
 * Shows the signed-in user's blacklist one server page at a time and lets the user pick entries
 * and remove them. populateData posts "blacklist/index" for the current page and passes the users
 * it parses to BlacklistAdapter. The adapter's More footer calls nextPage, which raises the page
 * and loads again. The options menu switches the adapter into delete mode. Done posts the checked
 * ids to "blacklist/remove", then reloads from page 1. Failures and empty results switch between
 * the list and the "no users" layout.
 */
package com.obberix.app.modules.blacklist;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;

import java.util.ArrayList;
import java.util.Map;

public class BlacklistActivity extends BaseActivity 
{
    /**
     * Page numbers start at 1 and increase with More; a removal starts again at 1. Each page is
     * appended to the adapter. count holds the server's total, not the number loaded.
     */
    private int page = 1;
    private int count = 0;

    private RecyclerView mBlacklist;
    private LinearLayout mNoUsersLayout;
    private TextView mNoUsers;
    private BlacklistAdapter adapter = new BlacklistAdapter(this);

    private static final int COLUMN_OF_LANDSCAPE = 1;
    private static final int COLUMN_OF_PORTRAIT = 1;

    private void populateData() 
    {
        RequestParams rp = new RequestParams();
        rp.put("page", page);
        rp.put("formatted", true);

        // Uses the API's page and total to fill or empty the screen.
        ApiClient.getInstance().post("blacklist/index", rp, new ApiResponseHandler() 
        {
            @Override
            public void onSuccess(Map<String, Object> response) 
            {
                ArrayList<Map<String, Object>> mData = null;
                Map<String, Object> mDataList = null;
                try 
                {
                    // A missing or wrongly typed "data" leaves mDataList null and shows the empty
                    // layout, not an error.
                    mDataList = (Map<String, Object>) response.get("data");
                } 
                catch (Exception e) 
                {
                }
                if (mDataList == null) 
                {
                    mNoUsersLayout.setVisibility(View.VISIBLE);
                    mBlacklist.setVisibility(View.GONE);
                    return;
                }
                try 
                {
                    // The number arrives as a Double, so 12.0 rounds to 12. If it can't be read,
                    // the crash is reported and count keeps its old value, which is 0 on a first
                    // load and so shows the empty layout.
                    count = (int) Math.round((Double) mDataList.get("count"));
                } 
                catch (Exception e) 
                {
                    Base.reportCrash(e);
                }
                if (count == 0) 
                {
                    mNoUsersLayout.setVisibility(View.VISIBLE);
                    mBlacklist.setVisibility(View.GONE);
                } 
                else 
                {
                    ArrayList<User> users = new ArrayList<>();
                    try 
                    {
                        mData = (ArrayList<Map<String, Object>>) mDataList.get("list");
                    } 
                    catch (Exception e) 
                    {
                    }
                    if (mData == null) 
                    {
                        showMessages(Base.getApiError());
                        mNoUsersLayout.setVisibility(View.VISIBLE);
                        mBlacklist.setVisibility(View.GONE);
                        return;
                    }
                    for (Map<String, Object> item : mData) 
                    {
                        // Entries without a "user" map are skipped, and a user that fails to load
                        // is reported and skipped. The page can therefore add fewer users than the
                        // server listed.
                        if (item.containsKey("user")) 
                        {
                            try 
                            {
                                users.add(new User().load((Map<String, Object>) item.get("user")));
                            } 
                            catch (Exception e) 
                            {
                                Base.reportCrash(e);
                            }
                        }
                    }
                    mNoUsersLayout.setVisibility(View.GONE);
                    mBlacklist.setVisibility(View.VISIBLE);
                    // Appends this page and replaces the total, which decides whether the More
                    // footer shows. A first page replaces the list (loaded again after a removal).
                    if (page == 1) adapter.clearData();
                    adapter.updateData(users, count);
                }
            }

            // Load failures step the page counter back so the same page is requested again; the
            // screen keeps whatever it already shows.
            @Override
            public void onFailure(Map<String, Object> response) 
            {
                if (page > 1) page--;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the login check fails, it returns before any views are bound or data requested.
        if (!checkUserLogin(true)) return;

        mNoUsersLayout = findViewById(R.id.no_users_layout);
        mNoUsersLayout.setVisibility(View.GONE);
        mNoUsers = findViewById(R.id.tvNoUsers);
        
        mBlacklist = findViewById(R.id.users_list_rv);
        mBlacklist.setHasFixedSize(true);
        mBlacklist.setAdapter(adapter);
        setRecyclerViewLayout();
        // Fetched last, after the adapter and layout manager are attached, so the reply has a list
        // to fill.
        populateData();
    }


    /**
     * Both column constants are currently 1, so the grid is one column in either orientation. The
     * lookup below still keeps the footer full width if they change.
     */
    private void setRecyclerViewLayout() {
        int config = getResources().getConfiguration().orientation;
        final GridLayoutManager mLayoutManager = new GridLayoutManager(this,
                (config == Configuration.ORIENTATION_LANDSCAPE ? COLUMN_OF_LANDSCAPE : COLUMN_OF_PORTRAIT), RecyclerView.VERTICAL, false);

        mBlacklist.setLayoutManager(mLayoutManager);

        // The footer spans the whole row
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                BlacklistAdapter listAdapter = (BlacklistAdapter) mBlacklist.getAdapter();
                if (listAdapter != null && listAdapter.isFooter(position))
                    return mLayoutManager.getSpanCount();
                return 1;
            }
        });
    }

    /**
     * Called from the adapter's More button.
     */
    public void nextPage() 
    {
        page++;
        populateData();
    }

    @Override
    protected LanguagePages setLanguages() 
    {
        
        LanguagePages lang = super.setLanguages();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) 
        {
            actionBar.setTitle(lang.get("blacklist", getString(R.string.action_blacklist)));
        }
        // mNoUsers must already be bound by onCreate when this runs, or this line fails.
        mNoUsers.setText(lang.get("no_blacklist_users", getString(R.string.no_blacklist_users)));
        return lang;
    }

    @Override
    protected int getActiveMenuItemId() 
    {
        return R.id.nav_blacklist;
    }

    @Override
    public int getActivityLayout() 
    {
        return R.layout.content_blacklist;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.blacklist_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        // Hides every item first, including any the base class inflated, then shows Edit alone or
        // Done and Cancel, depending on delete mode.
        for (int i = 0; i < menu.size(); i++) 
        {
            menu.getItem(i).setVisible(false);
        }
        if (adapter != null && adapter.getDeleteMode()) 
        {
            menu.findItem(R.id.action_blacklist_edit).setVisible(false);
            menu.findItem(R.id.action_blacklist_done).setVisible(true);
            menu.findItem(R.id.action_blacklist_cancel).setVisible(true);
        } 
        else 
        {
            menu.findItem(R.id.action_blacklist_edit).setVisible(true);
            menu.findItem(R.id.action_blacklist_done).setVisible(false);
            menu.findItem(R.id.action_blacklist_cancel).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();

        if (id == R.id.action_blacklist_edit) {
            adapter.setDeleteMode(true);
            invalidateOptionsMenu();
            return true;
        }
        else if (id == R.id.action_blacklist_done) {
            // The ids come from the checkboxes the adapter recorded. With none checked, Done
            // simply leaves delete mode without a request.
            final Integer[] selected = adapter.getChecked();
            if (selected.length > 0) {
                RequestParams rp = new RequestParams();
                rp.put("id_dest_user", selected);
                ApiClient.getInstance().post("blacklist/remove", rp, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        // The total drops by the number removed, e.g. 5 users with 2 removed
                        // leaves 3. At 0 or less the empty layout replaces the list.
                        count -= selected.length;
                        Log.d("Blacklist", "blacklist users count = " + count);
                        adapter.setDeleteMode(false);
                        adapter.removeData(selected);
                        invalidateOptionsMenu();
                        // The reply's "messages" is read as a single string and shown only if it
                        // isn't empty.
                        String message = (String) response.get("messages");
                        if (message != null && !message.equals("")) {
                            showMessage(message);
                        }
                        if (count <= 0) {
                            mBlacklist.setVisibility(View.GONE);
                            mNoUsersLayout.setVisibility(View.VISIBLE);
                        }
                        // The server's pages now start that many users later, so the list is
                        // loaded again from the first page; More would skip them.
                        page = 1;
                        populateData();
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {
                        // On failure the adapter stays in delete mode with its checks kept, so the
                        // user can press Done again.
                        showMessage("Error");
                    }
                });
            } else {
                adapter.setDeleteMode(false);
                invalidateOptionsMenu();
            }

            return true;
        }
        else if (id == R.id.action_blacklist_cancel) {
            adapter.setDeleteMode(false);
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isBackNavigation() 
    {
        return false;
    }
}
