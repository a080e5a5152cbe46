/*
 * Shows the gifts that can be sent to the user named by the "user_id" intent extra, lets the
 * sender pick one, and posts the choice with a comment and a private flag. onCreate requests the
 * list, and its success handler passes the parsed gift maps to populateGifts. populateGifts lays
 * the gifts out as wrapping rows of square images, and each image's click listener writes mGiftId
 * and the price label. The send button reads mGiftId and mUserId, so nothing is posted until a
 * gift has been tapped. After a successful send, the server message is queued with Messages and
 * the screen closes.
 */
package com.obberix.app.modules.virtual_gifts;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;
import com.obberix.application.util.Utils;

import androidx.appcompat.app.ActionBar;

import com.google.gson.internal.LinkedTreeMap;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Get virtual gifts.
 */

public class GetGiftsActivity extends BaseActivity{

    /**
     * Vertical holder for the horizontal rows that populateGifts creates; its measured width
     * decides how many images fit in a row.
     */
    private LinearLayout giftsContainer;
    private TextView tvPrice;
    /**
     * Endpoint prefix: the user id, and for sending also the gift id, are appended as path
     * segments, so user 42 and gift 7 give "virtual_gifts/getGifts/42" and
     * "virtual_gifts/sendGiftPayment/42/7".
     */
    private String getGiftsMethod = "virtual_gifts/getGifts/";
    private String sendGiftMethod = "virtual_gifts/sendGiftPayment/";

    private int mUserId;
    /**
     * Id of the tapped gift; it stays null until a gift image is clicked, and the send button
     * refuses to post while it is null.
     */
    private String mGiftId;
    /**
     * Image currently highlighted, kept so that a new selection can restore the previous one's
     * background.
     */
    private ImageView lastChoosenGift = null;


