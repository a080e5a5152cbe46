/*
 * Lists user cards followed by a single footer row holding a "more" button for paging. Pages of
 * users are appended through updateData, which also makes the adapter observe each user so a
 * change to any user rebinds the list. The footer button appears only while the reported total
 * exceeds the loaded count, and tapping it asks MainActivity for the next page. Tapping a card
 * opens that user's profile.
 */
package com.obberix.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.MainActivity;
import com.obberix.app.R;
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

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.ViewHolder> implements Observer {
	/**
	 * The view type decides which holder class onCreateViewHolder builds and which cast
	 * onBindViewHolder makes.
	 */
	private final static int TYPE_CARD = 0;
	private final static int TYPE_FOOTER = 1;

	private final Context mContext;

	private ArrayList<User> mDataset = new ArrayList<>();
	/**
	 * Total number of users available, as passed in with the latest page; used only to decide
	 * whether the footer button shows.
	 */
	private int count = 0;

	public MainAdapter(Context context) {
		mContext = context;

		// Starts with no users and a total of 0, so only the footer is present and its button
		// stays hidden.
		updateData(new User[0], 0);
	}

	public void clearData() {
		mDataset.clear();
	}

	@Override
	public int getItemCount() {
		// The extra item is the footer, which always sits last. With 3 users, positions 0 to 2 are
		// cards and position 3 is the footer.
		return mDataset.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == mDataset.size())
			return TYPE_FOOTER;
		else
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
	 * Appends rather than replaces, so earlier pages stay in the list and the new count overwrites
	 * the old total.
	 */
	public void updateData(User[] users, int count) {
		this.count = count;

		for (User user : users) {
			this.mDataset.add(user);
			user.addObserver(this);
		}

		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") int position) {
		if (isFooter(position)) {
			MoreViewHolder moreViewHolder = (MoreViewHolder) holder;

			moreViewHolder.mButton.setText(LanguagePages.getInstance().get("view_more", moreViewHolder.mButton.getContext().getString(R.string.btn_more)));

			// For example, a total of 25 with 20 loaded shows the button; 20 of 20 hides it.
			if (count > mDataset.size())
				moreViewHolder.mButton.setVisibility(View.VISIBLE);
			else
				moreViewHolder.mButton.setVisibility(View.GONE);

			moreViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else {
			CardViewHolder cardViewHolder = (CardViewHolder) holder;

			cardViewHolder.mUserId = mDataset.get(position).getId();

			Context context = Base.getInstance().getApplicationContext();
			String name = mDataset.get(position).getName();
			// Name and age form one line, parsed as HTML, so the separate age view is hidden
			// below.
			SpannableStringBuilder userName = new SpannableStringBuilder(Html.fromHtml(name + context.getString(R.string.separator) + mDataset.get(position).getAge()));

			// getHighlightInSearch is read as a string; only "true", in any letter case, gives the
			// highlight colour.
			if (Boolean.valueOf(mDataset.get(position).getHighlightInSearch()))
				cardViewHolder.mUserCard.setCardBackgroundColor(context.getResources().getColor(R.color.background_highlight));
			else
				cardViewHolder.mUserCard.setCardBackgroundColor(context.getResources().getColor(R.color.background_contrast));

			cardViewHolder.mUserName.setText(userName);
			cardViewHolder.mUserAge.setVisibility(View.GONE);
			RequestCreator requestCreator = Picasso.get().load(mDataset.get(position).getIcon().getImagePath("big"));
			// NO_CACHE skips reading from and writing to Picasso's memory cache, so each bind
			// loads the photo again.
			requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
			requestCreator.placeholder(R.drawable.user_logo_dummy);
			requestCreator.error(R.drawable.user_logo_dummy);
			requestCreator.resize(200, 200);
			requestCreator.into(cardViewHolder.mUserPhoto, new Callback() {
				@Override
				public void onSuccess() {

				}

				@Override
				public void onError(Exception e) {
					// A failed load while offline sends the user to ConnectActivity; other
					// failures just keep the error drawable.
					if (!Utils.isConnectedToInternet())
						Base.getInstance().startBaseActivity("ConnectActivity");
				}
			});

			// Any status code other than "online" shows the offline drawable.
			if (mDataset.get(position).getOnlineStatusCode().equals("online"))
				cardViewHolder.mUserStatus.setBackground(ContextCompat.getDrawable(cardViewHolder.mUserStatus.getContext(), R.drawable.online));
			else
				cardViewHolder.mUserStatus.setBackground(ContextCompat.getDrawable(cardViewHolder.mUserStatus.getContext(), R.drawable.offline));

			cardViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;
		ViewHolder vh;

		if (viewType == TYPE_FOOTER) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_more, parent, false);
			vh = new MoreViewHolder(v);
		}
		else {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_card, parent, false);
			vh = new CardViewHolder(v);
		}

		return vh;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View v) {
			super(v);
		}
	}

	public static class CardViewHolder extends ViewHolder {
		private TextView mUserName;
		private TextView mUserAge;
		private ImageView mUserPhoto;
		private ImageView mUserStatus;
		/**
		 * Set on every bind, so a recycled holder opens the profile of the user it currently
		 * shows.
		 */
		private int mUserId;
		private CardView mUserCard;
		private LinearLayout mLayout;

		CardViewHolder(View v) {
			super(v);

			mUserCard = v.findViewById(R.id.user_card);
			mUserName = v.findViewById(R.id.user_name);
			mUserAge = v.findViewById(R.id.user_age);
			mUserPhoto = v.findViewById(R.id.user_photo);
			mUserStatus = v.findViewById(R.id.user_status);

			mUserCard.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showProfile(itemView);
				}
			});

			mLayout = v.findViewById(R.id.layout);
		}

		public void showProfile(View v) {
			Bundle bundle = new Bundle();
			bundle.putInt("id", mUserId);

			// The profile activity reads the user id from the "id" extra; the current activity
			// stays on the back stack.
			Base.getInstance().startActivityWithoutFinishing("users", "ProfileActivity", bundle);
		}
	}

	public static class MoreViewHolder extends ViewHolder {
		Button mButton;
		LinearLayout mLayout;

		MoreViewHolder(View v) {
			super(v);

			mButton = v.findViewById(R.id.btMore);
			// Hidden until onBindViewHolder compares the total with the loaded count.
			mButton.setVisibility(View.GONE);
			mButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Context baseContext = view.getContext();

					// The view's context may be a wrapper around MainActivity, so one
					// ContextWrapper layer is unwrapped before the cast.
					if (!(baseContext instanceof MainActivity)) {
						ContextWrapper contextWrapper = (ContextWrapper) baseContext;
						baseContext = contextWrapper.getBaseContext();
					}

					MainActivity activity = (MainActivity) baseContext;
					activity.nextPage();
				}
			});
			mLayout = v.findViewById(R.id.layout);
		}
	}
}
