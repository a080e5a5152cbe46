/*
 * Runs a one-to-one chat screen for the contact whose id comes in the launch extras. It loads the
 * history once through ImApiClient and then registers a ChatRequest poll with BackendManager. The
 * poll's handler parses new messages and posts them to the main looper for addMessages.
 * addMessages appends them and moves the shared lastId cursor, so the next poll asks only for
 * later messages. Sending adds a local message at once and removes it again if the post fails.
 */
package com.obberix.app.modules.im;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.im.adapters.ChatAdapter;
import com.obberix.app.modules.im.api.ImApiClient;
import com.obberix.app.modules.im.handlers.ImResponseHandler;
import com.obberix.app.modules.im.models.ChatMessage;
import com.obberix.app.modules.im.models.ImStatus;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;
import com.obberix.backend.models.ARequest;
import com.obberix.backend.models.BackendManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class ChatActivity extends BaseActivity
{
	
	/**
	 * Set true in onResume and false in onPause, so other code can see whether a chat screen is in
	 * the foreground.
	 */
	public static boolean active = false;
	public static int contactId;
	/**
	 * Notification ids still showing for chats; onCreate cancels and removes the entry for the
	 * contact being opened.
	 */
	public static ArrayList<Integer> dialogUserIdsForNotify;
	
	/**
	 * Histories longer than this are cut down before they are shown in populateData.
	 */
	private static int SHOWED_LIMIT = 500;
	
	/**
	 * Chat notification ids are this offset plus the contact id, so contact 42 maps to
	 * notification 10000042.
	 */
	private static final int notifyStartIdsForMessages = 10000000;
	
	private final int COLUMN_OF_LANDSCAPE = 1;
	private final int COLUMN_OF_PORTRAIT  = 1;
	
	/**
	 * Applied to BackendManager in onCreate and reset in onDestroy, so it only holds while this
	 * screen exists.
	 */
	private final int BACKEND_TIMEOUT = 1;
	
	private RecyclerView mChat;
	private EditText mMessage;
	private Button mSend;
	private TextView mNoMessages;
	
	/**
	 * Blocks a second send until onFinish of the current post clears it, whatever the outcome.
	 */
	private boolean sendLock = false;
	
	private ChatRequest mRequest;
	
	/**
	 * Id of the newest message shown, sent with each post and copied into the poll request by
	 * addMessages.
	 */
	private int lastId = 0;
	
	private ChatAdapter adapter = new ChatAdapter();
	
	/**
	 * When set, Back clears the history stack and opens the contact list instead of returning to
	 * the previous screen.
	 */
	private boolean fromNotification = false;
	
	private void attempSend ()
	{
		if (sendLock) {
			return;
		}
		
		String message = Utils.escapeJava(mMessage.getText().toString());
		
		if (TextUtils.isEmpty(message)) {
			mMessage.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
			mMessage.requestFocus();
			return;
		}
		
		Random rnd = new Random();
		sendLock = true;
		
		// The local copy gets the negated random id, so rnd 42 gives -42, and onFailure deletes
		// that same -42 entry.
		final int messageId = rnd.nextInt(9999);
		
		ChatMessage localMessage = new ChatMessage();
		localMessage.setId(messageId * -1);
		localMessage.setType(ChatMessage.Type.OUTPUT);
		localMessage.setText(message);
		adapter.addMessage(localMessage);
		
		ImApiClient.getInstance().postMessage(contactId, message, lastId, new ImResponseHandler() {
			@Override public void onSuccess (ChatMessage[ ] messages, ImStatus status)
			{
				// The input is cleared only on success, so on failure the text stays for another
				// try.
				mMessage.setText("");
			}
			
			@Override public void onFailure (String[ ] errorMessages)
			{
				adapter.deleteById(messageId * -1);
				showMessages(errorMessages);
			}
			
			@Override public void onFinish ()
			{
				sendLock = false;
			}
		});
	}
	
	public static String formatDateAndTime (String dateAndTime)
	{
		SimpleDateFormat fFormat   = new SimpleDateFormat("H:mm", Locale.getDefault());
		Date             formatted = null;
		
		// An 8-character value such as "14:05:30" is a time-only stamp and comes out as "14:05";
		// "09:05:00" comes out as "9:05" because H has no leading zero.
		if (dateAndTime.length() == 8) {
			SimpleDateFormat wFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			try {
				formatted = wFormat.parse(dateAndTime);
				return fFormat.format(formatted);
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		// Reached when the value isn't 8 characters or the time-only parse failed.
		// The server's month abbreviations are English, as formatDay reads them.
		SimpleDateFormat wFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US);
		try {
			formatted = wFormat.parse(dateAndTime);
			return fFormat.format(formatted);
		}
		catch (ParseException e) {
			Base.reportCrash(e);
		}
		
		return "";
	}
	
	public static String formatDay (String dateAndTime)
	{
		// A time-only stamp that parses is labelled with the translated "Today"; anything else
		// goes on to the full date pattern.
		if (dateAndTime.length() == 8) {
			SimpleDateFormat wFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
			try {
				wFormat.parse(dateAndTime);
				return LanguagePages.getInstance().get("text_today", "Today");
			}
			catch (ParseException ignored) {}
		}
		
		// Output is the day, short month and two-digit year; on a parse failure the crash is
		// reported and an empty string is returned.
		SimpleDateFormat fFormat   = new SimpleDateFormat("d MMM, yy", Locale.US);
		Date             formatted = null;
		
		SimpleDateFormat wFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US);
		try {
			formatted = wFormat.parse(dateAndTime);
			return fFormat.format(formatted);
		}
		catch (ParseException e) {
			Base.reportCrash(e);
		}
		
		return "";
	}
	
	private void setRecyclerViewLayout ()
	{
		
		int orientation = getResources().getConfiguration().orientation;
		int column      = 1;
		
		RecyclerView.LayoutManager viewManager = new GridLayoutManager(this, column, GridLayoutManager.VERTICAL,
				false);
		
		mChat.setLayoutManager(viewManager);
	}
	
	public void addMessages (ChatMessage[ ] messages)
	{
		// Called on the main thread from the runnable that ChatRequest.handler posts, then scrolls
		// to the newest item.
		adapter.addMessages(messages);
		mChat.scrollToPosition(adapter.getItemCount() - 1);
		
		// The batch is oldest first, so the cursor moves to its last message. An empty batch resets
		// the cursor to 0.
		lastId = messages.length > 0 ? messages[messages.length - 1].getId() : 0;
		// The poll reads fromId on its next getData, so this keeps the next request from fetching
		// messages already shown.
		mRequest.setFromId(lastId);
	}
	
	@Override
	public int getActivityLayout ()
	{
		return R.layout.content_chat;
	}
	
	@Override
	public void onBackPressed ()
	{
		if (fromNotification) {
			History.getInstance().clear();
			Base.getInstance().startModuleActivity("im", "ImActivity");
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without a logged-in user nothing else is set up and the method stops here.
		if (!checkUserLogin(true)) {
			return;
		}
		
		BackendManager.getInstance().start();
		
		mChat = (RecyclerView) findViewById(R.id.chat);
		mChat.setHasFixedSize(true);
		mChat.setAdapter(adapter);
		
		mMessage = (EditText) findViewById(R.id.message);
		
		mNoMessages = (TextView) findViewById(R.id.no_messages);
		
		mSend = (Button) findViewById(R.id.send);
		mSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick (View v)
			{
				attempSend();
			}
		});
		
		mNoMessages.setVisibility(View.GONE);
		
		setRecyclerViewLayout();
		
		Bundle extras = getIntent().getExtras();
		// Missing extras or a zero contact_id send the user to the contact list, since there is no
		// chat to open.
		if (extras == null) {
			Base.getInstance().startModuleActivity("im", "ImActivity");
			return;
		}
		
		contactId = extras.getInt("contact_id", 0);
		if (contactId == 0) {
			Base.getInstance().startModuleActivity("im", "ImActivity");
			return;
		}
		
		int notifyId = contactId + notifyStartIdsForMessages;
		
		//close notification
		if (dialogUserIdsForNotify != null && dialogUserIdsForNotify.contains(notifyId)) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(notifyId);
			dialogUserIdsForNotify.remove(Integer.valueOf(notifyId));
		}
		
		BackendManager.getInstance().setTimeout(BACKEND_TIMEOUT);
		
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Any exception from reading or converting the contact name is printed, and the
			// default title stays.
			try {
				actionBar.setTitle(Html.fromHtml(extras.getString("contact_name")));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		fromNotification = extras.getBoolean("from_notification", false);
		
		// Runs last, after contactId and fromNotification are set, because the load and the poll
		// depend on contactId.
		populateData();
	}
	
	@Override
	public boolean onCreateOptionsMenu (android.view.Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The profile menu is only inflated when the users module is active, since its item opens
		// a users screen.
		if (Arrays.asList(Base.getActiveModules()).contains("users")) {
			getMenuInflater().inflate(R.menu.chat_menu, menu);
		}
		
		return true;
	}
	
	@Override
	public void onDestroy ()
	{
		BackendManager.getInstance().resetTimeout();
		// Removing the poll here stops BackendManager from calling handler on this screen after it
		// is gone.
		BackendManager.removeRequest(mRequest);
		adapter.clearData();
		super.onDestroy();
		getDelegate().onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_view_profile) {
			Bundle extras = new Bundle();
			// ProfileActivity receives the contact under the key "id".
			extras.putInt("id", contactId);
			Base.getInstance().startModuleActivity("users", "ProfileActivity", extras);
			
			invalidateOptionsMenu();
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause ()
	{
		super.onPause();
		active = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		if (Arrays.asList(Base.getActiveModules()).contains("users")) {
			// Only the profile item is shown, with a translated title and its icon tinted white;
			// mutate keeps the tint from changing the shared drawable.
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.getItemId() == R.id.action_view_profile) {
					item.setTitle(LanguagePages.getInstance().get("profile", getString(R.string.action_view_profile)));
					item.getIcon().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
					item.setVisible(true);
				}
				else {
					item.setVisible(false);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume ()
	{
		super.onResume();
		active = true;
	}
	
	@Override
	public void onTrimMemory (int level)
	{
		super.onTrimMemory(level);
	}
	
	public void populateData ()
	{
		// The poll is created only inside onSuccess, so no new messages are polled until the full
		// history has arrived; after a failure no poll is registered.
		showProgress(true);
		
		ImApiClient.getInstance().getMessages(contactId, new ImResponseHandler() {
			@Override public void onSuccess (ChatMessage[ ] messages, ImStatus status)
			{
				showProgress(false);
				
				// This local cursor seeds only the new poll request; the field lastId is set
				// later, when addMessages runs.
				int lastId = 0;
				if (messages.length > 0) {
					mNoMessages.setVisibility(View.GONE);
					
					// Cuts a history longer than SHOWED_LIMIT down to a window near its end before
					// it is shown.
					if (messages.length > SHOWED_LIMIT) {
						ChatMessage[ ] additional = new ArrayList<>(Arrays.asList(messages).subList(
								Math.max(messages.length - SHOWED_LIMIT - 1, 0),
								messages.length - 1)).toArray(new ChatMessage[0]);
						messages = additional;
					}
					
					adapter.updateData(messages);
					mChat.scrollToPosition(adapter.getItemCount() - 1);
					
					lastId = messages.length > 0 ? messages[messages.length - 1].getId() : 0;
				}
				else {
					mNoMessages.setVisibility(View.VISIBLE);
				}
				
				// Left before the history came: onDestroy has run and would never remove the poll.
				if (isDestroyed()) {
					return;
				}
				mRequest = new ChatRequest(ChatActivity.this, contactId, lastId);
				BackendManager.addRequest(mRequest);
			}
			
			@Override public void onFailure (String[ ] errors)
			{
				showProgress(false);
				showMessages(errors);
			}
		});
	}
	
	@Override
	protected LanguagePages setLanguages ()
	{
		LanguagePages languagePages = super.setLanguages();
		
		mNoMessages.setText(languagePages.get("no_messages", getString(R.string.no_messages)));
		
		return languagePages;
	}
	
	@Override
	public boolean isBackNavigation ()
	{
		return true;
	}
	
	/**
	 * Poll request that BackendManager sends repeatedly while registered, asking for this
	 * contact's messages after fromId.
	 */
	public class ChatRequest extends ARequest
	{
		private int          contactId;
		private int          fromId;
		private ChatActivity activity;
		
		public ChatRequest (ChatActivity activity, int contactId, int fromId)
		{
			this.activity = activity;
			this.contactId = contactId;
			this.fromId = fromId;
		}
		
		@Override
		public Map<String, Object> getData ()
		{
			Map<String, Object> params = new HashMap<>();
			
			params.put("module", "im");
			params.put("model", "im_messages_model");
			params.put("method", "getNewMessages");
			params.put("contact_id", contactId);
			// from_id starts at the cursor given to the constructor and then follows setFromId.
			params.put("from_id", fromId);
			
			return params;
		}
		
		@Override
		public String getName ()
		{
			return "im";
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handler (Map<String, Object> response)
		{
			
			// Server timestamps use this fixed pattern; the display text comes separately from
			// date_add_format.
			SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			
			Map<String, Integer> imStatus;
			try {
				imStatus = (Map<String, Integer>) response.get("im_status");
			}
			catch (Exception e) {
				imStatus = null;
			}
			
			ImStatus status = new ImStatus();
			
			if (imStatus != null) {
				status.setEnabled(Utils.toBoolean(imStatus.get("im_on")));
			}
			else {
				status.setEnabled(false);
			}
			
			ArrayList<Map<String, Object>> rawMessages;
			try {
				// A missing or wrongly typed messages value becomes an empty list, so the batch
				// simply has nothing to add.
				rawMessages = (ArrayList<Map<String, Object>>) response.get("messages");
			}
			catch (Exception e) {
				rawMessages = null;
			}
			
			if (rawMessages == null) {
				rawMessages = new ArrayList<>();
			}
			
			final ArrayList<ChatMessage> messages = new ArrayList<>();
			for (Map<String, Object> entry : rawMessages) {
				ChatMessage message = new ChatMessage();
				try {
					// A date that fails to parse is reported but the message is still kept, with
					// no creation date set.
					Date formatted = inputFormatter.parse(Utils.toString(entry.get("date_add")));
					message.setDateCreated(formatted);
				}
				catch (Exception e) {
					Base.reportCrash(e);
				}
				message.setFormatDateCreated(Utils.toString(entry.get("date_add_format")));
				message.setId(Utils.toInt(entry.get("id")));
				
				// dir "o" marks the user's own message and "i" one received; any other value
				// leaves the type null and the entry is skipped.
				if (Utils.toString(entry.get("dir")).equals("o")) {
					message.setType(ChatMessage.Type.OUTPUT);
				}
				if (Utils.toString(entry.get("dir")).equals("i")) {
					message.setType(ChatMessage.Type.INPUT);
				}
				
				if (message.getType() == null) {
					continue;
				}
				
				message.setText(Utils.toString(entry.get("text")));
				message.setNotified(Utils.toBoolean(entry.get("is_notified")));
				message.setRead(Utils.toBoolean(entry.get("is_read")));
				
				messages.add(message);
			}
			
			if (messages.size() > 0) {
				// The batch goes to the main looper so that the adapter and views change on the UI
				// thread; empty batches post nothing.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				Runnable newMessages = new Runnable() {
					@Override
					public void run ()
					{
						ChatActivity.ChatRequest.this.activity.addMessages(messages.toArray(new ChatMessage[0]));
					}
				};
				mainHandler.post(newMessages);
				
				mNoMessages.setVisibility(View.GONE);
			}
		}
		
		public void setFromId (int fromId)
		{
			this.fromId = fromId;
		}
	}
	
}
