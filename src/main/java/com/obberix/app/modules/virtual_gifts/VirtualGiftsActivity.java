/*
 * Shows the signed-in user's received virtual gifts in a one-column grid and loads them page by
 * page from the API. onCreate binds the views, wires the search button, attaches the adapter and
 * requests the first page; nextPage raises the shared page counter and requests again. Each
 * response is checked in turn for "info" error messages, then for "data.count", then for
 * "data.gifts", whose entries become Gift objects passed to the adapter with the total count. A
 * failed request or a count of zero shows the no-gifts layout.
 */
package com.obberix.app.modules.virtual_gifts;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

public class VirtualGiftsActivity extends BaseActivity {
    private GiftsAdapter adapter;
    /**
     * The page number is appended to this path to form the endpoint, e.g. page 2 gives
     * "virtual_gifts/getUserGifts/2".
     */
    private String getGiftsListMethod = "virtual_gifts/getUserGifts/";
    /**
     * 1-based page counter shared by nextPage, populateData and the failure handler.
     */
    private int page = 1;
    /**
     * Total reported by the server, overwritten on each successful parse; if parsing throws, it
     * keeps the previous response's value.
     */
    private int count = 0;
    private LinearLayout mNoGiftsLayout;
    private TextView mNoGifts;
    private Button mSearch;

    private RecyclerView mGiftslist;

    private Gift[] mGifts;

    public VirtualGiftsActivity(){
        // Created here rather than in onCreate, so onDestroy can call clearData even when onCreate
        // returned early after the login check.
        adapter = new GiftsAdapter(this);
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_virtual_gifts;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_gifts;
    }

    //next Page in case there are  more gifts
    public void nextPage() {
        // Raised before the request so populateData builds the URL for the new page; onFailure
        // steps it back, e.g. a failed page 3 leaves page at 2.
        page++;
        populateData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a failed login check the method returns before any view is bound or data is
        // requested.
        if (!checkUserLogin(true))
            return;

        mNoGiftsLayout=(LinearLayout)findViewById(R.id.no_gifts_layout);
        // Stays hidden until a response reports no gifts or the request fails.
        mNoGiftsLayout.setVisibility(View.GONE);
        mNoGifts=(TextView)findViewById(R.id.no_gifts);
        mSearch=(Button)findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mGiftslist=(RecyclerView) findViewById(R.id.gifts_list);

        mGiftslist.setHasFixedSize(true);
        mGiftslist.setAdapter(adapter);
        setRecyclerViewLayout();
        // The adapter and layout manager are set before the first request, so results can be shown
        // when they arrive.
        populateData();
    }

