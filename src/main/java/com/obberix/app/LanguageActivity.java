package com.obberix.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.adapters.LanguageAdapter;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Languages;

import java.util.ArrayList;
import java.util.Map;

/**
 * Language chooser, open to guests and users. The rows are the languages stored by mobile/init;
 * a tap on a row (LanguageAdapter) posts mobile/change_lang and then runs init again, showing this
 * screen's progress meanwhile.
 */
public class LanguageActivity extends BaseActivity {

	private LanguageAdapter adapter = new LanguageAdapter();

	private RecyclerView mLanguagesView;

	@Override
	public int getActivityLayout() {
		return R.layout.content_language;
	}

	@Override
	public boolean isBackNavigation() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLanguagesView = (RecyclerView) findViewById(R.id.languages);
		mLanguagesView.setHasFixedSize(true);
		mLanguagesView.setLayoutManager(new LinearLayoutManager(this));
		mLanguagesView.setAdapter(adapter);

		populateData();
	}

	/**
	 * Languages are stored as a map of language maps (id, code, name, is_default); the adapter
	 * takes them as a list in the stored order.
	 */
	@SuppressWarnings("unchecked")
	private void populateData() {
		ArrayList<Map<String, String>> languages = new ArrayList<>();
		for (Object language : Languages.getInstance().get().values()) {
			languages.add((Map<String, String>) language);
		}
		adapter.setData(languages);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This screen is the language item itself, so no option entries are shown.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		adapter.clearData();
		Languages.getInstance().deleteObserver(adapter);
		super.onDestroy();
		getDelegate().onDestroy();
	}

	/**
	 * The boolean form is the one BaseActivity also calls when the texts change, so a language
	 * chosen here retitles this screen at once, not only on the next resume.
	 */
	@Override
	protected LanguagePages setLanguages(boolean actionbar) {
		LanguagePages pages = super.setLanguages(actionbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(pages.get("page_settings_change_lang", getString(R.string.action_select_language)));
		}

		// Read again each time: the stored list may have changed since onCreate (an init that was
		// still running, or a language change that renamed the entries).
		populateData();

		return pages;
	}
}
