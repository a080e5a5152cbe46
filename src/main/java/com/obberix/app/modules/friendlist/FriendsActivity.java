/*
 * Shows friend requests followed by friends in one paged RecyclerView, with a delete mode driven
 * by the options menu. Each load first fetches both totals in parallel through FriendlistApiClient
 * and joins them with jdeferred; only a nonzero sum leads to populateFriends, which joins a
 * requests page and a friends page the same way before handing them to the adapter. The fields
 * friendsPage, requestsPage and requestsLoaded carry paging state between loads: nextPage advances
 * them, and a successful deletion resets them all. Any rejected request shows its messages and
 * swaps the list for the empty-state layout.
 */
package com.obberix.app.modules.friendlist;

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

import com.obberix.app.modules.friendlist.adapters.FriendsAdapter;
import com.obberix.app.modules.friendlist.api.FriendlistApiClient;
import com.obberix.app.modules.friendlist.handlers.FriendlistResponseHandler;
import com.obberix.app.modules.friendlist.models.Friend;
import com.obberix.app.modules.friendlist.models.IFriend;
import com.obberix.app.modules.friendlist.models.Request;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;

import org.jdeferred.Promise;

import java.util.ArrayList;
import java.util.Collections;

public class FriendsActivity extends BaseActivity {

    /**
     * Initialised with the field, so it is never null; setRecyclerViewLayout reads it back through
     * the view, and every loaded page is passed to it.
     */
    private FriendsAdapter adapter = new FriendsAdapter(this);

    private int friendsPage = 1;

    /**
     * Page of requests to fetch next; -1 marks that all rCount requests have arrived, after which
     * nextPage advances friendsPage instead.
     */
    private int requestsPage = 1;

    /**
     * Running total of requests received across pages, compared with rCount to decide when friends
     * may follow.
     */
    private int requestsLoaded = 0;

    private LinearLayout mNoFriendsLayout;

    private TextView mNoFriends;

    private Button mSearch;

    private RecyclerView mFriendlist;

    private void populateData() {
        // One deferred per count request; each API callback settles its own deferred, and when()
        // below waits on both.
        final org.jdeferred.Deferred friendsCount = new org.jdeferred.impl.DeferredObject<>();
        final org.jdeferred.Deferred requestsCount = new org.jdeferred.impl.DeferredObject<>();
        org.jdeferred.DeferredManager deferredManager = new org.jdeferred.impl.DefaultDeferredManager();
        Promise[] promises = new Promise[2];
        friendsCount.promise();
        promises[0] = friendsCount;
        requestsCount.promise();
        promises[1] = requestsCount;
        // when() resolves only after both deferreds resolve and rejects as soon as either rejects,
        // so a single failed count means populateFriends is not called.
        Promise<org.jdeferred.multiple.MultipleResults, org.jdeferred.multiple.OneReject, org.jdeferred.multiple.MasterProgress> gettingCount = deferredManager.when(promises);
        gettingCount.done(new org.jdeferred.DoneCallback<org.jdeferred.multiple.MultipleResults>() {
            public void onDone(org.jdeferred.multiple.MultipleResults results) {
                // Results keep the order of the promises array, so index 0 is the friends count
                // and index 1 the requests count.
                int fCount = (Integer) results.get(0).getResult();
                int rCount = (Integer) results.get(1).getResult();
                // Example: 0 friends and 0 requests shows the empty-state layout, while 5 friends
                // and 0 requests still loads the list.
                if ((fCount + rCount) > 0) {
                    populateFriends(fCount, rCount);
                } else {
                    mNoFriendsLayout.setVisibility(View.VISIBLE);
                    mFriendlist.setVisibility(View.GONE);
                }
            }
        });
        gettingCount.fail(new org.jdeferred.FailCallback<org.jdeferred.multiple.OneReject>() {
            public void onFail(org.jdeferred.multiple.OneReject rejection) {
                String[] errors = (String[]) rejection.getReject();
                showMessages(errors);
                mNoFriendsLayout.setVisibility(View.VISIBLE);
                mFriendlist.setVisibility(View.GONE);
            }
        });

        FriendlistApiClient.getInstance().getFriendlistCount(new FriendlistResponseHandler() {
            public void onSuccess(int count) {
                // The guard keeps a second callback from settling a deferred that is already
                // resolved, which jdeferred does not allow.
                if (!friendsCount.isResolved()) {
                    friendsCount.resolve(count);
                }
            }

            public void onFailure(String[] messages) {
                if (!friendsCount.isRejected()) {
                    friendsCount.reject(messages);
                }
            }
        });

        FriendlistApiClient.getInstance().getRequestsCount(new FriendlistResponseHandler() {
            public void onSuccess(int count) {
                if (!requestsCount.isResolved()) {
                    requestsCount.resolve(count);
                }
            }

            public void onFailure(String[] messages) {
                if (!requestsCount.isRejected()) {
                    requestsCount.reject(messages);
                }
            }
        });

    }

