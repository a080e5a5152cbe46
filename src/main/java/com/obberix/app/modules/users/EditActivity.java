/*
 * Profile editor that runs in one of two modes, chosen by the "sectionCode" intent extra. Without
 * it, a general form (nickname, names, partner age range, a looking-for radio group and an
 * embedded country/region/city fragment) is filled from the loaded user. With it, a RecyclerView
 * shows the server-provided fields of that section. Saving copies the form and the fragment's
 * location into the user, saves it, reinitialises application data and then leaves the screen. The
 * inner LookingForTypes observer keeps the radio options in step with the UserTypes singleton
 * until onDestroy unregisters it.
 */
package com.obberix.app.modules.users;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.obberix.app.modules.countries.SelectCountryFragment;
import com.obberix.app.modules.users.adapters.EditAdapter;
import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.fieldeditor.BaseField;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;
import com.obberix.application.models.UserTypes;
import com.obberix.application.util.Utils;
import com.obberix.application.widgets.GroupButton;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class EditActivity extends BaseActivity implements Observer {
    private static final int COLUMN_OF_LANDSCAPE = 1;
    private static final int COLUMN_OF_PORTRAIT = 1;
    /**
     * Tag used both when adding the location fragment in onCreate and when looking it up in
     * attemptSave; if the two differ, the saved location falls back to the values read from the
     * user.
     */
    private static final String SELECT_COUNTRY_BOX = "select_country_box";
    private User mUser;
    private EditText mUsername;
    private EditText etAgeFrom;
    private EditText etAgeTo;
    private EditText mFirstName;
    private EditText mLastName;
    /**
     * These start from the user in onCreate and are overwritten from the fragment at save time
     * when it exists; in section mode no fragment is added, so they keep the user's values.
     */
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;
    private RadioGroup mLookingForView;
    /**
     * Null or empty selects the general form; any other value names the section that sectionData
     * fetches.
     */
    private String sectionCode;
    private String sectionName;
    private String focusOnElement;
    private View mGeneral;
    private RecyclerView mSections;
    private EditAdapter adapter = new EditAdapter(this);
    private Button btSave;
    private LookingForTypes mLookingForTypes;

    /**
     * Returns at once when onCreate stopped before loading the user, because the view fields are
     * then unset too.
     */
    private void attemptSave() {
        if (mUser == null) {
            return;
        }

        // The fragment holds the latest location choice, so it replaces the values copied from the
        // user at startup.
        SelectCountryFragment selectCountryFragment = (SelectCountryFragment) getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX);
        if (selectCountryFragment != null) {
            countryCode = selectCountryFragment.getCountryCode();
            regionId = selectCountryFragment.getRegionId();
            cityId = selectCountryFragment.getCityId();
        }

        // Nicknames shorter than five characters are rejected before mUser is touched; for example
        // "anna" (4 characters) shows the error and the user object stays unchanged.
        if (mUsername.getText() == null || mUsername.getText().length() < 5) {
            Snackbar.make(mUsername, LanguagePages.getInstance().get("error_username", getString(R.string.error_username)), 0)
                    .show();
            return;
        }

        // Empty or non-numeric age text becomes 0 instead of aborting the save; for example "" or
        // "abc" gives ageFrom 0.
        int ageFrom = 0;
        try {
            ageFrom = Integer.parseInt(etAgeFrom.getText().toString());
        } catch (Exception e) {
            // Do nothing
        }

        int ageTo = 0;
        try {
            ageTo = Integer.parseInt(etAgeTo.getText().toString());
        } catch (Exception e) {
            // Do nothing
        }

        // Set data from edit form
        mUser.setLookingFor(Utils.toString(mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId()).getTag()));
        mUser.setNickname(mUsername.getText().toString());
        mUser.setFirstName(mFirstName.getText().toString());
        mUser.setSurname(mLastName.getText().toString());
        mUser.setAgeMin(ageFrom);
        mUser.setAgeMax(ageTo);
        mUser.setCountryCode(countryCode);
        mUser.setRegionId(regionId);
        mUser.setCityId(cityId);
        // Cleared for this save and set back to true only in the init success branch below, so
        // after a failed reload it stays false.
        mUser.needSaveUserLogo = false;

        // Save user data
        showProgress(true);
        // The progress shown above is hidden only inside these callbacks: on save failure, or
        // after the reload finishes either way.
        mUser.save(new UsersResponseHandler() {
            @Override
            public void onFailure(String[] messages) {
                showProgress(false);
                showMessages(messages);
            }

            @Override
            public void onSuccess() {
                final LanguagePages languages = LanguagePages.getInstance();
                // The message is queued in the Messages singleton rather than shown here, because
                // the screen is left right after the reload.
                Messages.getInstance().add(languages.get("text_saved", getString(R.string.message_profile_saved)));

                // Reload application data, then leave the edit screen
                Base.getInstance().init(new MobileResponseHandler() {
                    @Override
                    public void onFailure(String[] messages) {
                        showProgress(false);

                        // Both reload outcomes navigate the same way. Arriving from
                        // RegisterActivity (matched by the full class name built from the package
                        // name) opens MainActivity instead of returning to registration; any other
                        // previous screen is left through onBackPressed.
                        String previousActivityName = History.getInstance().getPreviousActivityName();
                        if (previousActivityName.equals(Base.getInstance().getApplicationPackageName() + ".modules.users.RegisterActivity")) {
                            Base.getInstance().startApplicationActivity("MainActivity");
                        } else {
                            onBackPressed();
                        }
                    }

                    @Override
                    public void onSuccess() {
                        mUser.needSaveUserLogo = true;
                        showProgress(false);

                        String previousActivityName = History.getInstance().getPreviousActivityName();
                        if (previousActivityName.equals(Base.getInstance().getApplicationPackageName() + ".modules.users.RegisterActivity")) {
                            Base.getInstance().startApplicationActivity("MainActivity");
                        } else {
                            onBackPressed();
                        }
                    }
                });
            }
        });
    }

    /*--- OVERRIDES ----------------------------------------------------------------------------------------------------------------------*/


    @Override
    public int getActivityLayout() {
        return R.layout.content_edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if user is not logged then redirect to the login activity
        if (!checkUserLogin(true)) {
            // When the user is not logged in, onCreate stops here and leaves mUser and every view
            // field null; attemptSave and onDestroy check for that case.
            return;
        }

        // This user seeds every form field and is the object that attemptSave changes and saves.
        mUser = AuthUser.getInstance().load();

        // Get user country, region, city
        countryCode = mUser.getCountryCode();
        regionId = mUser.getRegionId();
        cityId = mUser.getCityId();

        // Set looking for options
        mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
        // The constructor registers the object with the UserTypes singleton; the reference is kept
        // so onDestroy can unregister it.
        mLookingForTypes = new LookingForTypes(mLookingForView, mUser);

        mUsername = (EditText) findViewById(R.id.username);
        mUsername.setText(mUser.getNickname());

        mFirstName = (EditText) findViewById(R.id.fname);
        mFirstName.setText(mUser.getFirstName());

        mLastName = (EditText) findViewById(R.id.sname);
        mLastName.setText(mUser.getSurname());

        etAgeFrom = (EditText) findViewById(R.id.etAgeFrom);
        // Ages are ints shown as text through Utils.toString; attemptSave parses them back.
        etAgeFrom.setText(Utils.toString(mUser.getAgeMin()));

        etAgeTo = (EditText) findViewById(R.id.etAgeTo);
        etAgeTo.setText(Utils.toString(mUser.getAgeMax()));

        btSave = findViewById(R.id.bt_save);
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSave();
            }
        });

        mGeneral = findViewById(R.id.general);
        mSections = findViewById(R.id.sections);

        // The extras pick the mode. sectionCode and sectionName select section mode; focus_on
        // equal to "location" focuses the location box in general mode.
        sectionCode = getIntent().getStringExtra("sectionCode");
        sectionName = getIntent().getStringExtra("sectionName");
        focusOnElement = getIntent().getStringExtra("focus_on");

        if (sectionCode == null || sectionCode.isEmpty()) {
            Bundle args = new Bundle();
            args.putString("country_code", countryCode);
            args.putInt("region_id", regionId);
            args.putInt("city_id", cityId);
            Fragment selectCountryFragment = new SelectCountryFragment();
            selectCountryFragment.setArguments(args);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Adding is skipped when a fragment with this tag already exists, for example one
            // restored after recreation, so only one location box is present. The transaction is
            // still committed.
            if (getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX) == null) {
                fragmentTransaction.add(R.id.select_country_box, selectCountryFragment, SELECT_COUNTRY_BOX);
            }
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            if (focusOnElement != null && focusOnElement.equals("location")) {
                LinearLayout selectCountryFragmentScrollView = (LinearLayout) findViewById(R.id.select_country_box);
                // In touch mode a LinearLayout takes focus from requestFocus only after being made
                // focusable in touch mode.
                selectCountryFragmentScrollView.setFocusableInTouchMode(true);
                selectCountryFragmentScrollView.requestFocus();
            }

            mGeneral.setVisibility(View.VISIBLE);
            mSections.setVisibility(View.GONE);
        } else {
            mGeneral.setVisibility(View.GONE);
            mSections.setVisibility(View.VISIBLE);
            // In section mode the adapter is attached before any data arrives; sectionData fills
            // it later.
            mSections.setAdapter(adapter);
            setTitle(sectionName);
            setSectionsLayout();
            sectionData();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering the observer stops the UserTypes singleton from keeping a reference to
        // this destroyed screen's views. The null check covers the early return in onCreate.
        adapter.clearData();
        if (mLookingForTypes != null) {
            UserTypes.getInstance().deleteObserver(mLookingForTypes);
        }
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide all menu elements
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fetches the fields for sectionCode and hands them, together with the code, to the adapter.
     * Only onSuccess is overridden here, so no other outcome changes the list.
     */
    public void sectionData() {
        UsersApiClient.getInstance().getSection(sectionCode, new UsersResponseHandler() {
            @Override
            public void onSuccess(BaseField[] fields) {
                adapter.setData(sectionCode, fields);
            }
        });
    }

    @Override
    protected LanguagePages setLanguages() {
        // Each label takes the LanguagePages text for its key, with the bundled string resource
        // passed as the default argument.
        final LanguagePages languages = super.setLanguages();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(languages.get("title_edit_profile", getString(R.string.title_activity_edit)));
        }
        TextView tvLookingFor = (TextView) findViewById(R.id.tvLookingFor);
        tvLookingFor.setText(languages.get("field_looking_for", getString(R.string.field_looking_for)));

        TextInputLayout tiUsername = (TextInputLayout) findViewById(R.id.tiUsername);
        tiUsername.setHint(languages.get("field_nickname", getString(R.string.prompt_username)));

        TextInputLayout tiFname = (TextInputLayout) findViewById(R.id.tiFname);
        tiFname.setHint(languages.get("field_fname", getString(R.string.prompt_fname)));

        TextInputLayout tiSname = (TextInputLayout) findViewById(R.id.tiSname);
        tiSname.setHint(languages.get("field_sname", getString(R.string.prompt_sname)));

        TextView tvAge = (TextView) findViewById(R.id.tvAge);
        tvAge.setText(languages.get("field_partner_age", getString(R.string.field_partner_age)));

        TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
        tvLocation.setText(languages.get("field_my_location", getString(R.string.field_my_location)));

        final Button btnSave = (Button) findViewById(R.id.bt_save);
        btnSave.setText(languages.get("btn_save", getString(R.string.button_save)));

        return languages;
    }

    private void setSectionsLayout() {
        int screenOrientation = getResources().getConfiguration().orientation;
        // The grid has a single vertical, non-reversed column whatever the screen orientation.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        mSections.setLayoutManager(layoutManager);
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Overwrites the text fields from mUser, so any unsaved edits in them are lost; the
        // looking-for group and the location are not refreshed here.
        mUsername.setText(mUser.getNickname());
        mFirstName.setText(mUser.getFirstName());
        mLastName.setText(mUser.getSurname());
        etAgeFrom.setText(Utils.toString(mUser.getAgeMin()));
        etAgeTo.setText(Utils.toString(mUser.getAgeMax()));
    }

    /**
     * Binds the looking-for RadioGroup to the UserTypes map through a GroupButton and, as an
     * Observer, rebuilds the options whenever UserTypes notifies.
     */
    private class LookingForTypes implements Observer {
        private GroupButton mGroupButton;

        /*--- CONSTRUCTOR --------------------------------------------------------------------------------------------------------------------*/

        public LookingForTypes(RadioGroup radioGroup, User currentUser) {
            // Set observer for user types
            final UserTypes mUserTypes = UserTypes.getInstance();
            mUserTypes.addObserver(this);

            // Get selected option index
            int selectedIndex = 0;
            // Finds the position of the user's looking-for code in the map's iteration order. For
            // example, with three types and no matching code the loop ends at 3, which the check
            // below resets to 0, so the first option is selected.
            for (Map.Entry<String, String> entry : mUserTypes.get().entrySet()) {
                if (entry.getKey().equals(currentUser.getLookingFor().getCode())) {
                    break;
                }
                ++selectedIndex;
            }
            if (selectedIndex == mUserTypes.get().size()) {
                selectedIndex = 0;
            }

            // Set group button options
            mGroupButton = new GroupButton(radioGroup);
            // The options come from the same map in the same order, so the index computed above
            // lines up with them.
            mGroupButton.setOptions(getUserTypes());
            mGroupButton.setSelectedIndex(selectedIndex);
        }

        /*--- PRIVATE METHODS ----------------------------------------------------------------------------------------------------------------*/

        private LinkedHashMap<String, String> getUserTypes() {
            // Copies the entries into a LinkedHashMap so GroupButton gets the keys in the source
            // map's order, with each value converted through Utils.toString.
            Map<String, String> userTypes = UserTypes.getInstance().get();
            LinkedHashMap<String, String> options = new LinkedHashMap<>();

            for (Map.Entry<String, String> entry : userTypes.entrySet()) {
                options.put(entry.getKey(), Utils.toString(entry.getValue()));
            }

            return options;
        }

        /*--- OVERRIDES ----------------------------------------------------------------------------------------------------------------------*/
        @Override
        public void update(Observable observable, Object o) {
            // Only the options are replaced; setSelectedIndex is not called again.
            mGroupButton.setOptions(getUserTypes());
        }
    }

}
