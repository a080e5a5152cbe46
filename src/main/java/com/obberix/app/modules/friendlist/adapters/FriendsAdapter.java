/*
 * A RecyclerView adapter that shows a list of friend cards followed by one footer row holding a
 * "more" button. Callers append pages through updateData, passing the total size of the list; the
 * footer button stays visible while that total exceeds the number of loaded friends, and tapping
 * it calls nextPage on the hosting FriendsActivity. In delete mode each card shows a checkbox, and
 * the user ids checked are collected for getChecked, which callers can pass to removeData. The
 * adapter also observes each friend's user object and redraws the whole list when one changes.
 */
package com.obberix.app.modules.friendlist.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.friendlist.FriendsActivity;
import com.obberix.app.modules.friendlist.R;
import com.obberix.app.modules.friendlist.models.Friend;
import com.obberix.app.modules.friendlist.models.IFriend;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> implements Observer {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder to choose the
     * layout.
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    private ArrayList<IFriend> mFriends = new ArrayList<>();
    /**
     * Total passed to the latest updateData call, lowered by removeData; onBindViewHolder compares
     * it with the number of loaded friends to decide whether to show the footer button.
     */
    private int count = 0;
    private final Context mContext;
    /**
     * Holds user ids of checked cards rather than adapter positions, and each id appears at most
     * once.
     */
    private ArrayList<Integer> mSelectedItems = new ArrayList<>();
    private boolean mDeleteMode = false;

    public FriendsAdapter(Context context) {
        this.mContext = context;
        // The array is empty, so this only sets count to 0 and triggers a redraw.
        updateData(new Friend[]{}, 0);
    }

    /**
     * Neither resets count nor calls notifyDataSetChanged, so the view does not refresh here.
     */
    public void clearData() {
        mFriends.clear();
    }

    public Integer[] getChecked() {
        return mSelectedItems.toArray(new Integer[]{});
    }

    public boolean getDeleteMode() {
        return mDeleteMode;
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so the count is at least 1 even with no friends loaded.
        return mFriends.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer always sits at the position just past the last friend.
        if (position == mFriends.size()) {
            return TYPE_FOOTER;
        }
        else {
            return TYPE_CARD;
        }
    }

    public boolean isFooter(int position) {
        return (position == mFriends.size());
    }

    /**
     * Keeps only friends whose user id is not in idsToDelete; count drops by the array length
     * whether or not every id matched, e.g. 25 with 3 ids gives 22. No notify call is made here.
     */
    public void removeData(Integer[] idsToDelete) {
        ArrayList<IFriend> newFriends = new ArrayList<>();
        for (IFriend friend : mFriends) {
            if (!Arrays.asList(idsToDelete).contains(friend.getUser().getId())) {
                newFriends.add(friend);
            }
        }
        mFriends = newFriends;
        count -= idsToDelete.length;
    }

    public void setDeleteMode(boolean deleteMode) {
        // Clearing the selection on every toggle means entering delete mode always starts with
        // nothing checked.
        mSelectedItems.clear();
        mDeleteMode = deleteMode;
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Called when any observed user changes, which redraws every row.
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list rather than replacing it, while total overwrites count. For
     * example, pages of 20 against a total of 45 keep the footer button visible at 20 and 40
     * loaded friends and hide it at 45.
     */
    public void updateData(IFriend[] newItems, int total) {
        count = total;
        for (IFriend friend : newItems) {
            friend.getUser().addObserver(this);
            mFriends.add(friend);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isFooter(position)) {
            MoreViewHolder moreViewHolder = (MoreViewHolder)holder;
            if (count > mFriends.size()) {
                moreViewHolder.mButton.setVisibility(View.VISIBLE);
            }
            else {
                moreViewHolder.mButton.setVisibility(View.GONE);
            }
            // Layout params are reset on each bind so the row fills the parent's width.
            moreViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else {
            final CardViewHolder cardViewHolder = (CardViewHolder)holder;
            final IFriend friend = mFriends.get(position);

            // Stored so that a tap on the card opens this user's profile.
            cardViewHolder.mUserId = friend.getUser().getId();
            cardViewHolder.mName.setText(Html.fromHtml(friend.getUser().getName()));
            String lastSeen = BaseActivity.formatDateAndTime(friend.getDateModified());
            cardViewHolder.mLastSeen.setText(lastSeen);
            cardViewHolder.mComment.setText(friend.getComment());
            // Holders are recycled, so the listener is replaced before the setChecked calls below;
            // the old listener would otherwise add or remove the id of the friend the holder
            // showed before.
            cardViewHolder.mDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!mSelectedItems.contains(friend.getUser().getId())) {
                            mSelectedItems.add(friend.getUser().getId());
                        }
                    }
                    else {
                        if (mSelectedItems.contains(friend.getUser().getId())) {
                            // Integer.valueOf makes this call remove(Object) rather than
                            // remove(int index), so it removes the id and not a position.
                            mSelectedItems.remove(Integer.valueOf(friend.getUser().getId()));
                        }
                    }
                }
            });
            if (mDeleteMode) {
                // Check state is restored from the id list because a recycled checkbox keeps its
                // previous state.
                cardViewHolder.mDelete.setChecked(mSelectedItems.contains(friend.getUser().getId()));
                cardViewHolder.mDelete.setVisibility(View.VISIBLE);
            }
            else {
                cardViewHolder.mDelete.setChecked(false);
                cardViewHolder.mDelete.setVisibility(View.GONE);
            }
            // Loads the "small" icon, skips the memory cache, scales it to 150 by 150 pixels, and
            // shows the dummy logo both while loading and on error.
            RequestCreator request = Picasso.get().load(friend.getUser().getIcon().getImagePath("small"));
            request.memoryPolicy(MemoryPolicy.NO_CACHE);
            request.placeholder(R.drawable.user_logo_dummy);
            request.error(R.drawable.user_logo_dummy);
            request.resize(150, 150);
            request.into(cardViewHolder.mLogo, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    // A failed load with no connection opens ConnectActivity; failures while
                    // online leave the dummy logo in place.
                    if (!Utils.isConnectedToInternet()) {
                        Base.getInstance().startBaseActivity("ConnectActivity");
                    }
                }
            });
            // Matches the runtime class name against the package's Request model; only such
            // entries show the new-friend mark, and only outside delete mode.
            if (!friend.getClass().getName().equals(Base.getInstance().getPackageName() + ".modules.friendlist.models.Request")) {
                cardViewHolder.mNewFriendMark.setVisibility(View.GONE);
            }
            else {
                if (mDeleteMode) {
                    cardViewHolder.mNewFriendMark.setVisibility(View.GONE);
                }
                else {
                    cardViewHolder.mNewFriendMark.setVisibility(View.VISIBLE);
                }
            }
            // The last card hides its separator, so no line is drawn above the footer.
            if (position == mFriends.size()-1) {
                cardViewHolder.mSeparator.setVisibility(View.GONE);
            }
            else {
                cardViewHolder.mSeparator.setVisibility(View.VISIBLE);
            }

            cardViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.friends_more, parent, false);
            return new MoreViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.friends_card : R.layout.friends_card_kitkat, parent, false);
            return new CardViewHolder(view);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View view) {
            super(view);
        }
    }

    public static class CardViewHolder extends ViewHolder {

        private RelativeLayout mCard;
        private ImageView mLogo;
        private ImageView mNewFriendMark;
        private TextView mName;
        private TextView mLastSeen;
        private TextView mComment;
        private CheckBox mDelete;
        private TextView mSeparator;
        private LinearLayout mLayout;
        private int mUserId;

        CardViewHolder(View itemView) {
            super(itemView);
            mCard = itemView.findViewById(R.id.card);
            mLogo = itemView.findViewById(R.id.logo);
            mNewFriendMark = itemView.findViewById(R.id.new_friend_mark);
            mName = itemView.findViewById(R.id.name);
            mLastSeen = itemView.findViewById(R.id.last_seen);
            mComment = itemView.findViewById(R.id.comment);
            mDelete = itemView.findViewById(R.id.delete);
            mSeparator = itemView.findViewById(R.id.separator);
            mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProfile(itemView);
                }
            });
            mLayout = itemView.findViewById(R.id.layout);
        }

        /**
         * Drops the logo drawable when the holder is garbage collected.
         */
        @Override
        protected void finalize() throws Throwable {
            mLogo.setImageDrawable(null);
            super.finalize();
        }

        public void showProfile(View view) {
            Bundle bundle = new Bundle();
            // The profile screen receives the user id under the key "id".
            bundle.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
        }
    }

    public static class MoreViewHolder extends ViewHolder {

        private Button mButton;
        private LinearLayout mLayout;

        MoreViewHolder(View view) {
            super(view);
            mButton = view.findViewById(R.id.btMore);
            // The button starts hidden; onBindViewHolder shows it only while more friends remain
            // to load.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This cast requires the button's context to be a ContextWrapper whose base
                    // context is a FriendsActivity, and it throws ClassCastException otherwise.
                    FriendsActivity activity = (FriendsActivity) ((ContextWrapper) view.getContext()).getBaseContext();
                    activity.nextPage();
                }
            });
            mLayout = view.findViewById(R.id.layout);
        }
    }
}