    @Override
    public void onDestroy() {
        // Adapter data is cleared before the activity's own teardown runs.
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private void setRecyclerViewLayout(){
        int orientation = getResources().getConfiguration().orientation;

        // With a span count of 1 every item already fills a row; the lookup below returns
        // getSpanCount for footers so they still take the full row if the span count is raised.
        final GridLayoutManager manager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);

        mGiftslist.setLayoutManager(manager);

        // the footer spans the whole row
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The adapter is read from the RecyclerView at lookup time; the null check covers
                // a list with no adapter attached.
                GiftsAdapter adapter = (GiftsAdapter) mGiftslist.getAdapter();
                return (adapter != null && adapter.isFooter(position)) ? manager.getSpanCount() : 1;
            }
        });
    }

    @Override
    protected LanguagePages setLanguages(){
        // Each text below falls back to the bundled string resource when its language key is
        // missing.
        LanguagePages languages = super.setLanguages();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(languages.get("virtual_gifts", getString(R.string.virtual_gifts_activity)));

        mNoGifts.setText(languages.get("no_gifts", getString(R.string.no_gifts)));
        mSearch.setText(languages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        return languages;
    }

    private void populateData() {
        RequestParams params = new RequestParams();
        // Posts with empty parameters; the page is carried only in the URL path.
        ApiClient.getInstance().post(getGiftsListMethod + page, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> result) {
                // A failed page is asked for again by the next "more".
                if (page > 1) page--;
                // Shown on any failure, including a failed later page while earlier gifts are
                // still listed.
                mNoGiftsLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Map<String, Object> result) {
                ArrayList<String> errorMessages=null;

                // A non-empty "info" list is treated as server errors: the messages are joined
                // with spaces, rendered as HTML in the error layout, and no gift data is read.
                if (result.containsKey("info") && (result.get("info") instanceof ArrayList)) {
                    try {
                        errorMessages = (ArrayList<String>) result.get("info");
                    }
                    catch (Exception e){
                        Base.reportCrash(e);
                    }
                }
                if(errorMessages!=null && !errorMessages.isEmpty()){//there is error

                    StringBuilder errorBuilder=new StringBuilder();
                    for (String error : errorMessages) {
                        errorBuilder.append(error).append(" ");
                    }
                    LinearLayout errorLayout=(LinearLayout)findViewById(R.id.gifts_error_layout);
                    TextView errorTextView=(TextView) findViewById(R.id.gifts_error);
                    errorTextView.setText(Html.fromHtml(errorBuilder.toString()));
                    errorLayout.setVisibility(View.VISIBLE);
                    return;
                }

                Map<String, Object> data = null;
                // "data" is read only when it is Gson's LinkedTreeMap; otherwise an empty map is
                // used so later lookups find no keys instead of throwing.
                if (result.containsKey("data") && (result.get("data") instanceof LinkedTreeMap<?, ?>)) {
                    try {
                        data = (Map<String, Object>) result.get("data");
                    }
                    catch (Exception e){
                        Base.reportCrash(e);
                    }
                }

                if (data == null) data = new LinkedTreeMap<>();

                try{
                    count=Utils.toInt(data.get("count"));
                }
                catch (Exception e){
                    Base.reportCrash(e);
                }

                // Zero means the user has no gifts; the adapter is left unchanged and only the
                // no-gifts layout is shown.
                if (count == 0) {
                    mNoGiftsLayout.setVisibility(View.VISIBLE);
                    return;
                }
                mNoGiftsLayout.setVisibility(View.GONE);

                ArrayList<Object> gifts = null;
                if (data.containsKey("gifts") && data.get("gifts") instanceof ArrayList<?>) {
                    try {
                        gifts = (ArrayList<Object>) data.get("gifts");
                    } catch (Exception e){
                        Base.reportCrash(e);
                    }
                }
                if (gifts == null) gifts = new ArrayList<Object>();

                //connect user's gifts and everything needed for the gift to be displayed
                ArrayList<Gift> giftsArrayList = new ArrayList<Gift>();
                // Each list element is cast unchecked to a map, since Gson decodes JSON objects as
                // maps.
                for (Map<String,Object> giftObject : (ArrayList<Map<String,Object>>)(ArrayList<?>)gifts) {
                    Gift gift = new Gift();

                    // Entries without an id are skipped, so the built array can be shorter than
                    // the server's gifts list.
                    if(!giftObject.containsKey("id")) continue;

                    gift.id=Utils.toString(giftObject.get("id"));

                    // Each absent optional field is set to an empty string rather than left null.
                    if(giftObject.containsKey("status")) {
                        gift.status = Utils.toString(giftObject.get("status"));
                    } else {
                        gift.status = "";
                    }

                    if(giftObject.containsKey("fk_sender_id")) {
                        gift.userId = Utils.toString(giftObject.get("fk_sender_id"));

                    } else {
                        gift.userId = "";
                    }

                    if(giftObject.containsKey("img_thumb")) {
                        gift.userGiftUrl = Utils.toString(giftObject.get("img_thumb"));
                    } else {
                        gift.userGiftUrl = "";
                    }

                    if(giftObject.containsKey("comment")) {
                        gift.comment = Utils.toString(giftObject.get("comment"));
                    } else {
                        gift.comment = "";
                    }

                    if(giftObject.containsKey("receipt_date")) {
                        gift.dateCreated = Utils.toString(giftObject.get("receipt_date"));
                    } else {
                        gift.dateCreated = "";
                    }

                    Map<String, Object> sender = null;
                    // Sender details are used only when "sender" is a LinkedTreeMap; otherwise
                    // name and logo URL are empty strings.
                    if(giftObject.containsKey("sender") && giftObject.get("sender") instanceof LinkedTreeMap<?, ?>) {
                        try {
                            sender = (Map<String, Object>) giftObject.get("sender");
                        }
                        catch (Exception e) {}
                    }
                    if(sender != null) {
                        if(sender.containsKey("name")) {
                            gift.userName = Utils.toString(sender.get("name"));
                        } else {
                            gift.userName = "";
                        }

                        if(sender.containsKey("logo")) {
                            gift.userLogoUrl = Utils.toString(sender.get("logo"));
                        }
                        else {
                            gift.userLogoUrl = "";
                        }
                    }
                    else {
                        gift.userName = "";
                        gift.userLogoUrl = "";
                    }

                        giftsArrayList.add(gift);
                }

                // mGifts is replaced with this page's gifts on every success; the adapter gets
                // them together with the total count.
                mGifts=giftsArrayList.toArray((new Gift[0]));
                adapter.updateData(mGifts, count);
            }
}
        );
    }
}
