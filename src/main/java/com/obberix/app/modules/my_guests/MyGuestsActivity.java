/*
 * Shows the signed-in user's guests as a paged list. onCreate checks the login, wires the views,
 * attaches the adapter and asks for page 1. populateGuests posts the page number to the guests
 * endpoint, unpacks the nested response maps and appends the users and their view dates to the
 * adapter. The adapter's "more" footer calls nextPage, which raises page before the next request,
 * and the page and total count fields are shared between the request callback and that footer.
 */
package com.obberix.app.modules.my_guests;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class MyGuestsActivity extends BaseActivity {
    private static final int COLUMN_OF_PORTRAIT = 1;
    private static final int COLUMN_OF_LANDSCAPE = 1;

    /**
     * Built when the field is initialised, with this activity as the target of the footer button's
     * nextPage call.
     */
    private MyGuestsAdapter adapter = new MyGuestsAdapter(this);

    /**
     * One-based page number, sent with every request and raised by nextPage.
     */
    private int page = 1;
    /**
     * Total rows reported by the server; the adapter shows "more" only while this exceeds the
     * number of loaded users.
     */
    private int count = 0;

    private RecyclerView mGuests;
    private LinearLayout mNoGuestsLayout;

    private TextView mNoGuests;
    private Button mSearch;

    private String getGuestsMethod = "users/my_guests";

    private void populateGuests() {
        RequestParams params = new RequestParams();
        params.put("page", page);

        ApiClient.getInstance().post(getGuestsMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data) {
                // Each nested level is taken only when it is a LinkedTreeMap, the map type Gson
                // produces for JSON objects; if "data" is missing or of another type, the response
                // is dropped and the screen stays as it was.
                Map<String, Object> guestsData = null;
                if (data.containsKey("data") && data.get("data") instanceof LinkedTreeMap)
                    try {
                        guestsData = (Map<String, Object>) data.get("data");
                    }catch (Exception e){}
                if (guestsData == null)
                    return;
                // May stay null, in which case updateData keeps the view-date map it already
                // holds.
                Map<String, Object> viewDate = null;
                if (guestsData.containsKey("view_dates") && guestsData.get("view_dates") instanceof LinkedTreeMap)
                    try {
                        viewDate = (Map<String, Object>) guestsData.get("view_dates");
                    }catch (Exception e){}
                Map<String, Object> pageInfo = null;
                if (guestsData.containsKey("page_data") && guestsData.get("page_data") instanceof LinkedTreeMap)
                    try {
                        pageInfo = (Map<String, Object>) guestsData.get("page_data");
                    }catch (Exception e){}

                // When total_rows is absent, count keeps its earlier value, for example the total
                // from the first page.
                if (pageInfo != null && pageInfo.containsKey("total_rows"))
                    try{
                        count = Utils.toInt(pageInfo.get("total_rows"));
                    }catch (Exception e){
                        Base.reportCrash(e);
                    }

                // An empty result shows the no-guests layout and hides the list without changing
                // the adapter.
                if (count == 0) {
                    mNoGuestsLayout.setVisibility(View.VISIBLE);
                    mGuests.setVisibility(View.GONE);
                    return;
                }

                // A user whose map fails to load is skipped silently, so a page of 20 entries with
                // one bad entry adds 19 cards.
                ArrayList<User> guests = new ArrayList<>();
                if (guestsData.containsKey("users") && guestsData.get("users") instanceof ArrayList){
                    ArrayList users = new ArrayList<Map<String, Object>>();
                    try{
                        users = (ArrayList)guestsData.get("users");
                    }catch(Exception e){
                        Base.reportCrash(e);
                    }
                    if(users != null)
                        for (Map<String, Object> user : (ArrayList<Map<String, Object>>)users)
                            try {
                            guests.add(new User().load(user));
                        } catch (Exception e) {
                        }
                }

                mNoGuests.setVisibility(View.GONE);
                mGuests.setVisibility(View.VISIBLE);

                // updateData appends instead of replacing, so every page adds to the earlier ones;
                // for example, with a total of 25 and 20 users loaded, the footer stays visible.
                adapter.updateData(guests, count, viewDate);
            }

            @Override
            public void onFailure(Map<String, Object> error) {
                // A failed page is asked for again by the next "more".
                if (page > 1) page--;
                return;
            }
        });
    }

    private void setRecyclerViewLayout() {
        //config layout
        int numberOfColumns, orientation;

        orientation = getResources().getConfiguration().orientation;

        // Both column constants are 1, so the list has a single column in either orientation.
        if(orientation == Configuration.ORIENTATION_PORTRAIT)
            numberOfColumns = COLUMN_OF_PORTRAIT;
        else
            numberOfColumns = COLUMN_OF_LANDSCAPE;

        final GridLayoutManager manager = new GridLayoutManager(this, numberOfColumns, GridLayoutManager.VERTICAL, false);
        mGuests.setLayoutManager(manager);

        // The footer spans the whole row while cards take one span each, so the "more" button sits
        // alone on the last row.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                MyGuestsAdapter adapter = (MyGuestsAdapter)mGuests.getAdapter();
                return (adapter != null && adapter.isFooter(position)) ? manager.getSpanCount() : 1;
            }
        });
    }

    @Override
    protected int getActiveMenuItemId(){
        return R.id.nav_my_guests;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_guests;
    }

    public void nextPage(){
        // Raised before the request because populateGuests reads the field to build its
        // parameters.
        page++;
        populateGuests();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failed login check returns before any view is looked up or any request is sent.
        if(!checkUserLogin(true))
            return;

        mNoGuestsLayout = findViewById(R.id.no_guests_layout);
        mNoGuestsLayout.setVisibility(View.GONE);

        mNoGuests = findViewById(R.id.tvNoGuests);
        mSearch = findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base base = Base.getInstance();
                base.startModuleActivity("users", "SearchActivity");
            }
        });

        mGuests = findViewById(R.id.guests_list_rv);
        // Fixed size lets the RecyclerView skip re-measuring itself when items are appended.
        mGuests.setHasFixedSize(true);
        mGuests.setAdapter(adapter);

        setRecyclerViewLayout();

        // The first load runs only after the adapter and layout manager are attached, so the
        // callback can update both views.
        populateGuests();
    }

    @Override
    protected LanguagePages setLanguages(){
        // Each label takes its server-supplied language string and falls back to the local string
        // resource.
        LanguagePages languages = super.setLanguages();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setTitle(languages.get("my_guests", getString(R.string.action_my_guests)));

        mNoGuests.setText(languages.get("no_guests", getString(R.string.no_guests)));
        mSearch.setText(languages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        return languages;
    }

    @Override
    public boolean isBackNavigation() {
        return false;
    }
}
