/*
 * Builds a search-filter form and passes the chosen filters to the main screen as JSON. onCreate
 * prefills the form from a "filters" JSON extra, then embeds a country selector started at the
 * saved location. attemptSearch gathers the current values into a fresh map, serialises it with
 * Gson under the same key, and starts MainActivity. SearchUserTypes fills the looking-for group
 * with an "all" option followed by the UserTypes entries and refreshes the group when UserTypes
 * changes.
 */
package com.obberix.app.modules.users;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentTransaction;

import com.obberix.app.modules.countries.SelectCountryFragment;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.UserTypes;
import com.obberix.application.util.Utils;
import com.obberix.application.widgets.GroupButton;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SearchActivity extends BaseActivity {
	private static final String SEARCH_FILTERS = "filters";
	private static final String SELECT_COUNTRY_BOX = "select_country_box";

	private static final boolean isBackNavigation = true;
	private RadioGroup mLookingForView;
	private EditText etAgeFrom;
	private EditText etAgeTo;
	private SwitchCompat swOnlineStatus;
	private Button btSearch;

	/**
	 * Replaced by the map parsed from the intent extras; it stays empty when the activity is
	 * started without extras.
	 */
	private HashMap<String, String> filters = new HashMap<String, String>();
	private SearchUserTypes mLookingForTypes;

	@Override
	public int getActivityLayout() {
		return R.layout.content_search;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
		final SearchUserTypes lookingForTypes = new SearchUserTypes(mLookingForView);
		mLookingForTypes = lookingForTypes;
		etAgeFrom = (EditText) findViewById(R.id.etAgeFrom);
		etAgeTo = (EditText) findViewById(R.id.etAgeTo);
		swOnlineStatus = (SwitchCompat) findViewById(R.id.swOnlineStatus);

		btSearch = (Button) findViewById(R.id.btSearch);
		btSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptSearch();
			}
		});

		Bundle b = getIntent().getExtras();
		if (b != null) {
			com.google.gson.Gson gson = new com.google.gson.Gson();
			Type type = new com.google.gson.reflect.TypeToken<HashMap<String, Object>>(){}.getType();
			// Gson returns null for a null or empty JSON string, so the check below falls back to
			// an empty map.
			filters = gson.fromJson(b.getString(SEARCH_FILTERS), type);
			if(filters == null) {
				filters = new HashMap<>();
			}
		}

		if(filters.containsKey("user_type")) {
			String type = filters.get("user_type");
			if(type != null && !type.isEmpty()) {
				// Counting starts at 1 because index 0 is the "all" option that getUserTypes puts
				// first. If the saved type matches the second UserTypes key, index 2 is selected;
				// with no match the selection stays at 0.
				int index = 1;
				for (Map.Entry<String, String> entry : UserTypes.getInstance().get().entrySet()) {
					if(entry.getKey().equals(type)) {
						lookingForTypes.setSelectedIndex(index);
						break;
					}
					index++;
				}
			}
		}
		if(filters.containsKey("age_min")) {
			etAgeFrom.setText(filters.get("age_min"));
		}
		if(filters.containsKey("age_max")) {
			etAgeTo.setText(filters.get("age_max"));
		}

		// A missing location leaves the defaults of an empty country and zero region and city,
		// which start the fragment with no selection.
		String countryCode = "";
		if(filters.containsKey("id_country")) {
			countryCode = filters.get("id_country");
		}
		int regionId = 0;
		if(filters.containsKey("id_region")) {
			regionId = Utils.toInt(filters.get("id_region"));
		}
		int cityId = 0;
		if(filters.containsKey("id_city")) {
			cityId = Utils.toInt(filters.get("id_city"));
		}
		if(filters.containsKey("online_status")) {
			swOnlineStatus.setChecked(Utils.toBoolean(filters.get("online_status")));
		}

		Bundle arguments = new Bundle();
		arguments.putString("country_code", countryCode);
		arguments.putInt("region_id", regionId);
		arguments.putInt("city_id", cityId);
		SelectCountryFragment fragment = new SelectCountryFragment();
		fragment.setArguments(arguments);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Adds the fragment only when none with this tag exists yet, so a fragment the manager has
		// already restored is not duplicated.
		if(getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX) == null) {
			ft.add(R.id.select_country_box, fragment, SELECT_COUNTRY_BOX);
		}
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onDestroy() {
		// The observer is created unconditionally in onCreate, so it is always present to remove
		// here.
		UserTypes.getInstance().deleteObserver(mLookingForTypes);
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Every menu item is hidden on this screen.
		for (int i = 0 ; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Collects the search filters from the form and opens the main screen
	 * with them.
	 */
	private void attemptSearch() {
		// Built from scratch on each search, so values from the incoming filters are not carried
		// over unless the form still shows them.
		HashMap<String, String> filters = new HashMap<String, String>();
		View rbUT;
		String lookingFor;
		// check looking for
		rbUT = mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId());
		lookingFor = Utils.toString(rbUT.getTag());
		// user_type is always included, even when the "all" option is chosen.
		filters.put("user_type", lookingFor);
		// check age range
		String ageFrom = etAgeFrom.getText().toString();
		// Empty age fields are left out of the map, not sent as empty strings.
		if(!ageFrom.isEmpty()) {
			filters.put("age_min", ageFrom);
		}
		String ageTo = etAgeTo.getText().toString();
		if(!ageTo.isEmpty()) {
			filters.put("age_max", ageTo);
		}
		// check country
		SelectCountryFragment countryFragment = (SelectCountryFragment) getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX);
		if (countryFragment != null) {
			filters.put("id_country", countryFragment.getCountryCode());
			filters.put("id_region", Utils.toString(countryFragment.getRegionId()));
			filters.put("id_city", Utils.toString(countryFragment.getCityId()));
		}
		// check online status
		if(swOnlineStatus.isChecked()) {
			filters.put("online_status", "1");
		}

		Bundle bundle = new Bundle();
		// This is stored under the same key that onCreate reads, so reopening the search from
		// these extras prefills the same values.
		bundle.putString(SEARCH_FILTERS, new com.google.gson.Gson().toJson(filters));
		Base.getInstance().startApplicationActivity("MainActivity", bundle);
	}


	@Override
	protected LanguagePages setLanguages() {
		LanguagePages pages = super.setLanguages();

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(pages.get("page_search", getTitle().toString()));
		}
		TextView tv = (TextView) findViewById(R.id.tvLookingFor);
		tv.setText(pages.get("field_looking_for", getString(R.string.field_looking_for)));
		tv = (TextView) findViewById(R.id.tvAge);
		tv.setText(pages.get("field_age_range", getString(R.string.field_age)));
		tv = (TextView) findViewById(R.id.tvLocation);
		tv.setText(pages.get("field_location", getString(R.string.field_location)));
		tv = (TextView) findViewById(R.id.tvOnlineStatus);
		tv.setText(pages.get("online_now", getString(R.string.text_online_now)));
		btSearch.setText(pages.get("btn_search", getString(R.string.btn_search)));
		return pages;
	}

	@Override
	public boolean isBackNavigation() {
		return isBackNavigation;
	}

	private class SearchUserTypes implements Observer {
		private GroupButton mGroupButton;

		public SearchUserTypes(RadioGroup group) {
			mGroupButton = new GroupButton(group);
			mGroupButton.setOptions(getUserTypes());
			mGroupButton.setSelectedIndex(0);
			UserTypes.getInstance().addObserver(this);
		}

		private LinkedHashMap<String, String> getUserTypes() {
			Map<String, String> userTypes = UserTypes.getInstance().get();
			LinkedHashMap<String, String> data = new LinkedHashMap<>();
			// The empty-key "all" entry is inserted first so it sits at index 0, which the default
			// selection and the index counting in onCreate rely on.
			data.put("", getString(R.string.all));
			for (Map.Entry<String, String> entry : userTypes.entrySet()) {
				data.put(entry.getKey(), Utils.toString(entry.getValue()));
			}
			return data;
		}

		public void setSelectedIndex(int selectedIndex){
			try {
				// Any exception from GroupButton is ignored, so a saved type that cannot be
				// selected does not stop the screen from opening.
				mGroupButton.setSelectedIndex(selectedIndex);
			} catch (Exception e) {}
		}

		@Override
		public void update(Observable o, Object arg) {
			mGroupButton.setOptions(getUserTypes());
		}
	}


}
