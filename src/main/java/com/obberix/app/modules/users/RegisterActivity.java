/*
 * Presents a sign-up form and submits it to the server. onCreate sends a user who is already
 * logged in to the main screen. Otherwise it binds the form, reads age bounds from settings for
 * the birthday picker, and embeds a country selector fragment. attemptRegister copies the location
 * from that fragment into the countryCode, regionId and cityId fields and validates the inputs. It
 * then hands the data to a users_connections module method for a social sign-up, or calls the
 * register API and chains a login and an app init before opening the profile screen. Two
 * RegisterUserTypes observers keep the radio groups in step with UserTypes until onDestroy removes
 * them.
 */
package com.obberix.app.modules.users;

import android.app.DatePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.obberix.app.modules.countries.SelectCountryFragment;
import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.dialog.DatePickerFragment;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;
import com.obberix.application.models.Settings;
import com.obberix.application.models.UserTypes;
import com.obberix.application.util.Utils;
import com.obberix.application.widgets.GroupButton;

import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class RegisterActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
	private static final boolean isBackNavigation = true;
	/**
	 * A 5-character password passes and a 4-character one fails; attemptRegister skips this check
	 * entirely for an empty password.
	 */
	private static final int PASSWORD_MIN_LENGTH = 5;
	/**
	 * Tag used both to add the country fragment in onCreate and to look it up again in
	 * attemptRegister, so the two lookups must agree.
	 */
	private static final String SELECT_COUNTRY_BOX = "select_country_box";

	// UI references.
	private EditText mUsernameView;
	private AutoCompleteTextView mEmailView;
	private EditText mPasswordView;
	private RadioGroup mUserTypeView;
	private RadioGroup mLookingForView;
	private ImageView mCalendarButton;
	private EditText mBirthDayView;
	private Button mSignUpButton;

	/**
	 * Location fields start as empty and zero and are refreshed from the country fragment only
	 * when sign up is pressed.
	 */
	private String countryCode = "";
	private int regionId = 0;
	private int cityId = 0;

	/**
	 * Holds the chosen date for the server; it stays empty until a date is set, and an empty value
	 * blocks submission.
	 */
	private String birthday = "";

	/**
	 * Set from the "social" intent extra; it decides which registration route attemptRegister
	 * takes and which location keys it sends.
	 */
	private boolean social = false;

	/**
	 * Kept as fields so onDestroy can remove them from the shared UserTypes observable.
	 */
	private RegisterUserTypes mUserTypeObserver;
	private RegisterUserTypes mLookingForObserver;

	/**
	 * Bounds passed to DatePickerFragment; the fallback path in the calendar click uses minAge, or
	 * 18 when it is 0.
	 */
	private int minAge = 0;
	private int maxAge = 0;

	@Override
	public int getActivityLayout() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return R.layout.content_register;
		}
		return R.layout.content_register_kitkat;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When checkUserLogin(false) is true, the form is never built, so the observers stay null
		// and onDestroy checks for that.
		if (checkUserLogin(false)) {
			Base.getInstance().startApplicationActivity("MainActivity");
			return;
		}

		// Set up the signup form.
		mUserTypeView = (RadioGroup) findViewById(R.id.user_type);
		// The second argument is the preselected option index: 0 for the user's own type and 1 for
		// the type looked for.
		mUserTypeObserver = new RegisterUserTypes(mUserTypeView, 0);
		mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
		mLookingForObserver = new RegisterUserTypes(mLookingForView, 1);
		mUsernameView = (EditText) findViewById(R.id.username);
		mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);

		// set age length
		Map<String, Object> settings = Settings.getInstance().getProperties();
		// When "age" is present as a LinkedTreeMap value, a missing "min" or "max" key leaves that bound at
		// 0. Any other shape, including no "age" key, falls back to 18 to 80.
		if(settings != null && settings.containsKey("age") && settings.get("age") instanceof LinkedTreeMap) {
			@SuppressWarnings ("unchecked")
			Map<String, Object> age = null;
			try {
				age = (Map<String, Object>) settings.get("age");
			} catch (Exception e) {}
			if(age != null) {
				if(age.containsKey("min")) {
					minAge = Utils.toInt(age.get("min"));
				}
				if(age.containsKey("max")) {
					maxAge = Utils.toInt(age.get("max"));
				}
			}
		} else {
			minAge = 18;
			maxAge = 80;
		}

		mCalendarButton = (ImageView) findViewById(R.id.ibBirthDay);
		mCalendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// The listener writes two formats: birthday as yyyy-MM-dd for the server and
					// the field text as "MMM dd,yyyy". For example, picking day 5 with zero-based
					// month 2 in year 1990 gives birthday "1990-03-05" and, under an English
					// locale, the text "Mar 05,1990".
					DatePickerFragment.newInstance(minAge, maxAge, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int month, int day) {
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, month);
							calendar.set(Calendar.DAY_OF_MONTH, day);
							SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
							birthday = serverFormat.format(calendar.getTime());
							SimpleDateFormat shownFormat = new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault());
							mBirthDayView.setText(shownFormat.format(calendar.getTime()));
						}
					}).show(getFragmentManager(), "datePicker");
				} catch (Exception e) {
					// If showing the picker throws, the crash is reported and the birthday is set
					// directly to today minus minAge years. For example, day 9 with month index 6
					// and minAge 18 gives "9-7-" followed by the year minus 18. This string is
					// day-month-year with a 1-based month, and it is also the text shown in the
					// field.
					Base.reportCrash(e);

					// init current date
					Calendar now = Calendar.getInstance();
					int year = now.get(Calendar.YEAR);
					int month = 1 + now.get(Calendar.MONTH);
					int day = now.get(Calendar.DAY_OF_MONTH);
					int age = (minAge > 0 ? minAge : 18);
					year-= age;

					birthday = Utils.toString(day) + "-" + Utils.toString(month) + "-" + Utils.toString(year);
					mBirthDayView.setText(birthday);
				}
			}
		});
		// The click listener above only reads mBirthDayView when it is tapped, and the field is
		// assigned by then.
		mBirthDayView = (EditText) findViewById(R.id.birth_day);
		// With no key listener the field cannot be typed into; both a click and gaining focus open
		// the picker by clicking the calendar button.
		mBirthDayView.setKeyListener(null);
		mBirthDayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCalendarButton.performClick();
			}
		});
		mBirthDayView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				if (focus) {
					mCalendarButton.performClick();
				}
			}
		});

		// At this point the location fields still hold their initial empty and zero values, so the
		// fragment starts with no selection.
		Bundle arguments = new Bundle();
		arguments.putString("country_code", countryCode);
		arguments.putInt("region_id", regionId);
		arguments.putInt("city_id", cityId);
		SelectCountryFragment fragment = new SelectCountryFragment();
		fragment.setArguments(arguments);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The fragment is added only if none with this tag exists yet, such as one the fragment
		// manager has already restored. This avoids a second copy, and the transaction is still
		// committed.
		if(getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX) == null) {
			ft.add(R.id.select_country_box, fragment, SELECT_COUNTRY_BOX);
		}
		ft.addToBackStack(null);
		ft.commit();

		mSignUpButton = (Button) findViewById(R.id.sign_up_button);
		mSignUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptRegister();
			}
		});
		// Extras can mark a social sign-up and prefill the email.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			social = extras.getBoolean("social", false);
			mEmailView.setText(extras.getString("email"));
		}
	}

	/**
	 * Attempts to sign in or register the account specified by the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	private void attemptRegister() {

		// Reset errors.
		mUsernameView.setError(null);
		mEmailView.setError(null);
		mPasswordView.setError(null);
		mBirthDayView.setError(null);

		hideInput();

		// If the fragment cannot be found, the location values from the previous attempt are kept.
		SelectCountryFragment countryFragment = (SelectCountryFragment) getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX);
		if (countryFragment != null) {
			countryCode = countryFragment.getCountryCode();
			regionId = countryFragment.getRegionId();
			cityId = countryFragment.getCityId();
		}

		// Store values at the time of the login attempt.
		String countryCode = this.countryCode;
		int regionId = this.regionId;
		int cityId = this.cityId;
		String username = mUsernameView.getText().toString();
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();
		// These defaults remain when no button is checked. getCheckedRadioButtonId then returns
		// -1, findViewById returns null, and the getTag call throws into the empty catch.
		String lookingFor = "female";
		String userType = "male";
		try {
			userType = Utils.toString(mUserTypeView.findViewById(mUserTypeView.getCheckedRadioButtonId()).getTag());
		} catch (Exception e) {}
		try {
			lookingFor = Utils.toString(mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId()).getTag());
		} catch (Exception e) {}

		// The checks run in the order birthday, password, email, nickname, and each failure
		// overwrites focusView. So if both the email and the nickname fail, focus goes to the
		// nickname, and birthday gets focus only when it is the sole error.
		boolean cancel = false;
		View focusView = null;

		// birth day
		if (TextUtils.isEmpty(birthday)) {
			mBirthDayView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
			focusView = mBirthDayView;
			cancel = true;
		}

		// Check for a valid password, if the user entered one.
		if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			mEmailView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
			focusView = mEmailView;
			cancel = true;
		} else if (!isEmailValid(email)) {
			mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email", getString(R.string.error_invalid_email)));
			focusView = mEmailView;
			cancel = true;
		}

		// nickname
		if (TextUtils.isEmpty(username)) {
			mUsernameView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
			focusView = mUsernameView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Focus is cleared from every input before the progress spinner appears.
			mUserTypeView.clearFocus();
			mLookingForView.clearFocus();
			mUsernameView.clearFocus();
			mEmailView.clearFocus();
			mPasswordView.clearFocus();
			mBirthDayView.clearFocus();
			mSignUpButton.clearFocus();

			// Show a progress spinner and send the registration request.
			showProgress(true);

			HashMap<String, String> data = new HashMap<>();
			data.put("user_type", userType);
			data.put("looking_user_type", lookingFor);
			data.put("nickname", username);
			data.put("email", email);
			data.put("password", password);
			data.put("birth_date", birthday);
			data.put("confirmation", "true");
            // Age bounds come from Settings.getAgeMin and getAgeMax, not from the minAge and
            // maxAge read in onCreate.
            data.put("age_min", Utils.toString(Settings.getInstance().getAgeMin()));
            data.put("age_max", Utils.toString(Settings.getInstance().getAgeMax()));

			// The social route sends location under country_code, region_id and city_id and
			// invokes the module's register method by name. It passes the activity, the data and
			// the intent extras, and declares the parameter types as BaseActivity, HashMap and
			// Bundle. The other route uses the id_country, id_region and id_city keys.
			if (social) {
				data.put("country_code", countryCode);
				data.put("region_id", Utils.toString(regionId));
				data.put("city_id", Utils.toString(cityId));
				Utils.runModuleMethod("users_connections", "UsersConnections", "register", new Object[]{this, data, getIntent().getExtras()}, BaseActivity.class, HashMap.class, Bundle.class);
			} else {
				data.put("id_country", countryCode);
				data.put("id_region", Utils.toString(regionId));
				data.put("id_city", Utils.toString(cityId));
				UsersApiClient.getInstance().register(data, new UsersResponseHandler() {
					@Override
					public void onSuccess(String redirect, String[] messages) {
						Messages.getInstance().set(messages);
						// An empty redirect means the account is usable at once, so the app logs
						// in with the same email and password, initialises, and opens the profile.
						// Otherwise it opens the confirmation screen.
						if (redirect.isEmpty()) {
							UsersApiClient.getInstance().login(email, password, new UsersResponseHandler() {
								@Override
								public void onSuccess() {
									// A failure at either the login or the init step stops the
									// spinner and opens the login screen instead of the profile.
									Base.getInstance().init(new MobileResponseHandler() {
										@Override
										public void onSuccess() {
											Base.getInstance().trackEvent("Event", "Email registration");
											showProgress(false);
											Base.getInstance().startModuleActivity("users", "MyProfileActivity");
										}

										@Override
										public void onFailure(String[] messages) {
											Base.getInstance().trackEvent("Event", "Failure init during login after registration");
											showProgress(false);
											Base.getInstance().startModuleActivity("users", "LoginActivity");
										}
									});
								}

								@Override
								public void onFailure(String[] messages) {
									Base.getInstance().trackEvent("Event", "Failure login after registration");
									showProgress(false);
									Base.getInstance().startModuleActivity("users", "LoginActivity");
								}
							});
						} else {
							showProgress(false);
							Base.getInstance().startModuleActivity("users", "ConfirmActivity");
						}
					}

					@Override
					public void onFailure(String[] messages) {
						// On failure the user stays on the form and sees the server messages.
						Base.getInstance().trackEvent("Event", "Failure registration");
						showProgress(false);
						showMessages(messages);
					}
				});
			}

		}
	}

	/**
	 * Accepts only strings that fully match Android's built-in email pattern.
	 */
	private boolean isEmailValid(String email) {
		//TODO: Replace this with your own logic
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private boolean isPasswordValid(String password) {
		//TODO: Replace this with your own logic
		return password.length() >= PASSWORD_MIN_LENGTH;
	}

	@Override
	public void onDestroy() {
		// Null checks cover the early return in onCreate for a logged-in user, where no observers
		// were created.
		if (mUserTypeObserver != null) {
			UserTypes.getInstance().deleteObserver(mUserTypeObserver);
		}
		if (mLookingForObserver != null) {
			UserTypes.getInstance().deleteObserver(mLookingForObserver);
		}
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	protected LanguagePages setLanguages() {
		LanguagePages pages = super.setLanguages();

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(pages.get("sign_up_now", getTitle().toString()));
		}
		TextView tv = (TextView) findViewById(R.id.tvUserType);
		tv.setText(pages.get("field_im", getString(R.string.field_user_type)));
		tv = (TextView) findViewById(R.id.tvLookingFor);
		tv.setText(pages.get("field_looking_for", getString(R.string.field_looking_for)));
		tv = (TextView) findViewById(R.id.tvLocation);
		tv.setText(pages.get("field_location_register", getString(R.string.field_location_register)));
		tv = (TextView) findViewById(R.id.tvUserName);
		tv.setText(pages.get("field_nickname", getString(R.string.prompt_username)));
		tv = (TextView) findViewById(R.id.tvEmail);
		tv.setText(pages.get("field_email", getString(R.string.prompt_email)));
		tv = (TextView) findViewById(R.id.tvPassword);
		tv.setText(pages.get("field_password", getString(R.string.prompt_password)));
		tv = (TextView) findViewById(R.id.tvBirthday);
		tv.setText(pages.get("field_bd", getString(R.string.prompt_birth_date)));
		mSignUpButton.setText(pages.get("btn_register", getString(R.string.action_sign_up)));

		return pages;
	}

	@Override
	public boolean isBackNavigation() {
		return isBackNavigation;
	}

	/**
	 * Wraps a radio group in a GroupButton filled with the current user types and selects the
	 * given index. It registers with UserTypes so that any later change refills the options
	 * through update.
	 */
	private class RegisterUserTypes implements Observer {
		private GroupButton mGroupButton;

		public RegisterUserTypes(RadioGroup group, int selectedIndex) {
			mGroupButton = new GroupButton(group);
			mGroupButton.setOptions(getUserTypes());
			mGroupButton.setSelectedIndex(selectedIndex);
			UserTypes.getInstance().addObserver(this);
		}

		/**
		 * Copies the types into a LinkedHashMap, which keeps the iteration order of the UserTypes
		 * map; each value is converted with Utils.toString.
		 */
		private LinkedHashMap<String, String> getUserTypes() {
			Map<String, String> userTypes = UserTypes.getInstance().get();
			LinkedHashMap<String, String> data = new LinkedHashMap<>();
			for (Map.Entry<String, String> entry : userTypes.entrySet()) {
				data.put(entry.getKey(), Utils.toString(entry.getValue()));
			}
			return data;
		}

		@Override
		public void update(Observable o, Object arg) {
			mGroupButton.setOptions(getUserTypes());
		}
	}
}
