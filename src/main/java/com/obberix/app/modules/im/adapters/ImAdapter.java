/*
 * Lists chat contacts as cards, with one trailing footer row whose button asks the activity for
 * the next page. updateData appends a page, stores the server's total and makes the adapter an
 * observer of each contact's user, so any later notification from those users rebinds the whole
 * list. Binding decides by position: the row at index mContacts.size() is the footer, and every
 * other row is a card. Each card keeps its contact's user id and name so that a tap can open the
 * dialog. clearData sends no notification, so the view changes only on the next notify call, for
 * example from updateData.
 */
package com.obberix.app.modules.im.adapters;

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

import com.obberix.app.modules.im.ImActivity;
import com.obberix.app.modules.im.R;
import com.obberix.app.modules.im.models.Contact;
import com.obberix.application.Base;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Chat contacts as cards followed by a single footer row. The adapter observes the user of every
 * contact it holds, so a logo that arrives later redraws the list.
 */
public class ImAdapter extends RecyclerView.Adapter<ImAdapter.ViewHolder> implements Observer
{
	
	private final int TYPE_CARD   = 0;
	private final int TYPE_FOOTER = 1;
	
	private ImActivity         mActivity;
	private ArrayList<Contact> mContacts = new ArrayList<>();
	/**
	 * Total reported by the server, set by the last updateData. The footer compares it with the
	 * number loaded: a total of 45 with 20 loaded shows the button, and 45 with 45 hides it.
	 */
	private int                count     = 0;
	
	public ImAdapter (ImActivity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * The footer always sits one past the last contact.
	 */
	public boolean isFooter (int position)
	{
		return position == mContacts.size();
	}
	
	public void clearData ()
	{
		// The adapter is not notified here, so rows already on screen stay until the next notify
		// call.
		mContacts.clear();
	}
	
	/**
	 * Adds to the current contacts. count is the total the server reports; while it is larger
	 * than the number loaded, the footer offers more.
	 */
	public void updateData (Contact[ ] contacts, int count)
	{
		// The total is overwritten, while the contacts below are added to the list.
		this.count = count;
		
		for (Contact contact : contacts) {
			if (contact.getUser() != null) {
				// A contact without a user is still listed, but it can never trigger a redraw.
				contact.getUser().addObserver(this);
			}
			mContacts.add(contact);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType (int position)
	{
		if (isFooter(position)) {
			return TYPE_FOOTER;
		}
		return TYPE_CARD;
	}
	
	@Override
	public int getItemCount ()
	{
		// The extra row is the footer.
		return mContacts.size() + 1;
	}
	
	@Override
	public void onBindViewHolder (ViewHolder holder, int position)
	{
		if (isFooter(position)) {
			MoreViewHolder mvh = (MoreViewHolder) holder;
			mvh.mButton.setVisibility(count > mContacts.size() ? View.VISIBLE : View.GONE);
			return;
		}
		
		CardViewHolder cvh     = (CardViewHolder) holder;
		Contact        contact = mContacts.get(position);
		
		// 0 stands in when the contact has no user, and that 0 is what showChat passes as
		// contact_id.
		cvh.mContactId = contact.getUser() != null ? contact.getUser().getId() : 0;
		cvh.mContactName = contact.name;
		cvh.mName.setText(contact.name);
		cvh.mMessage.setText(contact.lastMessage);
		cvh.mStatus.setImageResource(contact.isOnline() ? R.drawable.online : R.drawable.offline);
		
		if (contact.getUnreadCount() > 0) {
			cvh.mUnread.setText(String.valueOf(contact.getUnreadCount()));
			cvh.mUnread.setVisibility(View.VISIBLE);
		}
		else {
			cvh.mUnread.setVisibility(View.GONE);
		}
		
		// Set only for an outgoing last message: the user's own logo.
		if (contact.lastMessageIcon != null) {
			cvh.mMessageIcon.setImageBitmap(contact.lastMessageIcon);
			cvh.mMessageIcon.setVisibility(View.VISIBLE);
		}
		else {
			cvh.mMessageIcon.setVisibility(View.GONE);
		}
		
		// Only the "big" entry of the user's icon map is used. It is scaled to 100 by 100 pixels
		// with filtering each time the card is bound.
		Bitmap bitmap = contact.getUser() != null ? contact.getUser().getIcon().get("big") : null;
		if (bitmap != null) {
			cvh.mLogo.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 100, 100, true));
		}
		else {
			cvh.mLogo.setImageResource(R.drawable.user_logo_dummy);
		}
		
		// The last card drops its separator, so no line is drawn directly above the footer.
		cvh.mSeparator.setVisibility(position == (mContacts.size() - 1) ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
	{
		// Every view type other than the footer gets a card, so the default case is a contact.
		if (viewType != TYPE_FOOTER) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_card, parent, false);
			return new CardViewHolder(view);
		}
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_more, parent, false);
		return new MoreViewHolder(view);
	}
	
	@Override
	public void update (Observable observable, Object o)
	{
		// The adapter does not know which row the changed user belongs to, so it rebinds every
		// row.
		notifyDataSetChanged();
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		ViewHolder (View v)
		{
			super(v);
		}
	}
	
	/**
	 * The class is not static so that its button listener can reach mActivity.
	 */
	public class MoreViewHolder extends ViewHolder
	{
		private Button mButton;
		
		MoreViewHolder (View v)
		{
			super(v);
			mButton = (Button) v.findViewById(R.id.btMore);
			// The button stays hidden until onBindViewHolder decides from count whether more
			// contacts remain.
			mButton.setVisibility(View.GONE);
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v)
				{
					mActivity.nextPage();
				}
			});
		}
	}
	
	public static class CardViewHolder extends ViewHolder
	{
		private int       mContactId;
		private String    mContactName;
		private ImageView mLogo;
		private ImageView mStatus;
		private ImageView mMessageIcon;
		private TextView  mName;
		private TextView  mUnread;
		private TextView  mMessage;
		private TextView  mSeparator;
		
		CardViewHolder (View v)
		{
			super(v);
			mLogo = (ImageView) v.findViewById(R.id.logo);
			mStatus = (ImageView) v.findViewById(R.id.status);
			mMessageIcon = (ImageView) v.findViewById(R.id.message_icon);
			mName = (TextView) v.findViewById(R.id.name);
			mUnread = (TextView) v.findViewById(R.id.unread);
			mMessage = (TextView) v.findViewById(R.id.message);
			mSeparator = (TextView) v.findViewById(R.id.separator);
			v.findViewById(R.id.contact).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v)
				{
					showChat();
				}
			});
		}
		
		/**
		 * Opens the dialog with the keys ChatActivity is started with.
		 */
		void showChat ()
		{
			Bundle extras = new Bundle();
			extras.putInt("contact_id", mContactId);
			extras.putString("contact_name", mContactName);
			Base.getInstance().startModuleActivity("im", "ChatActivity", extras);
		}
	}
}
