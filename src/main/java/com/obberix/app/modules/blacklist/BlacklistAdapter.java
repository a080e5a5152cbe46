/*
 * Feeds BlacklistActivity's list: one card per loaded user, followed by a single footer row
 * holding the More button. mDataset keeps loaded users in arrival order. count holds the server
 * total given with the last update, and the footer compares it with the loaded size to decide
 * whether More shows. In delete mode each card shows a checkbox, and checked user ids collect in
 * mSelectedItems for getChecked to return. The adapter observes each user it adds, and any change
 * a user reports rebinds every row.
 */
package com.obberix.app.modules.blacklist;

import android.content.Context;
import android.content.ContextWrapper;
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.MemoryPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class BlacklistAdapter extends RecyclerView.Adapter<BlacklistAdapter.ViewHolder> implements Observer {

    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;
    private ArrayList<Integer> mSelectedItems;
    private boolean mDeleteMode;

    private int count;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Doesn't notify the view; the activity calls updateData right after, and that refreshes the
     * list.
     */
    public void clearData() 
    {
        mDataset.clear();
    }

    public boolean getDeleteMode() {
        return mDeleteMode;
    }

    /**
     * Switching mode in either direction drops all checks, then rebinds every row so the
     * checkboxes show or hide.
     */
    public void setDeleteMode(boolean dMode) {
        mSelectedItems.clear();
        mDeleteMode = dMode;
        notifyDataSetChanged();
    }

    Integer[] getChecked() {
        return mSelectedItems.toArray(new Integer[0]);
    }

    public static class CardViewHolder extends ViewHolder {
        LinearLayout mUserCard;
        /**
         * Set on each bind; the card click and the checkbox listener read it, so a recycled holder
         * acts for its current user.
         */
        int mUserId;
        ImageView mUserPhoto;
        TextView mUserName;
        TextView mViewDate;
        CheckBox mDelete;
        LinearLayout mLayout;

        CardViewHolder(View v) {
            super(v);
            mUserCard = (LinearLayout) v.findViewById(R.id.blacklist_card);
            mUserName = (TextView) v.findViewById(R.id.user_name);
            mUserPhoto = (ImageView) v.findViewById(R.id.user_photo);
            mViewDate = (TextView) v.findViewById(R.id.view_date);
            mDelete = v.findViewById(R.id.delete);
            mUserCard.setOnClickListener((View view) -> {
                onUserCardClick(v, view);
            });
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }

        private void onUserCardClick(View view, View v) {
            showProfile(view);
        }

        void showProfile(View v) {
            Bundle dataToSend = new Bundle();
            dataToSend.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", dataToSend);
        }

    }

    public static class MoreViewHolder extends ViewHolder {
        Button mButton;
        LinearLayout mLayout;

        MoreViewHolder(View v) {
            super(v);

            mButton = v.findViewById(R.id.btMore);
            // Starts hidden; onBindViewHolder shows it only while more users remain on the server.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    ((BlacklistActivity)((ContextWrapper)v.getContext()).getBaseContext()).nextPage();
                }
            });
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    private ArrayList<User> mDataset = new ArrayList<>();

    BlacklistAdapter(Context context) {
        count = 0;
        mSelectedItems = new ArrayList<>();
        mDeleteMode = false;
        // With an empty list this only sets count to 0 and notifies, leaving just the footer.
        updateData(new ArrayList<>(), 0);
    }


    @Override
    public int getItemViewType(int position) {
        // The footer sits one past the last user, e.g. 3 users give cards at 0–2 and the footer at
        // 3.
        return (position == mDataset.size() ? TYPE_FOOTER : TYPE_CARD);
    }


    @Override
    public BlacklistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.blacklist_more, parent, false);
            return new MoreViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.blacklist_card, parent, false);
            return new CardViewHolder(v);
        }
    }

    public boolean isFooter(int position) {
        return position == mDataset.size();
    }

    /**
     * Appends rather than replaces, and registers the adapter as an observer of each new user.
     */
    public void updateData(ArrayList<User> newData, int newCount) {
        count = newCount;
        for (User user : newData) {
            mDataset.add(user);
            user.addObserver(this);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps, in order, every user whose id isn't among ids, and lowers count by the number of ids
     * given. It doesn't notify the view.
     */
    public void removeData(Integer[] ids) {
        ArrayList<User> kept = new ArrayList<>();
        for (User item : mDataset) {
            if (!Arrays.asList(ids).contains(item.getId())) {
                kept.add(item);
            }
        }
        mDataset = kept;
        count -= ids.length;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;
            mHolder.mButton.setText(LanguagePages.getInstance().get("view_more", mHolder.mButton.getContext().getString(R.string.btn_more)));
            // e.g. a total of 25 with 20 loaded shows More; at 20 of 20 it hides.
            if (count > mDataset.size()) {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }
            mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            final CardViewHolder mHolder = (CardViewHolder) holder;
            mHolder.mUserId = mDataset.get(position).getId();
            String name = mDataset.get(position).getName();
            mHolder.mUserName.setText(Html.fromHtml(name));

            RequestCreator creator = Picasso.get().load(mDataset.get(position).getIcon().getImagePath("small"));

            // Memory cache is skipped, so each bind fetches the 70×70 thumbnail again, with the
            // dummy logo while loading or on error.
            creator.memoryPolicy(MemoryPolicy.NO_CACHE);
            creator.placeholder(R.drawable.user_logo_dummy);
            creator.error(R.drawable.user_logo_dummy);
            creator.resize(70, 70);
            creator.into(mHolder.mUserPhoto, new Callback() {

                @Override
                public void onError(Exception e) {
                    // A failed image while offline opens the connection screen; other load errors
                    // just leave the dummy logo.
                    if (!Utils.isConnectedToInternet()) {
                        Base.getInstance().startBaseActivity("ConnectActivity");
                    }
                }

                @Override
                public void onSuccess() {
                }

            });

            // The listener is replaced before setChecked below, so the checks that follow run
            // against this row's current user id, not one left from recycling. In delete mode they
            // leave mSelectedItems as it was; outside it, setChecked(false) removes the id if
            // present.
            mHolder.mDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!mSelectedItems.contains(mHolder.mUserId)) {
                            mSelectedItems.add(mHolder.mUserId);
                        }
                    } else if (mSelectedItems.contains(mHolder.mUserId)) {
                        mSelectedItems.remove(Integer.valueOf(mHolder.mUserId));
                    }
                }
            });

            if (mDeleteMode) {
                mHolder.mDelete.setChecked(mSelectedItems.contains(mHolder.mUserId));
                mHolder.mDelete.setVisibility(View.VISIBLE);
            } else {
                mHolder.mDelete.setChecked(false);
                mHolder.mDelete.setVisibility(View.GONE);
            }
            mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, which is present even when no users are loaded.
        return mDataset.size() + 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        notifyDataSetChanged();
    }
}
