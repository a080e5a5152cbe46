package com.obberix.app.modules.my_guests;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Adapter provides a photo, a user name, an age and a view date for each item
 * and a "more" button at the end of the list based on the GridLayoutManager.
 */
public class MyGuestsAdapter extends RecyclerView.Adapter<MyGuestsAdapter.ViewHolder> implements Observer {

    //constants
    private final int TYPE_CARD = 0;
    /**
     * The footer is the item at the position equal to the dataset size, so it is always the last
     * item.
     */
    private final int TYPE_FOOTER = 1;

    //data
    private ArrayList<User> mDataset = new ArrayList<>();
    private Map<String, Object> mViewDates;
    private int count = 0;

    private final MyGuestsActivity activity;

    //constructor
    MyGuestsAdapter(@NonNull MyGuestsActivity activity) {
        super();

        this.activity = activity;

        // Starts with no users and a total of 0, so only the footer is shown, with its button
        // hidden.
        updateData(new ArrayList<User>(), 0, null);
    }

    public void clearData(){
        mDataset.clear();
    }

    @Override
    public int getItemCount() {
        // One extra item for the footer: 20 users give 21 items, and an empty dataset still gives
        // 1.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position){
        if(position == mDataset.size())
            return TYPE_FOOTER;

        return TYPE_CARD;
    }

    public boolean isFooter(int position){
        return position == mDataset.size();
    }

    @Override
    public void update(Observable observable, Object data) {
        this.notifyDataSetChanged();
    }

    /**
     * Appends rather than replaces, so successive pages accumulate. Each added user is observed so
     * its later changes redraw the list. A null viewDates keeps the previous map, and a non-null
     * one replaces it entirely.
     */
    public void updateData(ArrayList<User> dataSource, int count, Map<String, Object> viewDates) {
        this.count = count;
        if(viewDates != null)
            mViewDates = viewDates;

        for(User user : dataSource){
            mDataset.add(user);

            //add observer to track user data
            user.addObserver(this);
        }

        this.notifyDataSetChanged();
    }

    /**
     * A ViewHolder is a container for the layout of a single card. The actual card layout file
     * is invoked in onCreateViewHolder (below).
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView){
            super(itemView);
        }
    }

    /**
     * Derived from the ViewHolder class, this class is used to reference the elements in
     * the card (e.g., TextViews) once they are inflated from the XML file (guests_card.xml).
     */
    public static class CardViewHolder extends ViewHolder {
        /**
         * Set on each bind, so a recycled holder opens the profile of the user it currently shows.
         */
        int mUserId;
        LinearLayout mUserCard, mLayout;
        TextView mUserName, mUserAge, mViewDate;
        ImageView mUserPhoto;

        CardViewHolder(View cardView) {
            super(cardView);

            mUserCard = cardView.findViewById(R.id.guest_card);
            mUserName = cardView.findViewById(R.id.guest_name);
            mUserAge = cardView.findViewById(R.id.guest_age);
            mUserPhoto = cardView.findViewById(R.id.guest_photo);
            mViewDate = cardView.findViewById(R.id.view_date);
            mLayout = cardView.findViewById(R.id.layout);

            mUserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile();
                }
            });
        }
        @Override
        protected void finalize() throws Throwable {
            mUserPhoto.setImageDrawable(null);
            super.finalize();
        }

        void showProfile(){
            Bundle args = new Bundle();
            args.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", args);
        }
    }

    /**
     * Derived from the ViewHolder class, this class is used to reference the "more" button
     * at the end of the list that fetches additional data when clicked.
     */
    public static class MoreViewHolder extends ViewHolder {
        Button mButton;

        MoreViewHolder(View cardView, final MyGuestsActivity activity) {
            super(cardView);

            this.mButton = cardView.findViewById(R.id.btMore);
            // Hidden until bound. onBindViewHolder decides whether it is visible.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(activity != null)
                        activity.nextPage();
                }
            });
        }
    }

    /**
     * Create a new ViewHolder for a guest card or the "more" footer. This routine is only called by the layout manager
     * to create a card. After the card is created, it is updated with the data.
     *
     * @param parent The parent view the card is attached to
     * @param viewType The type of the item, card or footer
     * @return A new ViewHolder that can reference the elements on the card (TextViews and ImageView)
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cardView;
        ViewHolder viewHolder;

        if(viewType != TYPE_FOOTER) {
            cardView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.guests_card, parent, false);
            viewHolder = new CardViewHolder(cardView);
        }  else {
            cardView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.guests_more, parent, false);
            viewHolder = new MoreViewHolder(cardView, this.activity);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position){
        // the last position holds the "more" footer, the rest are guest cards
        if(isFooter(position)) {
            MoreViewHolder viewHolderMore = (MoreViewHolder) viewHolder;
            LanguagePages languages = LanguagePages.getInstance();
            String moreText = languages.get("view_more", viewHolderMore.mButton.getContext().getString(R.string.btn_more));

            viewHolderMore.mButton.setText(moreText);
            // Shown only while the total exceeds what is loaded: a total of 25 with 20 loaded
            // shows it, and 25 loaded hides it.
            if(count > mDataset.size())
                viewHolderMore.mButton.setVisibility(View.VISIBLE);
            else
                viewHolderMore.mButton.setVisibility(View.GONE);
        } else {
            CardViewHolder viewHolderCard = (CardViewHolder) viewHolder;

            viewHolderCard.mUserId = mDataset.get(position).getId();

            final String name = mDataset.get(position).getName();
            viewHolderCard.mUserName.setText(Html.fromHtml(name));

            final String age = mDataset.get(position).getAge();
            viewHolderCard.mUserAge.setText(age);

            try {
                // View dates are keyed by the user id as a string. Any failure, such as no map
                // received yet, leaves the date blank and reports it instead of failing the bind.
                final String date = BaseActivity.formatDateAndTime(Utils.toString(mViewDates.get(Utils.toString(viewHolderCard.mUserId))));
                viewHolderCard.mViewDate.setText(date);
            }catch (Exception e){
                viewHolderCard.mViewDate.setText("");
                Base.reportCrash(e);
            }

            RequestCreator requestCreator = Picasso.get().load(mDataset.get(position).getIcon().getImagePath("small"));
            // Skips the memory cache, so each bind loads the image again. The placeholder and the
            // error image are the same default avatar.
            requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
            requestCreator.placeholder(R.drawable.user_logo_dummy);
            requestCreator.error(R.drawable.user_logo_dummy);
            // The image is decoded at 70 by 70 pixels.
            requestCreator.resize(70, 70);
            requestCreator.into(viewHolderCard.mUserPhoto, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    // without a connection, show the connect screen
                    if (!Utils.isConnectedToInternet()){
                        Base base = Base.getInstance();
                        base.startBaseActivity("ConnectActivity");
                    }
                }
            });

            // Resets the width to the parent's and the height to the content on every bind,
            // whatever the recycled view had before.
            viewHolderCard.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