    /**
     * Converts each raw gift map into a Gift and adds one square image per gift to giftsContainer,
     * filling rows left to right and opening a new row when the running width reaches the
     * available width. Rows are only added, never removed, so each call appends to whatever the
     * container already holds.
     */
    @SuppressWarnings("unchecked")
    private void populateGifts(ArrayList<Map<String, Object>> rawDatas) {

        // Available width in pixels is the container width minus 20. If the container reports 0,
        // viewWidth is -20 and every gift opens its own row, which leaves the first row empty.
        int viewWidth = giftsContainer.getWidth() - 20;
        int imageWidth = 0;
        LinearLayout nowLayout = new LinearLayout(GetGiftsActivity.this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((LinearLayout.LayoutParams.MATCH_PARENT), (LinearLayout.LayoutParams.WRAP_CONTENT));
        nowLayout.setLayoutParams(lp);
        nowLayout.setOrientation(LinearLayout.HORIZONTAL);
        giftsContainer.addView(nowLayout);

        // Every image is a square of the width Base.dipToPixels returns for 100; Gift.setImage
        // resizes to the same value, so rows are packed using that fixed width.
        imageWidth = Base.dipToPixels(GetGiftsActivity.this, 100f);

        int fullWidth = 0;
        for (Map<String, Object> rawData : rawDatas) {

            final Gift gift = new Gift();

            // A missing key yields an empty string. If Utils.toString throws, the exception is
            // swallowed and the field keeps its prior value, which is null for a fresh Gift.
            if (rawData.containsKey("id")) {
                try {
                    gift.id = Utils.toString(rawData.get("id"));
                } catch (Exception ignored) {}
            } else {
                gift.id = "";
            }

            // The mediafile entry is used only when it is a LinkedTreeMap. Otherwise the image URL ends up
            // empty.
            Map<String, Object> mediafile = null;
            if (rawData.containsKey("mediafile")
                && rawData.get("mediafile") instanceof LinkedTreeMap) {
                try {
                    mediafile = (Map<String, Object>) rawData.get("mediafile");
                } catch (Exception ignored) {}
            }
            if (mediafile != null && mediafile.containsKey("file_url")) {
                try {
                    gift.imageUrl = Utils.toString(mediafile.get("file_url"));
                } catch (Exception ignored) {}
            } else {
                gift.imageUrl = "";
            }

            if (rawData.containsKey("price")) {
                try {
                    gift.price = Utils.toString(rawData.get("price"));
                } catch (Exception ignored) {}
            } else {
                gift.price = "";
            }
            if (rawData.containsKey("fk_currency_gid")) {
                try {
                    gift.currency = Utils.toString(rawData.get("fk_currency_gid"));
                } catch (Exception ignored) {}
            } else {
                gift.currency = "";
            }

            // Add the gift image, starting a new row when the current one is full
            {
                // Worked example: with imageWidth 200 and viewWidth 700, the running totals are
                // 200, 400 and 600, so three images share a row. The fourth makes 800, which is at
                // least 700, so it starts a new row. A total exactly equal to viewWidth also
                // wraps.
                fullWidth = fullWidth + imageWidth;
                if (fullWidth >= viewWidth) {
                    nowLayout = new LinearLayout(GetGiftsActivity.this);
                    lp = new LinearLayout.LayoutParams((LinearLayout.LayoutParams.MATCH_PARENT), (LinearLayout.LayoutParams.WRAP_CONTENT));
                    nowLayout.setLayoutParams(lp);
                    nowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    giftsContainer.addView(nowLayout);
                    // The new row already holds the image about to be added, so the running width
                    // restarts at one image rather than at zero.
                    fullWidth = imageWidth;
                }

                ImageView item = new ImageView(GetGiftsActivity.this);
                nowLayout.addView(item);
                // Starts the asynchronous load of gift.imageUrl into the view, which is already
                // attached to its row; gift is a fresh final object per iteration, so each
                // listener keeps its own gift.
                gift.setImage(item);
                // Item click
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Highlights the clicked image and remembers its id. The previous
                        // highlight is reset only when a different image was chosen, so tapping
                        // the same gift twice keeps it highlighted.
                        v.setBackgroundColor(getResources().getColor(R.color.background_contrast));
                        mGiftId = gift.id;
                        if (lastChoosenGift != null && lastChoosenGift != v) {
                            lastChoosenGift.setBackgroundColor(getResources().getColor(R.color.background_area));
                        }
                        lastChoosenGift = (ImageView) v;
                        String rawPrice = gift.price != null ? gift.price : "";
                        // Drops the last two characters of the price before appending the
                        // currency: price "1250" becomes "12", a space and the currency value. A
                        // price of one character or less leaves only the space and the currency.
                        String price = rawPrice.substring(0, Math.max(0, rawPrice.length() - 2)) + " " + gift.currency;
                        tvPrice.setText(price);
                    }
                });
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The views are looked up right after super.onCreate, so the layout named by
        // getActivityLayout must already be the content view by then, or these lookups return
        // null.
        super.onCreate(savedInstanceState);
        giftsContainer = (LinearLayout) findViewById(R.id.gifts_container);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        final EditText etComment = (EditText) findViewById(R.id.comment);
        Button btnSend = (Button) findViewById(R.id.btn_send_gift);
        final CheckBox chkPrivate = (CheckBox) findViewById(R.id.chkPrivate);

        // Load the gifts available for this user
        mUserId = getIntent().getIntExtra("user_id", 0);
        // A missing "user_id" extra gives 0, which the send button treats as no recipient; the
        // list request is still made with 0 in the path.
        String methodName = getGiftsMethod + mUserId;

        RequestParams params = new RequestParams();
        // The params are empty and the user id travels only in the path.
        ApiClient.getInstance().post(methodName, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                // Starts as an empty list and is replaced only when "data" is a LinkedTreeMap holding a
                // "gifts" ArrayList. Any other response shape renders no gifts.
                ArrayList<Map<String, Object>> gifts = new ArrayList<>();

                if (response.containsKey("data")
                        && response.get("data") instanceof LinkedTreeMap) {
                    Map<String, Object> data = null;
                    try {
                        data = (Map<String, Object>) response.get("data");
                    } catch (Exception ignored) {}
                    if (data != null
                            && data.containsKey("gifts")
                            && data.get("gifts") instanceof ArrayList) {
                        try {
                            gifts = (ArrayList<Map<String, Object>>) data.get("gifts");
                        } catch (Exception ignored) {}
                    }
                }

                if (gifts != null) {
                    populateGifts(gifts);
                } else {
                    Messages.getInstance().add("There is no gifts yet!");
                    onBackPressed();
                }
            }

            // A failed list request does nothing, so the grid stays empty.
            @Override
            public void onFailure(Map<String, Object> errorResponse) {
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting requires both a chosen gift and a non-zero recipient.
                if (mGiftId == null || mUserId == 0) {
                    showMessage(getResources().getString(R.string.gift_error));
                } else {
                    String comment = etComment.getText().toString();
                    RequestParams params = new RequestParams();
                    // The comment is Java-escaped before posting; GiftsAdapter applies
                    // unescapeJava when it shows received gifts.
                    params.put("comment", StringEscapeUtils.escapeJava(comment));
                    if (chkPrivate.isChecked()) {
                        params.put("is_private", "1");
                    } else {
                        params.put("is_private", "0");
                    }
                    String sendGiftTo = sendGiftMethod + mUserId + "/" + mGiftId;
                    ApiClient.getInstance().post(sendGiftTo, params, new ApiResponseHandler() {
                        @Override
                        public void onSuccess(Map<String, Object> response) {
                            Log.d("gifts", "onSuccess response = " + response);
                            String message = "error";
                            try {
                                // A missing "message" key makes the cast yield null, which
                                // replaces "error". A non-String value throws ClassCastException,
                                // which is swallowed, so "error" is kept.
                                message = (String) response.get("message");
                            } catch (Exception ignored) {}
                            Messages.getInstance().add(message);
                            // The screen closes only after a success reply; a failure only logs,
                            // so the user stays here and can send again.
                            onBackPressed();
                        }
                        @Override
                        public void onFailure(Map<String, Object> errorResponse) {
                            Log.d("gifts", "onFailure response = " + errorResponse);
                        }
                    });
                }
            }
        });
    }


    /**
     * Takes the page texts from the base implementation, then sets the title and four labels. Each
     * pages.get call gets a bundled string resource as its fallback argument.
     */
    @Override
    protected LanguagePages setLanguages() {

        LanguagePages pages = super.setLanguages();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(pages.get("get_gifts_activity", getString(R.string.get_gifts_activity)));
        }
        TextView price = (TextView) findViewById(R.id.price);
        TextView chkPrivate = (TextView) findViewById(R.id.tvCheckPrivateText);
        EditText etComment = (EditText) findViewById(R.id.comment);
        Button btnSend = (Button) findViewById(R.id.btn_send_gift);

        price.setText(pages.get("text_price", getString(R.string.text_price)));
        chkPrivate.setText(pages.get("text_check_private", getString(R.string.check_private_text)));
        etComment.setHint(pages.get("text_comment", getString(R.string.gift_comment)));
        btnSend.setText(pages.get("btn_send", getString(R.string.btn_send_text)));

        return pages;
    }


    @Override
    public boolean isBackNavigation() {
        return true;
    }


    @Override
    public int getActivityLayout() {
        return R.layout.content_get_gifts;
    }

}
