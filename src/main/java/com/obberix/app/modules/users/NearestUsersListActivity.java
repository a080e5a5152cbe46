/*
 * Asks the server for users inside a circle around a given point and shows them in a grid that
 * loads page by page. onCreate reads the point and the radius in kilometres from the intent, sets
 * up the RecyclerView, and then calls populateUsers. populateUsers posts a paged request, builds
 * User objects from the response and hands them with the total count to the adapter. nextPage
 * advances the page counter and repeats the request, and a failure steps the counter back. The map
 * menu action opens NearestUsersMapActivity with the same parameters once a non-zero count has
 * arrived.
 */
package com.obberix.app.modules.users;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.app.modules.users.adapters.NearestUsersListAdapter;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

public class NearestUsersListActivity extends BaseActivity {

    /**
     * Grid column counts that setRecyclerViewLayout picks from for portrait and landscape
     * orientation.
     */
    private static final int COLUMN_OF_PORTRAIT = 2;
    private static final int COLUMN_OF_LANDSCAPE = 3;

    private RecyclerView mUsers;
    /**
     * Built at field initialisation with this activity as its context; the span lookup reads it
     * back through mUsers.getAdapter() to detect footer positions.
     */
    private NearestUsersListAdapter adapter = new NearestUsersListAdapter(this);
    private TextView mNoUsers;

    /**
     * Request path parts: method, sort field, sort direction and page are joined with "/" in
     * populateUsers.
     */
    private String getNearestUsersMethod = "nearest_users/searchNearestUsers/";
    private String order = "date_created";
    private String orderDirection = "DESC";

    /**
     * One-based page number sent with each request; nextPage increments it and onFailure
     * decrements it when above 1.
     */
    private int page = 1;

    /**
     * Defaults that onCreate replaces with the values from the intent extras.
     */
    private String latitude = "0.0";
    private String longitude = "0.0";
    private Integer range = 0;
    /**
     * Total number of matches reported by the last successful response; onOptionsItemSelected
     * opens the map only when it is above zero.
     */
    private int count = 0;

    @Override
    public boolean isBackNavigation() {return true;}

    @Override
    protected int getActiveMenuItemId() { return R.id.nav_nearest_users; }

    @Override
    public int getActivityLayout() {
        return R.layout.content_nearest_users_list;
    }

    @Override
    protected LanguagePages setLanguages() {

        LanguagePages lang = super.setLanguages();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(lang.get("title_nearest_users", getTitle().toString()));
        }

