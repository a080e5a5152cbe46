/*
 * Fetches uploaded files page by page from the file_uploads/getUploads call and shows them through
 * an UploadsAdapter, as incoming or outgoing uploads depending on the flag passed to newInstance.
 * onCreateView builds the adapter with this fragment's MediaPlayer, sets a one-column layout and
 * requests page 1. Each successful response becomes an array of FileUpload objects that is
 * appended with updateData, and the footer's More button calls nextPage for the following page.
 * onDestroy clears the adapter and stops and releases the player, which the adapter never releases
 * itself.
 */
package com.obberix.app.modules.users;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

public class UploadsFragment extends Fragment {
    private UploadsAdapter adapter;
    private RecyclerView mFileUploadslist;
    private Button mSearch;
    private String getUploadsMethod = "file_uploads/getUploads";
    private LinearLayout mNoUploadsLayout;
    private TextView mNoFileUploads;
    private View view;
    /**
     * Created with the fragment, shared with the adapter for audio rows, and released in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private FileUpload[] mFileUploads;
    /**
     * Page that populateData requests; it starts at 1 and only nextPage raises it.
     */
    private int page = 1;
    /**
     * Number of uploads in the latest response, passed to the adapter as its total.
     */
    private int count = 0;
    /**
     * True lists outgoing uploads and false lists incoming ones; onCreate sets it from the "type"
     * argument.
     */
    private Boolean outgoing = false;

    /**
     * Stores the flag under "type" in the fragment arguments, where onCreate reads it back.
     */
    static UploadsFragment newInstance(Boolean outgoing) {
        UploadsFragment fragment = new UploadsFragment();
        Bundle args = new Bundle();
        args.putBoolean("type", outgoing);
        fragment.setArguments(args);
        return fragment;
    }

