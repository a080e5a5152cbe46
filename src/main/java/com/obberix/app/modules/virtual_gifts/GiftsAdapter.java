/*
 * RecyclerView adapter for a list of received gifts: one card per Gift, plus one trailing footer
 * row. The footer's "more" button appears while the count given to updateData exceeds the loaded
 * gifts, and a click calls nextPage on the owning VirtualGiftsActivity. A pending gift's card
 * shows approve and decline buttons that post to the status endpoint. Each reply message is saved
 * on the Gift and shown instead of the buttons, and it is written into the holder only if that
 * holder still shows the same gift. Observer notifications rebind every row.
 */
package com.obberix.app.modules.virtual_gifts;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Received gifts list.
 */

public class GiftsAdapter extends RecyclerView.Adapter<GiftsAdapter.ViewHolder> implements Observer {

    /**
     * Positions below mGifts.size() are cards, and the single position equal to it is the footer.
     */
    private final int            TYPE_CARD = 0;
    private final int            TYPE_FOOTER = 1;

    private Context              mContext;
    private ArrayList<Gift> mGifts = new ArrayList<>();
    /**
     * Total passed to updateData. With 25 and 10 gifts loaded, the footer button shows; with 10
     * and 10 loaded, it is hidden.
     */
    private int                  count = 0;
    /**
     * The gift id and the status follow as path segments, e.g.
     * "virtual_gifts/userGiftStatus/7/approved".
     */
    private String setStatusMethod = "virtual_gifts/userGiftStatus/";


