/*
 * Shows one kind of kiss list, inbox or outbox, in a single-column RecyclerView and loads it page
 * by page from KissesApiClient. The type comes from the fragment arguments set by newInstance; any
 * other value makes the "user_to" field the other party. Each successful response is turned into
 * Kiss objects, and entries without a usable id or image are dropped. The result is then appended
 * to an adapter that is created with the fragment and kept when its view is rebuilt. nextPage
 * raises the page number and fetches again, and a failed fetch steps the number back.
 */
package com.obberix.app.modules.kisses;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.kisses.api.KissesApiClient;
import com.obberix.app.modules.kisses.handlers.KissesResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

public class KissesFragment extends Fragment {
    private KissesAdapter adapter;
    /**
     * Holds only the most recent non-empty page. Being non-null also means data was already
     * loaded, which stops onCreateView from fetching again.
     */
    private Kiss[] mKisses;
    /**
     * 1-based page number sent to the API.
     */
    private int page;
    private RecyclerView mKisseslist;

    private Button mSearch;
    private TextView mNoKisses;

    private LinearLayout mNoKissesLayout;

    private View view;
    /**
     * Both counts are 1, so the list has one column in either orientation.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRAIT = 1;
    private String mType;

    public KissesFragment() {
        // The adapter is created here, not in onCreateView, so loaded items survive when the view
        // is recreated.
        adapter = new KissesAdapter(this);
        mType = "inbox";
        page = 1;
    }

    static KissesFragment newInstance(String type) {
        KissesFragment fragment = new KissesFragment();

        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void populateData() {
        KissesApiClient.getInstance().getKissesList(mType, page, new KissesResponseHandler() {
            @Override
            public void onFailure(String[] error) {
                // After a failed "more" request the page is stepped back so the next press asks
                // for the same page again; page 1 never goes below 1. The error strings are joined
                // with ", " and shown as HTML.
                if (page > 1) page--;
                LinearLayout mErrorLayout = view.findViewById(R.id.kisses_error_layout);
                TextView mErrorMessage = view.findViewById(R.id.kisses_error);
                String errorMessage = TextUtils.join(", ", error);
                mErrorMessage.setText(Html.fromHtml(errorMessage));
                mErrorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(ArrayList<Map<String, Object>> data, int count) {
                // A total of 0 shows the empty layout and sets the adapter total to 0, which hides
                // the footer button. mKisses stays null.
                if (count == 0) {
                    mNoKissesLayout.setVisibility(View.VISIBLE);
                    adapter.updateData(new Kiss[0], count);
                    return;
                }

                mNoKissesLayout.setVisibility(View.GONE);
                ArrayList<Kiss> kissArray = new ArrayList<>();
                for (Map<String, Object> item : data) {
                    // entries without an id or image file are skipped
                    if (!item.containsKey("id") || !item.containsKey("image")) continue;
                    int id = Utils.toInt(item.get("id"));
                    String image = Utils.toString(item.get("image"));
                    // An id that converts to 0, or an empty image name, also skips the entry.
                    if (id == 0 || image.length() == 0) continue;

                    Kiss kiss = new Kiss(id, image);
                    kiss.viewed = item.containsKey("mark") ? Utils.toInt(item.get("mark")) : 0;
                    kiss.nickName = item.containsKey("name") ? Utils.toString(item.get("name")) : "";
                    // In the inbox the other party is the sender; in any other type it is the
                    // recipient.
                    String userKey = mType.equals("inbox") ? "user_from" : "user_to";
                    kiss.userId = item.containsKey(userKey) ? Utils.toInt(item.get(userKey)) : 0;

                    // The logo map is read only when the value is a LinkedTreeMap instance. Any other
                    // shape, or a failed cast, gives an empty URL, which the adapter shows as the
                    // placeholder.
                    if (item.containsKey("user_logo") && item.get("user_logo") instanceof LinkedTreeMap) {
                        Map<String, Object> user_logo;
                        try {
                            // The avatar URL is taken from the "small" entry of that map. Without
                            // that entry it is an empty string, and the adapter shows the dummy
                            // logo.
                            user_logo = (Map<String, Object>)item.get("user_logo");
                        }catch (Exception exc) {
                            user_logo = null;
                        }
                        if (user_logo != null && user_logo.containsKey("small")) {
                            kiss.userLogoUrl = Utils.toString(user_logo.get("small"));
                        } else {
                            kiss.userLogoUrl = "";
                        }
                    } else {
                        kiss.userLogoUrl = "";
                    }
                    String dateCreated = item.containsKey("date_created") ? Utils.toString(item.get("date_created")) : "";
                    // A missing date is passed on as an empty string to the shared formatter.
                    kiss.setDateCreated(BaseActivity.formatDateAndTime(dateCreated));
                    String comment = item.containsKey("message") ? Utils.toString(item.get("message")) : "";
                    kiss.setComment(comment);

                    if (item.containsKey("images") && item.get("images") instanceof LinkedTreeMap) {
                        Map<String, Object> images;
                        try {
                            images = (Map<String, Object>)item.get("images");
                        }catch (Exception exc) {
                            images = null;
                        }
                        if (images != null && images.containsKey("file_url")) {
                            // The "file_url" inside "images" becomes the kiss picture URL; if it
                            // is missing, the adapter shows media_dummy.
                            kiss.userKissUrl = Utils.toString(images.get("file_url"));
                        } else {
                            kiss.userKissUrl = "";
                        }
                    } else {
                        kiss.userKissUrl = "";
                    }
                    kissArray.add(kiss);
                }


                // The adapter adds this page to what it already holds, and count keeps the
                // server's overall total.
                mKisses = kissArray.toArray(new Kiss[kissArray.size()]);
                adapter.updateData(mKisses, count);
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = this.getArguments();
        if (params != null) {
            // A missing "type" argument falls back to "inbox".
            mType = params.getString("type", "inbox");
        } else {
            mType = "inbox";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_kisses, container, false);
        mNoKissesLayout = view.findViewById(R.id.no_kisses_layout);
        // Hidden until a response reports a total of 0.
        mNoKissesLayout.setVisibility(View.GONE);
        mNoKisses = view.findViewById(R.id.no_kisses);

        mSearch = view.findViewById(R.id.button_search);
        mSearch.setOnClickListener(view -> {
            Base.getInstance().startModuleActivity("users", "SearchActivity");
        });

        mKisseslist = view.findViewById(R.id.kisses_list);
        mKisseslist.setHasFixedSize(true);
        mKisseslist.setAdapter(adapter);

        LanguagePages lang = LanguagePages.getInstance();
        mNoKisses.setText(lang.get("no_kisses", getString(R.string.no_kisses)));
        mSearch.setText(lang.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        setRecyclerViewLayout();
        // Fetches only while nothing has been loaded. After an empty result or a failed first
        // request, recreating the view fetches the current page again.
        if (mKisses == null) populateData();
        return view;
    }

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        final GridLayoutManager manager = new GridLayoutManager(
            getContext(),
            orientation == Configuration.ORIENTATION_LANDSCAPE ? this.COLUMN_OF_LANDSCAPE : this.COLUMN_OF_PORTRAIT,
            RecyclerView.VERTICAL,
            false
        );
        mKisseslist.setLayoutManager(manager);
        // the footer row spans the full width
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The adapter is read at lookup time. The footer takes the full span count (1
                // here), and every card takes one span.
                KissesAdapter test = (KissesAdapter) mKisseslist.getAdapter();
                return test != null && test.isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    public void nextPage() {
        // The page number goes up before the request; the failure handler in populateData reverts
        // it.
        this.page++;
        this.populateData();
    }
}