    private void populateData() {
        RequestParams params = new RequestParams();
        params.put("page", page);

        // The outgoing flag is sent only when true; incoming requests leave it out.
        if (outgoing) {
            // Outgoing uploads
            params.put("outgoing", true);
        }
        ApiClient.getInstance().post(getUploadsMethod, params, new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> response) {
                Log.d("FileUploads", "failure response = " + response);
            }

            @Override
            public void onSuccess(Map<String, Object> response) {
                Log.d("FileUploads", "success response = " + response);
                ArrayList fileUploadsList = null;

                // Only an ArrayList under "data" counts as results; any other value is treated as
                // an empty page.
                if (response.containsKey("data") && response.get("data") instanceof ArrayList) {
                    try {
                        fileUploadsList = (ArrayList) response.get("data");
                    } catch (Exception e) {
                        fileUploadsList = null;
                    }
                }
                if (fileUploadsList == null) {
                    count = 0;
                } else {
                    count = fileUploadsList.size();
                }
                // An empty page shows the no-uploads layout and still calls updateData, so the
                // adapter's total drops to 0 and its More button hides.
                if (count == 0) {
                    mNoUploadsLayout.setVisibility(View.VISIBLE);
                    FileUpload[] tmpFileUploads = new FileUpload[]{};

                    adapter.updateData(tmpFileUploads, count);
                    return;
                }
                mNoUploadsLayout.setVisibility(View.GONE);
                mFileUploads = new FileUpload[fileUploadsList.size()];
                int i = 0;

                for (Object fileUploads : fileUploadsList) {
                    FileUpload tmpFileUploads = new FileUpload();
                    Map<String, Object> mp = (Map<String, Object>) fileUploads;

                    String key;
                    // The id kept for each row comes from "user_id" in outgoing mode and
                    // "sender_id" otherwise; the adapter parses it to open a profile when the logo
                    // is tapped.
                    if (outgoing) {
                        key = "user_id";
                    } else {
                        key = "sender_id";
                    }
                    if (mp.containsKey(key)) {
                        tmpFileUploads.id = Utils.toString(mp.get(key));
                    }
                    if (mp.containsKey("file_url")) {
                        tmpFileUploads.uploadUrl = Utils.toString(mp.get("file_url"));
                    }
                    Map<String, Object> image = null;

                    // The logo URL sits at user_logo.thumbs.middle; each level must be a Gson
                    // LinkedTreeMap, or userLogoUrl is left unset.
                    if (mp.containsKey("user_logo") && mp.get("user_logo") instanceof LinkedTreeMap) {
                        try {
                            image = (Map<String, Object>) mp.get("user_logo");
                        } catch (Exception e) {
                            image = null;
                        }
                    }
                    Map<String, Object> thumbs = null;

                    if (image != null && image.containsKey("thumbs") && image.get("thumbs") instanceof LinkedTreeMap) {
                        try {
                            thumbs = (Map<String, Object>) image.get("thumbs");
                        } catch (Exception e) {
                            thumbs = null;
                        }
                    }
                    if (thumbs != null && thumbs.containsKey("middle")) {
                        try {
                            tmpFileUploads.userLogoUrl = Utils.toString(thumbs.get("middle"));
                        } catch (Exception e) {
                        }
                    }
                    // A missing key leaves the matching field unset; each value that is present
                    // goes through Utils.toString.
                    if (mp.containsKey("name")) {
                        try {
                            tmpFileUploads.userName = Utils.toString(mp.get("name"));
                        } catch (Exception e) {
                        }
                    }
                    if (mp.containsKey("timestamp")) {
                        try {
                            tmpFileUploads.dateCreated = Utils.toString(mp.get("timestamp"));
                        } catch (Exception e) {
                        }
                    }
                    if (mp.containsKey("file_name")) {
                        try {
                            tmpFileUploads.fileName = Utils.toString(mp.get("file_name"));
                        } catch (Exception e) {
                        }
                    }
                    // Array slots follow response order, so rows appear in the order the server
                    // sent them.
                    mFileUploads[i] = tmpFileUploads;
                    i++;
                }

                // Appends this page after the pages already shown.
                adapter.updateData(mFileUploads, count);
            }
        });
    }

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        // One-column vertical grid; the span lookup gives the footer the full span count, so it
        // stays one full-width row if the count is ever raised.
        final GridLayoutManager manager = new GridLayoutManager(getContext(), 1, RecyclerView.VERTICAL, false);
        mFileUploadslist.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                UploadsAdapter adapter = (UploadsAdapter) mFileUploadslist.getAdapter();
                return adapter != null && adapter.isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Called by the footer's More button; the new page's rows are added after the earlier pages
     * instead of replacing them.
     */
    public void nextPage() {
        page++;
        populateData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        // Without arguments, outgoing stays false and incoming uploads are listed.
        if (bundle != null) {
            outgoing = (Boolean) bundle.get("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_uploads, null);
        // A new adapter is built every time the view is created, and the first page request
        // follows at the end of this method.
        adapter = new UploadsAdapter(this, mediaPlayer);

        mNoUploadsLayout = (LinearLayout) view.findViewById(R.id.no_uploads_layout);
        // Hidden until a response with zero uploads arrives.
        mNoUploadsLayout.setVisibility(View.GONE);
        mNoFileUploads = (TextView) view.findViewById(R.id.no_uploads);

        mSearch = (Button) view.findViewById(R.id.button_search);

        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mFileUploadslist = (RecyclerView) view.findViewById(R.id.uploads_list);
        mFileUploadslist.setHasFixedSize(true);
        mFileUploadslist.setAdapter(adapter);
        LanguagePages languagePages = LanguagePages.getInstance();
        // Labels come from LanguagePages, with the string resources passed as defaults.
        mNoFileUploads.setText(languagePages.get("no_files", getString(R.string.no_uploads)));
        mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        // The layout and the first fetch come after the adapter is attached, so the span lookup
        // and updateData act on an adapter that is in place.
        setRecyclerViewLayout();
        populateData();
        return view;
    }

    @Override
    public void onDestroy() {
        // Stops playback if it is active, then releases the player; after release, the adapter's
        // audio rows can no longer use the shared MediaPlayer.
        adapter.clearData();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        super.onDestroy();
    }
}
