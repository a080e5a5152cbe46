/*
 * Lists users as cards in a RecyclerView, followed by a footer row whose button loads the next
 * page through the owning NearestUsersListActivity. updateData appends users to the kept list and
 * records count, the total that the footer compares against. The button is shown only while fewer
 * users are held than that total. The adapter observes each appended user and redraws the whole
 * list when any of them reports a change. Tapping a card opens ProfileActivity with the user id
 * stored on the holder at bind time.
 */
package com.obberix.app.modules.users.adapters;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.users.NearestUsersListActivity;
import com.obberix.app.modules.users.R;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class NearestUsersListAdapter extends RecyclerView.Adapter<NearestUsersListAdapter.ViewHolder> implements Observer {
	private final int TYPE_CARD = 0;
	private final int TYPE_FOOTER = 1;

	private NearestUsersListActivity mContext;
	/**
	 * Grows only by appending in updateData. clearData empties it without calling
	 * notifyDataSetChanged, so a redraw must follow.
	 */
	private ArrayList<User> mDataset = new ArrayList<>();
	/**
	 * The total number of users as last passed to updateData; the footer compares it with the list
	 * size to decide whether its button is shown.
	 */
	private int count = 0;

	public NearestUsersListAdapter(NearestUsersListActivity context) {
		super();
		mContext = context;
		// Starts with an empty list and a count of 0, so only the footer is shown, with its button
		// hidden.
		updateData(new ArrayList<User>(), 0);
	}

	public void clearData() {
		mDataset.clear();
	}

	@Override
	public int getItemCount() {
		//number of users plus footer
		return mDataset.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// The footer sits at index mDataset.size(). isFooter applies the same test, so the cast in
		// onBindViewHolder matches the holder created for this type.
		if (position == mDataset.size()) {
			return TYPE_FOOTER;
		}
		return TYPE_CARD;
	}

	public boolean isFooter(int position) {
		return position == mDataset.size();
	}

	@Override
	public void update(Observable o, Object arg) {
		notifyDataSetChanged();
	}

	/**
	 * Appends rather than replaces, so each call adds a page to the list, while count is
	 * overwritten with the latest total.
	 */
	public void updateData(ArrayList<User> dataset, int count) {
		this.count = count;
		for (User user : dataset) {
			mDataset.add(user);
			user.addObserver(this);
		}
		notifyDataSetChanged();
	}


	public static class ViewHolder extends RecyclerView.ViewHolder {

		ViewHolder(View v) {
            super(v);
		}

	}

	public static class CardViewHolder extends ViewHolder {
		/**
		 * Set on every bind, so a recycled holder's click handler opens the user currently shown,
		 * not the one it was first created for.
		 */
		int mUserId;
		CardView mUserCard;
		TextView mUserName;
		TextView mUserAge;
		ImageView mUserPhoto;

		LinearLayout mLayout;

		CardViewHolder(final View itemView) {
			super(itemView);

			mUserCard = (CardView)itemView.findViewById (R.id.user_card);
			mUserName = (TextView)itemView.findViewById (R.id.user_name);
			mUserAge = (TextView)itemView.findViewById (R.id.user_age);
			mUserPhoto = (ImageView)itemView.findViewById (R.id.user_photo);

			mUserCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showProfile(itemView);
				}
			});

			mLayout = (LinearLayout)itemView.findViewById(R.id.layout);
		}

		@Override
		protected void finalize() throws Throwable {
			mUserPhoto.setImageDrawable(null);
			super.finalize();
		}

		public void showProfile(View v) {
			Bundle params = new Bundle();
			// The profile screen receives the user id under the key "id".
			params.putInt("id", mUserId);
			Base.getInstance().startModuleActivity("users", "ProfileActivity", params);
		}
	}

	public static class MoreViewHolder extends ViewHolder {

		Button mButton;
		LinearLayout mLayout;

		MoreViewHolder(View itemView) {
			super(itemView);
			mButton = (Button)itemView.findViewById (R.id.btMore);
			mButton.setVisibility(View.GONE);

			mLayout = (LinearLayout)itemView.findViewById(R.id.layout);
		}
	}


	@Override
	public void onBindViewHolder(NearestUsersListAdapter.ViewHolder holder, int position) {
		if (isFooter(position)) {
			MoreViewHolder moreViewHolder = (MoreViewHolder) holder;

			LanguagePages rp = LanguagePages.getInstance();
			moreViewHolder.mButton.setText(
				rp.get(
					"view_more",
					moreViewHolder.mButton.getContext().getString(R.string.btn_more)
				)
			);

			// Example: a count of 45 with 20 users loaded shows the button; once 45 are loaded it
			// is hidden.
			if (count > mDataset.size()) {
				moreViewHolder.mButton.setVisibility(View.VISIBLE);
			} else {
				moreViewHolder.mButton.setVisibility(View.GONE);
			}

			moreViewHolder.mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.nextPage();
				}
			});

			moreViewHolder.mLayout.setLayoutParams(
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
				)
			);

		} else {
			final CardViewHolder cardViewHolder = (CardViewHolder) holder;

			cardViewHolder.mUserId = mDataset.get(position).getId();
			String userName = mDataset.get(position).getName();
			cardViewHolder.mUserName.setText(Html.fromHtml(userName));

			// The "big" icon is loaded without Picasso's memory cache, resized to 200 by 200, and
			// the dummy logo is shown while loading and on error.
			String userPicPath = mDataset.get(position).getIcon().getImagePath("big");

			RequestCreator requestCreator = Picasso.get().load(userPicPath);

			requestCreator
				.memoryPolicy(MemoryPolicy.NO_CACHE);

			requestCreator
				.placeholder(R.drawable.user_logo_dummy);

			requestCreator
				.error(R.drawable.user_logo_dummy);

			requestCreator
				.resize(200, 200);

			requestCreator
				.into(
					cardViewHolder.mUserPhoto,
					new Callback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onError(Exception e) {
							// A failed load opens the connect screen only when the device is
							// offline; any other error leaves just the error placeholder.
							if (!Utils.isConnectedToInternet()) {
								Base.getInstance().startBaseActivity("ConnectActivity");
							}
						}
					}
				);

			cardViewHolder.mLayout.setLayoutParams(
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
				)
			);

		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v;
		// Any view type other than TYPE_FOOTER gets a card holder.
		if (viewType == TYPE_FOOTER) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nearest_users_more, parent, false);
			return new MoreViewHolder(v);
		} else {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nearest_users_card, parent, false);
			return new CardViewHolder(v);
		}
	}
}
