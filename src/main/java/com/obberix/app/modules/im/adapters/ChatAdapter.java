package com.obberix.app.modules.im.adapters;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.im.ChatActivity;
import com.obberix.app.modules.im.R;
import com.obberix.app.modules.im.models.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Messages of one dialog in the order they were added, oldest first. Outgoing messages sit on the
 * right, incoming ones on the left, and a day label opens each new day.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder>
{
	
	private ArrayList<ChatMessage> mMessages = new ArrayList<>();
	
	public void addMessage (ChatMessage message)
	{
		mMessages.add(message);
		notifyItemInserted(mMessages.size() - 1);
	}
	
	public void addMessages (ChatMessage[ ] messages)
	{
		Collections.addAll(mMessages, messages);
		notifyDataSetChanged();
	}
	
	public void clearData ()
	{
		mMessages.clear();
	}
	
	/**
	 * Removes every message with this id; a local placeholder is found by its negative id.
	 */
	public void deleteById (int id)
	{
		for (int i = mMessages.size() - 1; i >= 0; i--) {
			if (mMessages.get(i).getId() == id) {
				mMessages.remove(i);
				notifyItemRemoved(i);
			}
		}
	}
	
	/**
	 * Replaces the messages shown with the given ones.
	 */
	public void updateData (ChatMessage[ ] messages)
	{
		mMessages.clear();
		Collections.addAll(mMessages, messages);
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemCount ()
	{
		return mMessages.size();
	}
	
	@Override
	public void onBindViewHolder (ViewHolder holder, int position)
	{
		ChatMessage message = mMessages.get(position);
		
		holder.mText.setText(message.getText());
		
		// A message added locally while sending has no server date yet, so it shows no time.
		String date = message.getFormatDateCreated();
		if (date == null || date.isEmpty()) {
			holder.mTime.setVisibility(View.GONE);
			holder.mDay.setVisibility(View.GONE);
		}
		else {
			holder.mTime.setText(ChatActivity.formatDateAndTime(date));
			holder.mTime.setVisibility(View.VISIBLE);
			
			// The day label is shown only when the day differs from the previous message's.
			String day = ChatActivity.formatDay(date);
			String previousDay = "";
			if (position > 0) {
				String previousDate = mMessages.get(position - 1).getFormatDateCreated();
				if (previousDate != null && !previousDate.isEmpty()) {
					previousDay = ChatActivity.formatDay(previousDate);
				}
			}
			holder.mDay.setText(day);
			holder.mDay.setVisibility(day.equals(previousDay) ? View.GONE : View.VISIBLE);
		}
		
		if (message.getType() == ChatMessage.Type.OUTPUT) {
			holder.mLayout.setGravity(Gravity.END);
			holder.mBubble.setBackgroundResource(R.color.background_highlight);
		}
		else {
			holder.mLayout.setGravity(Gravity.START);
			holder.mBubble.setBackgroundResource(R.color.background_area);
		}
	}
	
	@Override
	public ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message, parent, false);
		return new ViewHolder(view);
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		private LinearLayout mLayout;
		private LinearLayout mBubble;
		private TextView     mDay;
		private TextView     mText;
		private TextView     mTime;
		
		ViewHolder (View v)
		{
			super(v);
			mLayout = (LinearLayout) v.findViewById(R.id.layout);
			mBubble = (LinearLayout) v.findViewById(R.id.bubble);
			mDay = (TextView) v.findViewById(R.id.day);
			mText = (TextView) v.findViewById(R.id.text);
			mTime = (TextView) v.findViewById(R.id.time);
		}
	}
}
