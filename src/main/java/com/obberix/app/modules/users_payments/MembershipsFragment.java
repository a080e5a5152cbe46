/*
 * Lists the user's access group memberships in a one-column RecyclerView. onCreateView attaches
 * the adapter and calls populateData, which posts to the memberships endpoint, turns each value of
 * the response's data.groups map into a Membership and hands the whole list to the adapter. A
 * failed request or a response without those maps leaves the list as it was.
 */
package com.obberix.app.modules.users_payments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.app.modules.users_payments.adapters.MembershipsAdapter;
import com.obberix.app.modules.users_payments.models.Membership;

import java.util.ArrayList;
import java.util.Map;

public class MembershipsFragment extends Fragment {
    private RecyclerView mMemberships;
    private String getMembershipsMethod = "access_permissions/index";
    private MembershipsAdapter adapter;
    /**
     * Static, so one value is shared by every instance; each onCreateView resets it to false.
     */
    public static boolean isPurchasedGroup;

    /**
     * The adapter exists before the view, so onCreateView can attach it right away, and the loaded
     * list arrives later through updateData.
     */
    public MembershipsFragment() { this.adapter = new MembershipsAdapter(); }

    private void populateData() {
        RequestParams params = new RequestParams();
        params.put("type", "android");
        ApiClient.getInstance().post(getMembershipsMethod, params, new ApiResponseHandler() {
            public void onSuccess(Map<String, Object> data) {
                Log.d("Memberships", "Memberships = " + data);
                Map<String, Object> responseData = null;
                // Both levels must be Gson LinkedTreeMap instances; any other type, or a missing
                // key, is treated as no data and the method returns without touching the adapter.
                if (data.containsKey("data") && data.get("data") instanceof LinkedTreeMap) {
                    try { responseData = (Map<String, Object>) data.get("data"); } catch (Exception ignore) { }
                }
                if (responseData == null) {
                    return ;
                }
                Object groupsObj = null;
                if (responseData.containsKey("groups") && responseData.get("groups") instanceof LinkedTreeMap) {
                    try { groupsObj = responseData.get("groups"); } catch (Exception ignore) { }
                }
                if (groupsObj == null) {
                    return ;
                }
                Map<String, Object> groupsHashMap = (Map<String, Object>) groupsObj;
                // Only the map's values are used, in its iteration order, each loaded into a new
                // Membership; the count passed to updateData is the list size, so three groups
                // give 3.
                ArrayList<Object> groupsArray = new ArrayList<Object>(groupsHashMap.values());
                ArrayList<Membership> groups = new ArrayList<Membership>();
                for (Object object: groupsArray) {
                    Membership group = new Membership();
                    group.load((Map) object);
                    groups.add(group);
                }
                adapter.updateData(groups, groups.size());
            }
            // Failures are ignored, so the list keeps whatever it showed before.
            public void onFailure(Map<String, Object> data) { }
        });
    }

    private void setRecyclerViewLayout() {
        int grid = 1;
        boolean isReverseLayout = false;
        // Both branches give grid, so there is one column in either orientation.
        int spanCount = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                grid : grid;
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(),
                spanCount,
                GridLayoutManager.VERTICAL,
                isReverseLayout);
        mMemberships.setLayoutManager(layoutManager);
    }

    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        isPurchasedGroup = false;
        // Inflated without a parent; the flag is reset and the data request starts on every view
        // creation, so returning to the fragment reloads the list.
        View view = inflater.inflate(R.layout.fragment_memberships, null);
        mMemberships = (RecyclerView) view.findViewById(R.id.memberships);
        mMemberships.setHasFixedSize(true);
        mMemberships.setAdapter(adapter);
        setRecyclerViewLayout();
        populateData();
        return view;
    }
}