    /**
     * Receives both totals from populateData, loads one page of requests (unless they are
     * exhausted) and one page of friends, and passes to the adapter only the rows that should show
     * yet.
     */
    private void populateFriends(final int fCount, final int rCount) {
        // A first page replaces the list (loaded again after a deletion).
        final boolean firstPage = friendsPage == 1 && requestsPage == 1;
        final org.jdeferred.Deferred friendsLoadedList = new org.jdeferred.impl.DeferredObject<>();
        final org.jdeferred.Deferred requestsLoadedList = new org.jdeferred.impl.DeferredObject<>();
        org.jdeferred.DeferredManager deferredManager = new org.jdeferred.impl.DefaultDeferredManager();
        Promise[] promises = new Promise[2];
        friendsLoadedList.promise();
        promises[0] = friendsLoadedList;
        requestsLoadedList.promise();
        promises[1] = requestsLoadedList;
        Promise<org.jdeferred.multiple.MultipleResults, org.jdeferred.multiple.OneReject, org.jdeferred.multiple.MasterProgress> gettingList = deferredManager.when(promises);
        gettingList.done(new org.jdeferred.DoneCallback<org.jdeferred.multiple.MultipleResults>() {
            public void onDone(org.jdeferred.multiple.MultipleResults results) {
                // Index 0 is the friends page and index 1 the requests page, matching the promises
                // array.
                Friend[] fLoaded = (Friend[]) results.get(0).getResult();
                Request[] rLoaded = (Request[]) results.get(1).getResult();
                ArrayList<IFriend> content = new ArrayList<>();
                // Requests go into the content first, so friends always appear below them.
                Collections.addAll(content, rLoaded);
                // Friends are appended only when the requests loaded so far reach rCount. For
                // example, with rCount 3 and 3 requests returned, friends follow and requestsPage
                // becomes -1, so later pages fetch only friends.
                requestsLoaded += rLoaded.length;
                // Example with rCount 25: if requests page 1 brings 20, the total stays below 25
                // and the friends just fetched are dropped; friendsPage stays 1, so after nextPage
                // loads requests page 2 with 5 more, friends page 1 is fetched again and appended.
                if (requestsLoaded >= rCount) {
                    Collections.addAll(content, fLoaded);
                    requestsPage = -1;
                }
                if (firstPage) adapter.clearData();
                // The adapter receives the combined total fCount + rCount along with the new rows.
                adapter.updateData(content.toArray(new IFriend[0]), fCount + rCount);
            }
        });
        gettingList.fail(new org.jdeferred.FailCallback<org.jdeferred.multiple.OneReject>() {
            public void onFail(org.jdeferred.multiple.OneReject rejection) {
                String[] errors = (String[]) rejection.getReject();
                showMessages(errors);
                mNoFriendsLayout.setVisibility(View.VISIBLE);
                mFriendlist.setVisibility(View.GONE);
            }
        });

        // Once requests are exhausted the deferred resolves at once with an empty array, so when()
        // still has two promises and the friends page alone decides the outcome.
        if (requestsPage != -1) {
            FriendlistApiClient.getInstance().getRequests(requestsPage, new FriendlistResponseHandler() {
                @Override
                public void onSuccess(Request[] requests) {
                    if (!requestsLoadedList.isResolved()) {
                        requestsLoadedList.resolve(requests);
                    }
                }
                @Override
                public void onFailure(String[] messages) {
                    if (!requestsLoadedList.isRejected()) {
                        requestsLoadedList.reject(messages);
                    }
                }
            });

        } else {
            if (!requestsLoadedList.isResolved()) {
                requestsLoadedList.resolve(new Request[0]);
            }
        }

        // The friends page is requested on every load, even while requests are still being paged.
        FriendlistApiClient.getInstance().getFriendlist(friendsPage, new FriendlistResponseHandler() {
            public void onSuccess(Friend[] friends) {
                if (!friendsLoadedList.isResolved()) {
                    friendsLoadedList.resolve(friends);
                }
            }

            public void onFailure(String[] messages) {
                if (!friendsLoadedList.isRejected()) {
                    friendsLoadedList.reject(messages);
                }
            }
        });
    }

