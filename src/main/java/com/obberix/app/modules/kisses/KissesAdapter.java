/*
 * Feeds a RecyclerView with kiss cards followed by one footer row that holds a "more" button. The
 * fragment calls updateData for each fetched page, and the new kisses are appended to the list.
 * The fragment also passes count, the server's total. The footer button is shown only while that
 * total is larger than the number of kisses loaded. Pressing it calls the fragment's nextPage,
 * which fetches the next page and calls updateData again. As an Observer, the adapter only
 * refreshes its views when notified.
 */
package com.obberix.app.modules.kisses;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.application.Base;
import com.obberix.application.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

public class KissesAdapter extends RecyclerView.Adapter<KissesAdapter.ViewHolder> implements Observer {
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;
    private KissesFragment mKissesFragment;
    private ArrayList<Kiss> mKisses = new ArrayList<>();
    /**
     * Total reported by the server for the whole list. Footer visibility compares it with
     * mKisses.size().
     */
    private int count = 0;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public KissesAdapter(KissesFragment fragment) {
        this.mKissesFragment = fragment;
        // Starts with no items and a total of 0, so only the footer row exists and its button
        // stays hidden.
        updateData(new Kiss[0], 0);
    }

    public void clearData() {
        // Only the loaded items are removed: count is kept and no change is signalled, so the
        // caller must refresh the view itself.
        mKisses.clear();
    }

    // one extra row at the end for the "more" footer
    public int getItemCount() {
        return this.mKisses.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is always the last position. With 3 kisses, positions 0 to 2 are cards and
        // position 3 is the footer.
        return position == mKisses.size() ? TYPE_FOOTER : TYPE_CARD;
    }

    public boolean isFooter(int position) {
        return position == mKisses.size();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Ignores what changed and rebinds every visible row.
        this.notifyDataSetChanged();
    }

    public void updateData(Kiss[] kisses, int count) {
        // The total is overwritten but items are appended. For example, a first page of 10 out of
        // 25 shows the button; once 25 are loaded, the button hides.
        this.count = count;
        Collections.addAll(mKisses, kisses);
        this.notifyDataSetChanged();
    }

    public void onBindViewHolder(ViewHolder holder, final int i) {
        if (isFooter(i)){
            // This cast works because onCreateViewHolder makes a MoreViewHolder for the footer
            // view type.
            MoreViewHolder viewHolder = (MoreViewHolder)holder;
            if (this.count > mKisses.size()){
                viewHolder.mButton.setVisibility(View.VISIBLE);
                return;
            }
            viewHolder.mButton.setVisibility(View.GONE);
            return;
        }
        CardViewHolder viewHolder = (CardViewHolder)holder;
        final Kiss kiss = mKisses.get(i);

        // Java escape sequences in the message are turned back into characters, so a literal
        // backslash-n becomes a line break. The nickname is rendered as HTML.
        viewHolder.mComment.setText(StringEscapeUtils.unescapeJava(kiss.comment));
        viewHolder.mDateCreated.setText(kiss.dateCreated);
        viewHolder.mNickName.setText(Html.fromHtml(kiss.nickName));

        // A viewed value of 0, which is also the value when "mark" is missing, marks the card as
        // new.
        if (kiss.viewed == 0){
            viewHolder.mNewKissMark.setVisibility(View.VISIBLE);
        }else{
            viewHolder.mNewKissMark.setVisibility(View.GONE);
        }

        // Views are recycled, so the dummy logo is set directly when there is no URL. Otherwise
        // the row could keep the previous kiss's avatar.
        if (kiss.userLogoUrl != null && !kiss.userLogoUrl.isEmpty()) {
            RequestCreator request = Picasso.get().load(kiss.userLogoUrl);
            request.placeholder(R.drawable.user_logo_dummy);
            request.error(R.drawable.user_logo_dummy);
            request.resize(150, 150);
            request.into(viewHolder.mUserLogo, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    if (!Utils.isConnectedToInternet()){
                        Base.getInstance().startBaseActivity("ConnectActivity");
                    }
                }
            });
        } else {
            viewHolder.mUserLogo.setImageDrawable(ContextCompat.getDrawable(
                viewHolder.mUserLogo.getContext(), R.drawable.user_logo_dummy));
        }

        if (kiss.userKissUrl != null && !kiss.userKissUrl.isEmpty()){
            RequestCreator request = Picasso.get().load(kiss.userKissUrl);
            request.placeholder(R.drawable.media_dummy);
            request.error(R.drawable.media_dummy);
            // The kiss image is drawn at 32x32 pixels, with media_dummy shown while loading, on
            // error, or when there is no URL.
            request.resize(32, 32);
            request.into(viewHolder.mKissImage, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    if (!Utils.isConnectedToInternet()){
                        Base.getInstance().startBaseActivity("ConnectActivity");
                    }
                }
            });
        } else {
            viewHolder.mKissImage.setImageDrawable(ContextCompat.getDrawable(
                viewHolder.mKissImage.getContext(), R.drawable.media_dummy));
        }

        // Opens the sender's or recipient's profile, depending on the tab, by user id. The id is 0
        // when the entry had no user field.
        viewHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putInt("id", kiss.userId);
                Base.getInstance().startModuleActivity("users", "ProfileActivity", params);
            }
        });

        // Only the last card hides its separator, so the footer follows it without a divider line.
        if (i == this.mKisses.size() - 1){
            viewHolder.mSeparator.setVisibility(View.GONE);
        }else {
            viewHolder.mSeparator.setVisibility(View.VISIBLE);
        }

        // The card's root layout is reset to full width and wrap-content height on every bind.
        viewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public KissesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType != TYPE_FOOTER){
            int layout;
            // Lollipop and newer use kisses_card; older versions use kisses_card_kitkat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layout = R.layout.kisses_card;
            } else {
                layout = R.layout.kisses_card_kitkat;
            }
            View item = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new CardViewHolder(item);
        }else{
            View item = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.kisses_more, parent, false);
            return new MoreViewHolder(item);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        private ImageView mUserLogo;
        private ImageView mKissImage;
        private ImageView mNewKissMark;
        private TextView mComment;
        private TextView mDateCreated;
        private LinearLayout mLayout;
        private TextView mSeparator;
        private TextView mNickName;


        CardViewHolder(View item){
            super(item);
            this.mLayout = item.findViewById(R.id.layout);
            this.mUserLogo = item.findViewById(R.id.userlogo);
            this.mKissImage = item.findViewById(R.id.kissImage);
            this.mNewKissMark = item.findViewById(R.id.new_kiss_mark);
            this.mComment = item.findViewById(R.id.tvComment);
            this.mDateCreated = item.findViewById(R.id.tvDate);
            this.mSeparator = item.findViewById(R.id.separator);
            this.mNickName = item.findViewById(R.id.tvNickName);
        }

        /**
         * Clears the avatar drawable when the holder is finalized by the garbage collector.
         */
        @Override
        protected void finalize() throws Throwable {
            this.mUserLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    public class MoreViewHolder extends KissesAdapter.ViewHolder {
        private Button mButton;
        MoreViewHolder(View item){
            super(item);
            this.mButton = item.findViewById(R.id.btMore);
            // Hidden until onBindViewHolder compares the total with the loaded count.
            this.mButton.setVisibility(View.GONE);
            this.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the owning fragment for the next page; the result arrives later through
                    // updateData.
                    mKissesFragment.nextPage();
                }
            });
        }
    }

}
