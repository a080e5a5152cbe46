/*
 * Shows the list of chat contacts, loaded through ImApiClient when the screen is created and on
 * each nextPage call. If the server reports IM as disabled, the app leaves for the main activity.
 * An empty result swaps the list for a layout whose button opens the users search screen.
 * ContactListRequest describes the backend call for the contact list in the same parameter format
 * as the chat poll.
 */
package com.obberix.app.modules.im;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.im.adapters.ImAdapter;
import com.obberix.app.modules.im.api.ImApiClient;
import com.obberix.app.modules.im.handlers.ImResponseHandler;
import com.obberix.app.modules.im.models.Contact;
import com.obberix.app.modules.im.models.ImStatus;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.backend.models.ARequest;
import com.obberix.backend.models.BackendManager;

import java.util.HashMap;
import java.util.Map;

public class ImActivity extends BaseActivity
{
	
	private final int COLUMN_OF_LANDSCAPE = 1;
	private final int COLUMN_OF_PORTRAIT = 1;
	
	private Button       mSearch;
	private TextView     mNoChats;
	private LinearLayout mNoContactsLayout;
	
	private RecyclerView mContacts;
	private ImAdapter    adapter;
	
	private int page = 1;
	
	/**
	 * The adapter is built here with this activity, before onCreate attaches it to the
	 * RecyclerView.
	 */
	public ImActivity()
	{
		adapter = new ImAdapter(this);
	}
	
	private void setRecyclerViewLayout()
	{
		
		int orientation = getResources().getConfiguration().orientation;
		int column = 1;
		
		RecyclerView.LayoutManager viewManager = new GridLayoutManager(this, column, GridLayoutManager.VERTICAL,
				false);
		
		mContacts.setLayoutManager(viewManager);
	}
	
	@Override protected int getActiveMenuItemId()
	{
		return R.id.nav_messages;
	}
	
	@Override public int getActivityLayout()
	{
		return R.layout.content_im;
	}
	
	public void nextPage()
	{
		// Each call advances page and then reloads the contact list through populateData.
		page++;
		populateData();
	}
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Without a logged-in user nothing else is set up and the method stops here.
		if (!checkUserLogin(true)) {
			return;
		}
		
		BackendManager.getInstance().start();
		
		mNoChats = (TextView) findViewById(R.id.tvNoChats);
		
		mNoContactsLayout = (LinearLayout) findViewById(R.id.no_contacts_layout);
		mNoContactsLayout.setVisibility(View.GONE);
		
		mSearch = (Button) findViewById(R.id.button_search);
		
		// The search button opens SearchActivity in the users module to find someone to chat with.
		mSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v)
			{
				Base.getInstance().startModuleActivity("users", "SearchActivity");
			}
		});
		
		mContacts = (RecyclerView) findViewById(R.id.contacts);
		mContacts.setHasFixedSize(true);
		mContacts.setAdapter(adapter);
		
		setRecyclerViewLayout();
		populateData();
	}
	
	@Override public void onDestroy()
	{
		// Clears the adapter's data before the activity is torn down.
		adapter.clearData();
		super.onDestroy();
		getDelegate().onDestroy();
	}
	
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Every menu item is hidden on this screen.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		if (level >= TRIM_MEMORY_RUNNING_LOW) {
			page = 1000000;
		}
	}
	
	public void populateData()
	{
		showProgress(true);
		
		ImApiClient.getInstance().getContacts(new ImResponseHandler() {
			@Override public void onSuccess(Contact[ ] contacts, ImStatus status)
			{
				showProgress(false);
				// IM switched off on the server ends this screen's use: the app opens MainActivity
				// and leaves the list as it was.
				if (!status.isEnabled()) {
					Base.getInstance().startApplicationActivity("MainActivity");
					return;
				}
				
				// Zero contacts show the empty layout and hide the list; otherwise the list is
				// shown and replaced with this result.
				if (contacts.length == 0) {
					mNoContactsLayout.setVisibility(View.VISIBLE);
					mContacts.setVisibility(View.GONE);
				}
				else {
					mNoContactsLayout.setVisibility(View.GONE);
					mContacts.setVisibility(View.VISIBLE);
					adapter.updateData(contacts, contacts.length);
				}
			}
			
			@Override public void onFailure(String[ ] errorMessages)
			{
				showProgress(false);
				showMessages(errorMessages);
			}
		});
	}
	
	@Override protected LanguagePages setLanguages()
	{
		LanguagePages languagePages = super.setLanguages();
		
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The title falls back to the activity's current title when no translation is found.
			actionBar.setTitle(languagePages.get("page_im", getTitle().toString()));
		}
		
		mNoChats.setText(languagePages.get("no_contacts", getString(R.string.no_contacts)));
		mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
		
		return languagePages;
	}
	
	/**
	 * Describes the contact list call as a module, model and method map; it shares the name "im"
	 * with the chat poll.
	 */
	public class ContactListRequest extends ARequest
	{
		@Override public Map<String, Object> getData()
		{
			Map<String, Object> params = new HashMap<>();
			
			params.put("module", "im");
			params.put("model", "im_contact_list_model");
			params.put("method", "get_contact_list");
			
			return params;
		}
		
		@Override public String getName()
		{
			return "im";
		}
		
		@Override public void handler(Map<String, Object> response)
		{
		}
	}
	
}