    /**
     * The context must be a VirtualGiftsActivity, because the footer button casts it to call
     * nextPage.
     */
    public GiftsAdapter(Context context) {
        mContext = context;
        updateData(new Gift[0], 0);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holds the views of one received-gift card. It is static because it needs nothing from the
     * adapter.
     */
    public static class CardViewHolder extends ViewHolder {

        private LinearLayout mStatusBlock;
        private Button mApproveBtn;
        private Button mDeclineBtn;
        private ImageView mUserLogo;
        private ImageView mGiftImage;
        private TextView  mUserName;
        private TextView  mComment;
        private TextView  mDateCreated;
        private TextView  mSeparator;
        private TextView  mMessageBlock;
        private LinearLayout mLayout;


        CardViewHolder(View view) {

            super(view);

            mStatusBlock = (LinearLayout) view.findViewById(R.id.status_block);
            mApproveBtn = (Button) view.findViewById(R.id.btn_approve);
            mDeclineBtn = (Button) view.findViewById(R.id.btn_decline);
            mUserLogo = (ImageView) view.findViewById(R.id.userlogo);
            mGiftImage = (ImageView) view.findViewById(R.id.giftImage);
            mUserName = (TextView) view.findViewById(R.id.tvName);
            mComment = (TextView) view.findViewById(R.id.tvComment);
            mDateCreated = (TextView) view.findViewById(R.id.tvDate);
            mSeparator = (TextView) view.findViewById(R.id.separator);
            mMessageBlock = (TextView) view.findViewById(R.id.tvMessage);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }


        @Override
        protected void finalize() throws Throwable {
            mUserLogo.setImageDrawable(null);
            super.finalize();
        }
    }


    /**
     * MoreViewHolder class.
     */
    public class MoreViewHolder extends ViewHolder {

        private Button mButton;
        private LinearLayout mLayout;


        /**
         * Non-static because its click listener reaches the adapter's mContext. The button starts
         * hidden, and onBindViewHolder decides whether it shows.
         */
        MoreViewHolder(View view) {
            super(view);

            mButton = (Button) view.findViewById(R.id.btMore);
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((VirtualGiftsActivity) mContext).nextPage();
                }
            });

            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }


    /**
     * Always one more than the number of gifts, for the footer, so even an empty list has one row:
     * 3 gifts give 4 items, with the footer at position 3.
     */
    @Override
    public int getItemCount() {
        return mGifts.size() + 1;
    }


    @Override
    public int getItemViewType(int position) {
        if (position == mGifts.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_CARD;
    }


    public boolean isFooter(int position) {
        return position == mGifts.size();
    }


    /**
     * Any notification rebinds every row; the data argument is ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        notifyDataSetChanged();
    }


    /**
     * Appends the gifts after those already held instead of replacing them, then overwrites count
     * and refreshes all rows; call clearData first to start over.
     */
    public void updateData(Gift[] gifts, int count) {
        this.count = count;
        Collections.addAll(mGifts, gifts);
        notifyDataSetChanged();
    }

    /**
     * Empties the list without notifying RecyclerView, so it must be followed by updateData or
     * another notify before the list is laid out again.
     */
    public void clearData() {
        mGifts.clear();
    }


    /**
     * The footer type inflates the more-button layout, and any other type gets a card.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_FOOTER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gift_more, parent, false);
                return new MoreViewHolder(view);

            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gift_card, parent, false);
                return new CardViewHolder(view);
        }
    }


    /**
     * Binds either the footer or a card. For a card it fills the texts, then chooses between
     * showing the saved reply message, the pending buttons or neither. It also loads the user logo
     * and the gift picture, and hides the separator on the last card.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        if (isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;
            LanguagePages pages = LanguagePages.getInstance();

            mHolder.mButton.setText(pages.get("view_more", mHolder.mButton.getContext().getString(R.string.btn_more)));
            if (count > mGifts.size()) {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }

            // Stretch the footer to full width
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mHolder.mLayout.setLayoutParams(lp);
            return;
        }

        final CardViewHolder mHolder = (CardViewHolder) holder;
        final Gift gift = mGifts.get(position);

        // Set text information
        String decoded = StringEscapeUtils.unescapeJava(StringEscapeUtils.unescapeJava(gift.comment));

        // The user name is parsed as HTML so that markup and entities render; a null name shows as
        // empty.
        if (gift.userName != null) {
            mHolder.mUserName.setText(Html.fromHtml(gift.userName));
        } else {
            mHolder.mUserName.setText("");
        }

        // The comment was unescaped twice: the raw characters backslash, backslash, n become
        // backslash-n after the first pass and a newline after the second.
        mHolder.mComment.setText(decoded);

        String dateCreated = BaseActivity.formatDateAndTime(gift.dateCreated);
        mHolder.mDateCreated.setText(dateCreated);

        // Disable/enable buttons
        if (gift.message != null) {
            // A saved reply message takes precedence, whatever the status, so after approve or
            // decline the card keeps showing the reply on later binds.
            mHolder.mStatusBlock.setVisibility(View.GONE);
            mHolder.mMessageBlock.setVisibility(View.VISIBLE);
            mHolder.mMessageBlock.setText(mGifts.get(position).message);
        } else if (gift.status.equals("pending")) {
            // Reached only when message is null; status must then be non-null because equals is
            // called on it, and only "pending" gets the buttons.
            mHolder.mStatusBlock.setVisibility(View.VISIBLE);
            mHolder.mMessageBlock.setVisibility(View.GONE);
            LanguagePages pages = LanguagePages.getInstance();

            // Set approve button (onClick)
            mHolder.mApproveBtn.setText(pages.get("btn_approve", mHolder.mApproveBtn.getContext().getString(R.string.action_approve)));
            // Listeners are set again on every bind, replacing those left from the gift that the
            // recycled holder showed before; they capture this gift and this holder.
            mHolder.mApproveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RequestParams params = new RequestParams();
                    // Posts empty params to the gift's "approved" path; success and failure are
                    // handled the same way.
                    String setStatus = setStatusMethod + gift.id + "/approved";
                    ApiClient.getInstance().post(setStatus, params, new ApiResponseHandler() {
                        @Override
                        public void onSuccess(Map<String, Object> response) {
                            Log.d("gifts", "onSuccess response = " + response);
                            // Saves the reply's message on the gift, or an empty string when the
                            // key is absent; if Utils.toString throws, message keeps its previous
                            // value.
                            if (response.containsKey("message")) {
                                try {
                                    gift.message = Utils.toString(response.get("message"));
                                } catch (Exception ignored) {}
                            } else {
                                gift.message = "";
                            }
                            // The holder may have been recycled for another gift while the request
                            // ran. The views are changed only if it still shows this gift;
                            // otherwise the saved message appears on the next bind.
                            if (isBoundTo(mHolder, gift)) {
                                mHolder.mStatusBlock.setVisibility(View.GONE);
                                mHolder.mMessageBlock.setVisibility(View.VISIBLE);
                                mHolder.mMessageBlock.setText(gift.message);
                            }
                        }
                        @Override
                        public void onFailure(Map<String, Object> response) {
                            Log.d("gifts", "onSuccess response = " + response);
                            if (response.containsKey("message")) {
                                try {
                                    gift.message = Utils.toString(response.get("message"));
                                } catch (Exception ignored) {}
                            } else {
                                gift.message = "";
                            }
                            if (isBoundTo(mHolder, gift)) {
                                mHolder.mStatusBlock.setVisibility(View.GONE);
                                mHolder.mMessageBlock.setVisibility(View.VISIBLE);
                                mHolder.mMessageBlock.setText(gift.message);
                            }
                        }
                    });
                }
            });

            // Set decline button (onClick)
            mHolder.mDeclineBtn.setText(pages.get("btn_decline", mHolder.mDeclineBtn.getContext().getString(R.string.action_decline)));
            mHolder.mDeclineBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RequestParams params = new RequestParams();
                    // Same flow as approve, with the status segment "decline".
                    String setStatus = setStatusMethod + gift.id + "/decline";
                    ApiClient.getInstance().post(setStatus, params, new ApiResponseHandler() {
                        @Override
                        public void onSuccess(Map<String, Object> response) {
                            if (response.containsKey("message")) {
                                try {
                                    gift.message = Utils.toString(response.get("message"));
                                } catch (Exception ignored) {}
                            } else {
                                gift.message = "";
                            }
                            if (isBoundTo(mHolder, gift)) {
                                mHolder.mStatusBlock.setVisibility(View.GONE);
                                mHolder.mMessageBlock.setVisibility(View.VISIBLE);
                                mHolder.mMessageBlock.setText(gift.message);
                            }
                        }
                        @Override
                        public void onFailure(Map<String, Object> response) {
                            if (response.containsKey("message")) {
                                try {
                                    gift.message = Utils.toString(response.get("message"));
                                } catch (Exception ignored) {}
                            } else {
                                gift.message = "";
                            }
                            if (isBoundTo(mHolder, gift)) {
                                mHolder.mStatusBlock.setVisibility(View.GONE);
                                mHolder.mMessageBlock.setVisibility(View.VISIBLE);
                                mHolder.mMessageBlock.setText(gift.message);
                            }
                        }
                    });
                }
            });
        } else {
            // Any other status shows neither the buttons nor a message.
            mHolder.mStatusBlock.setVisibility(View.GONE);
            mHolder.mMessageBlock.setVisibility(View.GONE);
        }

        // Set logo
        if (gift.userLogoUrl != null
                && (gift.userLogoUrl.startsWith("http://")
                || gift.userLogoUrl.startsWith("https://")
            )
        ) {
            // Only http and https URLs are loaded; anything else, including null, shows the app
            // icon. NO_CACHE skips the memory cache lookup, and the dummy covers both loading and
            // failure.
            RequestCreator request = Picasso.get().load(gift.userLogoUrl);
            request.memoryPolicy(MemoryPolicy.NO_CACHE);
            request.placeholder(R.drawable.user_logo_dummy);
            request.error(R.drawable.user_logo_dummy);
            request.resize(70, 70);
            request.into(mHolder.mUserLogo, new Callback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(Exception e) {
                    if (!Utils.isConnectedToInternet()) {
                        Base.getInstance().startBaseActivity("ConnectActivity");
                    }
                }
            });
        } else {
            mHolder.mUserLogo.setImageDrawable(mHolder.mUserLogo.getResources().getDrawable(R.drawable.icon));
        }

        // Set logo onClick
        mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // userId must hold a decimal integer, because Integer.parseInt throws on null
                    // or on other text; the profile opens with it under the key "id".
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", Integer.parseInt(gift.userId));
                    Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
            }
        });

        // Set image.
        RequestCreator request = Picasso.get().load(gift.userGiftUrl == null || gift.userGiftUrl.isEmpty() ? null : gift.userGiftUrl);
        // A null or empty URL reaches Picasso as null, since Picasso rejects an empty path, and
        // the media dummy is used as placeholder and error image.
        request.placeholder(R.drawable.media_dummy);
        request.error(R.drawable.media_dummy);
        request.into(mHolder.mGiftImage, new Callback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onError(Exception e) {
                if (!Utils.isConnectedToInternet()) {
                    Base.getInstance().startBaseActivity("ConnectActivity");
                }
            }
        });

        // Hide separator on last element.
        if (position == mGifts.size() - 1) {
            // Compared with mGifts.size() - 1 because the footer takes the final position.
            mHolder.mSeparator.setVisibility(View.GONE);
        } else {
            mHolder.mSeparator.setVisibility(View.VISIBLE);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mHolder.mLayout.setLayoutParams(lp);
    }


    /**
     * getAdapterPosition returns -1 when the holder has no position. The range check covers that
     * case and a list that has shrunk, and the identity check confirms the same Gift object is
     * still at that position.
     */
    private boolean isBoundTo(CardViewHolder holder, Gift gift) {
        int pos = holder.getAdapterPosition();
        return pos >= 0 && pos < mGifts.size() && mGifts.get(pos) == gift;
    }


    /**
     * Posts the given status for a gift and saves the reply message like the button handlers do,
     * but changes no views and does not use position; the message shows on the next bind.
     */
    private void setStatus(String status, final Gift gift, final int position) {
        RequestParams params = new RequestParams();
        String methodName = setStatusMethod + gift.id + "/" + status;

        ApiClient.getInstance().post(methodName, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                Log.d("gifts", "onSuccess response = " + response);
                if (response.containsKey("message")) {
                    try {
                        gift.message = Utils.toString(response.get("message"));
                    } catch (Exception ignored) {}
                } else {
                    gift.message = "";
                }

            }
            @Override
            public void onFailure(Map<String, Object> response) {
                Log.d("gifts", "onSuccess response = " + response);
                if (response.containsKey("message")) {
                    try {
                        gift.message = Utils.toString(response.get("message"));
                    } catch (Exception ignored) {}
                } else {
                    gift.message = "";
                }
            }
        });
    }
}