        return lang;
    }

    @Override
    public void setHistory() {
        // Marks the intent with no_finish, then records the class name and the intent extras,
        // including lat, lon and range, in History.
        getIntent().putExtra("no_finish", true);
        History.getInstance().add(getClass().getCanonicalName(), getIntent().getExtras());
    }

    /**
     * Requests the following page; if that request fails, the handler in populateUsers restores
     * the previous page number.
     */
    public void nextPage() {
        page++;
        populateUsers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_map:
                // With no results yet the map is not opened, and the event falls through to the
                // superclass handler.
                if (count > 0) {
                    // Start an intent to launch the map screen.
                    Intent intent = new Intent(NearestUsersListActivity.this, NearestUsersMapActivity.class);
                    intent.putExtra("lat", latitude);
                    intent.putExtra("lon", longitude);
                    intent.putExtra("range", range);
                    startActivity(intent);
                    return true;
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check user login if session expired
        if (!checkUserLogin(true)) return;

        mNoUsers = (TextView) findViewById(R.id.tvNoUsers);
        mNoUsers.setVisibility(View.GONE);

        mUsers = (RecyclerView) findViewById(R.id.users_list_rv);
        // RecyclerView Size Fixed
        mUsers.setHasFixedSize(true);
        // Set Adapter
        mUsers.setAdapter(adapter);
        // Set Layout depending on device orientation
        setRecyclerViewLayout();

        try {
            latitude = getIntent().getStringExtra("lat");
            longitude = getIntent().getStringExtra("lon");
            // A missing "range" extra yields 0, which becomes a 0 m radius in the request.
            range = getIntent().getIntExtra("range", 0);
        } catch (Exception e) {
            Base.reportCrash(e);
            Messages.getInstance().add("Parameters not defined!");
            finish();
        }

        RequestParams params = new RequestParams();
        params.put("circle_center_lat", latitude);
        params.put("circle_center_lon", longitude);
        params.put("circle_radius", range*1000);
        // Loads page 1 with the parameters just read.
        populateUsers();
    }

    private void populateUsers() {
        RequestParams params = new RequestParams();
        params.put("circle_center_lat", latitude);
        params.put("circle_center_lon", longitude);
        // The radius is sent in metres: a range of 25 km becomes 25000.
        params.put("circle_radius", range*1000);

        // For page 3 the path is "nearest_users/searchNearestUsers/date_created/DESC/3", posted
        // with the centre and radius parameters.
        ApiClient.getInstance().post(getNearestUsersMethod + order + "/" + orderDirection + "/" + page, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                Map<String, Object> data = null;
                // The "data" entry must be a LinkedTreeMap holding "count" and an ArrayList "users".
                // Anything else shows the empty-state text.
                if (response.containsKey("data") && (response.get("data") instanceof LinkedTreeMap)) {
                    data = response.containsKey("data") && (response.get("data") instanceof LinkedTreeMap) ? (Map) response.get("data") : null;
                    ArrayList<Map> usersData = null;
                    if (data != null && data.containsKey("count") && data.containsKey("users") && (data.get("users") instanceof ArrayList)) {

                        // The total reported by the server, which can exceed the number of users
                        // on this page; it is also passed to the adapter.
                        count = Utils.toInt(data.get("count"));

                        ArrayList<User> usersList = new ArrayList<User>();

                        usersData = data.containsKey("users") && (data.get("users") instanceof ArrayList) ? (ArrayList) data.get("users") : null;
                        if (usersData != null) {
                            User user;
                            // Each entry becomes a User, and only the keys present are copied, so
                            // a missing key leaves that User field unset. "gid" becomes the id,
                            // "info" the name, and "logo" is stored as the "big" icon.
                            for (Map user_data : usersData) {
                                user = new User();
                                if (user_data.containsKey("gid")) {
                                    user.setId(Utils.toInt(user_data.get("gid")));
                                }
                                if (user_data.containsKey("info")) {
                                    user.setName(Utils.toString(user_data.get("info")));
                                }
                                if (user_data.containsKey("lat")) {
                                    user.setLatitude(Utils.toDouble(user_data.get("lat")));
                                }
                                if (user_data.containsKey("lon")) {
                                    user.setLongitude(Utils.toDouble(user_data.get("lon")));
                                }
                                if (user_data.containsKey("logo")){
                                    user.setIcon("big", Utils.toString(user_data.get("logo")));
                                }
                                if (user_data.containsKey("location")) {
                                    user.setLocation(Utils.toString(user_data.get("location")));
                                }
                                usersList.add(user);
                            }
                        }
                        mNoUsers.setVisibility(View.GONE);
                        mUsers.setVisibility(View.VISIBLE);
                        // Passes this page's users together with the total count to the adapter
                        // and shows the list in place of the empty-state text.
                        adapter.updateData(usersList, count);
                    } else {
                        mNoUsers.setVisibility(View.VISIBLE);
                        mUsers.setVisibility(View.GONE);
                    }
                } else {
                    mNoUsers.setVisibility(View.VISIBLE);
                    mUsers.setVisibility(View.GONE);
                }
            }
            // On failure the page counter is stepped back so the same page is requested again.
            @Override
            public void onFailure(Map<String, Object> response) {
                if (page > 1) {
                    page--;
                } else {
                    mNoUsers.setVisibility(View.VISIBLE);
                    mUsers.setVisibility(View.GONE);
                }
                Toast.makeText(NearestUsersListActivity.this, "Could not load users", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setRecyclerViewLayout() {
        // Portrait gives a 2-column grid and landscape a 3-column grid, based on the orientation
        // at the time of the call.
        int column_number = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? COLUMN_OF_LANDSCAPE : COLUMN_OF_PORTRAIT;

        // Check orientation and set column number
        final GridLayoutManager manager = new GridLayoutManager(this, column_number, GridLayoutManager.VERTICAL, false);

        // Set GridLayoutManager to RecyclerView to create grid layout
        mUsers.setLayoutManager(manager);

        // When user reach end item set full span for loading view
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // check if adapter view type is footer, in that case set full span with column number
                NearestUsersListAdapter adapter = (NearestUsersListAdapter) mUsers.getAdapter();
                // Footer positions take manager.getSpanCount() spans; every other item takes one column.
                return adapter != null && adapter.isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }
}
