/*
 * Backs a RecyclerView of match cards followed by one footer row, so the list always has one more
 * position than it has users. updateData appends users, records the server's total match count and
 * subscribes the adapter to each user. Any change a user reports reaches update, which redraws the
 * whole list. The footer's button asks the hosting MatchesActivity for the next page only while
 * fewer users are loaded than that total. Tapping a card opens the users module's ProfileActivity
 * for the user id remembered on the holder.
 */
package com.obberix.app.modules.like_me.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.like_me.MatchesActivity;
import com.obberix.app.modules.like_me.R;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.models.LanguagePages;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MatchesAdapter extends RecyclerView.Adapter<MatchesAdapter.ViewHolder> implements Observer {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; any type
     * other than TYPE_FOOTER inflates a card.
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    private ArrayList<User> mUsers = new ArrayList<>();
    /**
     * Total number of matches as reported by the caller, not the number loaded; only the footer
     * binding reads it.
     */
    private int count = 0;

    /**
     * Starts with no users and a total of 0, so the first layout shows only the footer with its
     * button hidden.
     */
    public MatchesAdapter() {
        updateData(new User[]{}, 0);
    }

    /**
     * The footer always sits one past the last user, so with no users position 0 is the footer.
     */
    public boolean isFooter(int position) {
        return position == mUsers.size();
    }

    /**
     * Empties the list without notifying the RecyclerView; the redraw comes from the next
     * updateData call.
     */
    public void clearData() {
        mUsers.clear();
    }

    /**
     * Appends rather than replaces, so callers paging through results keep earlier pages; call
     * clearData first to start over. The new count overwrites the old one even when users is
     * empty.
     */
    public void updateData(User[] users, int count) {
        this.count = count;

        for (User user : users) {
            // Subscribing each user makes any later notification from it call update and redraw
            // the list.
            user.addObserver(this);
            mUsers.add(user);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mUsers.size())
            return TYPE_FOOTER;

        return TYPE_CARD;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isFooter(position)) {
            MoreViewHolder mvh = ((MoreViewHolder) holder);
            // With count 25 and 10 users loaded the button shows; once 25 are loaded, or if the
            // total is 0, it is gone.
            if(count > mUsers.size()) {
                mvh.mButton.setVisibility(View.VISIBLE);
            } else {
                mvh.mButton.setVisibility(View.GONE);
            }
            mvh.mLayout.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            CardViewHolder cvh = ((CardViewHolder) holder);
            Context context = Base.getInstance().getApplicationContext();
            User user = mUsers.get(position);
            // For a user aged 27 this gives "27 " followed by the "y_o" language entry, with the
            // app's text_years string passed as the second argument.
            String textAge = user.getAge() + " " + LanguagePages.getInstance().get("y_o", context.getString(R.string.text_years));
            // Kept on the holder so the card's click listener can open the profile of whichever
            // user was bound last.
            cvh.mUserId = user.getId();
            cvh.mName.setText(user.getName());
            cvh.mAge.setText(textAge);
            cvh.mLocation.setText(user.getLocation());
            Bitmap bitmap = user.getIcon().get("big");
            if (bitmap != null) {
                // Scaled to 100x100 pixels before display. If there is no "big" icon, the holder
                // shows the dummy logo.
                bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
                cvh.mLogo.setImageBitmap(bitmap);
            } else {
                cvh.mLogo.setImageResource(R.drawable.user_logo_dummy);
            }

            // Hides the separator under the last card only, since the footer follows it.
            if(position == (mUsers.size() - 1)) {
                cvh.mSeparator.setVisibility(View.GONE);
            } else {
                cvh.mSeparator.setVisibility(View.VISIBLE);
            }

            cvh.mLayout.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.matches_card, parent, false);
            return new CardViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.matches_more, parent, false);
            return new MoreViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        // Plus one for the footer row.
        return mUsers.size() + 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View v) {
            super(v);
        }
    }

    public static class MoreViewHolder extends ViewHolder {

        private Button mButton;
        private LinearLayout mLayout;

        MoreViewHolder(View v) {
            super(v);
            mButton = (Button) v.findViewById(R.id.btMore);
            // Hidden until onBindViewHolder decides whether more matches remain.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requires the holder's view to be inflated with a MatchesActivity as its
                    // context; the cast fails for any other context.
                    MatchesActivity activity = (MatchesActivity) v.getContext();
                    activity.nextPage();
                }
            });
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    public static class CardViewHolder extends ViewHolder {

        private int mUserId;
        private LinearLayout mCard;
        private ImageView mLogo;
        private TextView mName;
        private TextView mAge;
        private TextView mLocation;
        private TextView mSeparator;
        private LinearLayout mLayout;

        CardViewHolder(View v) {
            super(v);
            mCard = (LinearLayout) v.findViewById(R.id.user);
            mLogo = (ImageView) v.findViewById(R.id.logo);
            mName = (TextView) v.findViewById(R.id.name);
            mAge = (TextView) v.findViewById(R.id.age);
            mLocation = (TextView) v.findViewById(R.id.location);
            mSeparator = (TextView) v.findViewById(R.id.separator);
            mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile();
                }
            });
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }

        @Override
        protected void finalize() throws Throwable {
            // Drops the logo image once the holder is finalized, releasing its reference to the
            // scaled bitmap.
            mLogo.setImageDrawable(null);
            super.finalize();
        }

        void showProfile() {
            Bundle extras = new Bundle();
            // The profile screen receives the user id under the key "id".
            extras.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", extras);
        }
    }
}
