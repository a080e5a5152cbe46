/*
 * Feeds the favourites RecyclerView: every loaded Favourite becomes a card, and one extra footer
 * item follows the last card. updateData appends a page, records the server's total count and
 * subscribes the adapter to each favourite's User, whose changes reach update and redraw the list.
 * In delete mode each card shows a checkbox whose listener keeps mSelectedItems, a list of user
 * ids, in step; getChecked hands those ids out and removeData drops the favourites with those user
 * ids. The footer's more button is visible only while the total exceeds the loaded cards, and it
 * calls back into FavouritesActivity.nextPage.
 */
package com.obberix.app.modules.favourites;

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

import com.obberix.app.R;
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

/**
 * Adapter for the favourites list, handles selecting favourites for the delete action.
 *
 *
 */
public class FavouritesAdapter extends RecyclerView.Adapter<FavouritesAdapter.ViewHolder> implements Observer {

    public static class ViewHolder extends RecyclerView.ViewHolder{

        ViewHolder(View itemView){
            super(itemView);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        private RelativeLayout mCard;
        private ImageView mLogo;
        private TextView mName;
        private TextView mDateCreated;
        private CheckBox mDelete;
        private TextView mSeparator;
        private LinearLayout mLayout;
        /**
         * User id of the favourite last bound to this holder, set in onBindViewHolder and sent as
         * id when the card is clicked.
         */
        private int mUserId;

        CardViewHolder(View itemView){
            super(itemView);

            mCard = (RelativeLayout) itemView.findViewById(R.id.card);
            mLogo = (ImageView) itemView.findViewById(R.id.logo);
            mName = (TextView) itemView.findViewById(R.id.name);
            mDateCreated = (TextView) itemView.findViewById(R.id.date_created);
            mDelete = (CheckBox) itemView.findViewById(R.id.delete);
            mSeparator = (TextView) itemView.findViewById(R.id.separator);

            mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile(itemView);
                }
            });
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }

        @Override
        protected void finalize() throws Throwable {
            mLogo.setImageDrawable(null);
            super.finalize();
        }

        /**
         * showProfile start profile for selected user
         *
         * @param view  clicked widget
         */
        public void showProfile(View view) {
            Bundle params = new Bundle();
            params.putInt("id", mUserId);

            Base.getInstance().startModuleActivity("users", "ProfileActivity", params);
        }
    }

    public static class MoreViewHolder extends ViewHolder {
        private Button mButton;
        private LinearLayout mLayout;

        MoreViewHolder(View itemView) {
            super(itemView);

            mButton = (Button) itemView.findViewById(R.id.btMore);
            // Hidden until onBindViewHolder finds more favourites on the server than are loaded.
            mButton.setVisibility(View.GONE);
            // The click handler assumes the view's context is a ContextWrapper whose base context
            // is the FavouritesActivity; any other context makes the casts throw
            // ClassCastException.
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FavouritesActivity) ((ContextWrapper) v.getContext()).getBaseContext()).nextPage();
                }
            });
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }
    }

    private final int TYPE_FOOTER = 1;
    private final Context mContext;
    /**
     * Total number of favourites reported by the server, not the number loaded; compared with
     * mFavourites.size() to decide the footer button.
     */
    private int count = 0;
    private ArrayList<Favourite> mFavourites = new ArrayList<>();
    /**
     * User ids, not favourite ids, of checked cards; cleared whenever delete mode is switched.
     */
    private ArrayList<Integer> mSelectedItems = new ArrayList<>();
    private boolean mDeleteMode = false;

    public FavouritesAdapter(Context context) {
        this.mContext = context;
        // Starts empty with a total of 0, so only the footer exists until the first page arrives.
        updateData(new Favourite[]{}, 0);
    }

    public void clearData() {
        mFavourites.clear();
    }

    /**
     * For example, 10 cards give 11 items with the footer at position 10, and an empty list still
     * has the footer at position 0.
     */
    @Override
    public int getItemCount() {
        // one extra item for the footer
        return mFavourites.size() + 1;
    }
    
    public Integer[] getChecked() {
        return mSelectedItems.toArray(new Integer[]{});
    }

    public boolean getDeleteMode() {
        return mDeleteMode;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is the position just past the last card; isFooter applies the same test for
        // the span lookup.
        return position == mFavourites.size() ? TYPE_FOOTER : 0;
    }

    public boolean isFooter(int position) {
        return position == mFavourites.size();
    }

    /**
     * Keeps every favourite whose user id is not in ids and subtracts ids.length from count, so
     * the footer check uses the reduced total; the list is replaced by a new one rather than
     * edited in place.
     */
    public void removeData(Integer[] ids) {
        ArrayList<Favourite> clean = new ArrayList<>();
        for (Favourite favourite : mFavourites) {
            if (! Arrays.asList(ids).contains(favourite.getUser().getId())) {
                clean.add(favourite);
            }
        }
        mFavourites = clean;

        // reduce total number
        count -= ids.length;
    }

    /**
     * Clearing the selection first means turning delete mode on or off always starts with no boxes
     * checked, and the full redraw shows or hides every checkbox.
     */
    public void setDeleteMode(boolean setMode) {
        mSelectedItems.clear();
        mDeleteMode = setMode;
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        notifyDataSetChanged();
    }

    /**
     * Appends to the existing list instead of replacing it, and registers this adapter as an
     * observer on each favourite's user so update redraws the list when a user notifies. Each
     * favourite must carry a user, since getUser() is dereferenced here and in binding.
     */
    public void updateData(final Favourite[] newFavourites, int total) {
        this.count = total;
        for(final Favourite favourite : newFavourites) {
            favourite.getUser().addObserver(this);
            mFavourites.add(favourite);
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isFooter(position)) {
            MoreViewHolder myHolder = (MoreViewHolder) holder;
            // Example: a count of 25 with 10 loaded shows the button; once 25 are loaded it is
            // hidden.
            if (count > mFavourites.size()) {
                myHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                myHolder.mButton.setVisibility(View.GONE);
            }

            myHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            CardViewHolder myHolder = (CardViewHolder) holder;
            final Favourite favourite = mFavourites.get(position);
            myHolder.mUserId = favourite.getUser().getId();

            myHolder.mName.setText(Html.fromHtml(favourite.getUser().getName()));
            String dateCreated = BaseActivity.formatDateAndTime(favourite.getDateCreated());
            myHolder.mDateCreated.setText(dateCreated);

            // The new listener is set before setChecked below, so when a recycled holder's box
            // changes state the update lands on this favourite's user id rather than the one bound
            // before; setting it afterwards would let the old listener edit the wrong entry.
            myHolder.mDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (! mSelectedItems.contains(favourite.getUser().getId())) {
                            mSelectedItems.add(favourite.getUser().getId());
                        }
                    } else if (mSelectedItems.contains(favourite.getUser().getId())) {
                        mSelectedItems.remove(Integer.valueOf(favourite.getUser().getId()));
                    }
                }
            });
            // Outside delete mode the box is unchecked and hidden; in delete mode it reflects
            // whether this user id is already selected, which survives scrolling since the state
            // lives in mSelectedItems.
            if (mDeleteMode) {
                myHolder.mDelete.setChecked(mSelectedItems.contains(favourite.getUser().getId()));
                myHolder.mDelete.setVisibility(View.VISIBLE);
            } else {
                myHolder.mDelete.setChecked(false);
                myHolder.mDelete.setVisibility(View.GONE);
            }

            // Loads the small user icon at 150 by 150 without reading or writing the memory cache,
            // showing the dummy logo while loading and on error.
            RequestCreator request = Picasso.get().load(favourite.getUser().getIcon().getImagePath("small"));
            request.memoryPolicy(MemoryPolicy.NO_CACHE);
            request.placeholder(R.drawable.user_logo_dummy);
            request.error(R.drawable.user_logo_dummy);
            request.resize(150, 150);
            request.into(myHolder.mLogo, new Callback() {
                @Override
                public void onSuccess() {}

                @Override
                public void onError(Exception e) {
                    // A failed load with no connection opens the connect screen; a failure while
                    // connected only leaves the error image.
                    boolean isConnected = Utils.isConnectedToInternet();
                    if (! isConnected) {
                        Base.getInstance().startBaseActivity("ConnectActivity");
                    }
                }
            });

            // The last card hides its separator so no line is drawn above the footer.
            if (position == mFavourites.size() - 1) {
                myHolder.mSeparator.setVisibility(View.GONE);
            } else {
                myHolder.mSeparator.setVisibility(View.VISIBLE);
            }

            myHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.favourites_more, parent, false);

            return new MoreViewHolder(itemView);
        } else {
            // Devices at API 21 or later get favourites_card; older ones get the kitkat variant.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(Build.VERSION.SDK_INT >= 21 ? R.layout.favourites_card : R.layout.favourites_card_kitkat, parent, false );

            return new CardViewHolder(itemView);
        }
    }
}