    private void setRecyclerViewLayout() {
        switch (getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE: { break; }
            case Configuration.ORIENTATION_PORTRAIT: { break; }
        }
        // A one-column vertical grid; the span lookup below gives footer positions the full span
        // count, so a footer fills its row whatever the count is.
        final GridLayoutManager manager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        mFriendlist.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                FriendsAdapter adapter = (FriendsAdapter) mFriendlist.getAdapter();
                if ((adapter != null) && (adapter.isFooter(position))) {
                    return manager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_friends;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_friends;
    }

    /**
     * Перешли на следующую страницу
     */
    public void nextPage() {
        if (requestsPage != -1) {
            requestsPage++;
        } else {
            friendsPage++;
        }
        populateData();
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup stops here when checkUserLogin(true) returns false, so no views are bound and no
        // data is requested.
        if (!checkUserLogin(true)) return;
        mNoFriendsLayout = findViewById(R.id.no_friends_layout);
        mNoFriendsLayout.setVisibility(View.GONE);
        mNoFriends = findViewById(R.id.no_friends);
        mSearch = findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });
        mFriendlist = findViewById(R.id.frieldlist);
        mFriendlist.setHasFixedSize(true);
        mFriendlist.setAdapter(adapter);

        // The layout manager is set before populateData, so the first rows arrive in a list that
        // already has one.
        setRecyclerViewLayout();
        populateData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.friendlist_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_friends_edit) {
            // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which shows Edit or Done
            // and Cancel according to the delete mode.
            adapter.setDeleteMode(true);
            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_friends_done) {
            // The checked ids are captured now and reused in onSuccess to remove the same rows
            // from the adapter.
            final Integer[] selected = adapter.getChecked();
            // With nothing checked, Done only leaves delete mode and makes no server call.
            if (selected.length > 0) {
                FriendlistApiClient.getInstance().deleteFriendlist(selected, new FriendlistResponseHandler() {
                    public void onFailure(String[] messages) {
                        showMessages(messages);
                    }

                    public void onSuccess() {
                        adapter.setDeleteMode(false);
                        // Rows are removed locally first, so they disappear before the reload
                        // finishes.
                        adapter.removeData(selected);
                        invalidateOptionsMenu();
                        // The server's pages now start that many friends later, so the list is
                        // loaded again from the first page; More would skip them.
                        friendsPage = 1;
                        requestsPage = 1;
                        requestsLoaded = 0;
                        populateData();
                    }
                });
            } else {
                adapter.setDeleteMode(false);
                invalidateOptionsMenu();
            }
            return true;
        } else if (id == R.id.action_friends_cancel) {
            adapter.setDeleteMode(false);
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every item is hidden first, including any added by super.onCreateOptionsMenu, so only
        // the three items set below can show.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        if ((null != adapter) && adapter.getDeleteMode()) {
            menu.findItem(R.id.action_friends_edit).setVisible(false);
            menu.findItem(R.id.action_friends_done).setVisible(true);
            menu.findItem(R.id.action_friends_cancel).setVisible(true);
        } else {
            menu.findItem(R.id.action_friends_edit).setVisible(true);
            menu.findItem(R.id.action_friends_done).setVisible(false);
            menu.findItem(R.id.action_friends_cancel).setVisible(false);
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
    public  void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            requestsPage = 1000000;
            friendsPage = 1000000;
        }
    }
    /**
     * Установка текстовых значений
     */
    protected LanguagePages setLanguages() {
        LanguagePages pageValues = super.setLanguages();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(pageValues.get("page_friends", getTitle().toString()));
        }
        // Each text comes from the page values, with the bundled string resource as the fallback.
        mNoFriends.setText(pageValues.get("no_friends", getString(R.string.no_friends)));
        mSearch.setText(pageValues.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        return pageValues;
    }
}
