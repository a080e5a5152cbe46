/*
 * Screen for a signed-in user to change the account email. It prefills the field with the stored
 * user's current email and validates the input locally on Save, then sends it through
 * UsersApiClient. After the server accepts the change, Base.init is run and the server's messages
 * are shown once it reports back, whether it succeeds or fails. The title, field hint and button
 * text are filled from the language pages.
 */
package com.obberix.app.modules.users;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.textfield.TextInputLayout;
import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.LanguagePages;

public class ChangeEmailActivity extends BaseActivity {

    // UI references.
    private AutoCompleteTextView mEmailView;
    private Button mChangeEmailButton;

    @Override
    public int getActivityLayout() {
        return R.layout.content_change_email;
    }

    private static final boolean isBackNavigation = true;

    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // checkUserLogin(true) decides whether the screen may continue; when it returns false, no
        // views are bound and no listener is set.
        if (!checkUserLogin(true))
            return;

        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

        mChangeEmailButton = (Button) findViewById(R.id.change_email_button);
        mChangeEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                changeEmail();
            }

        });

        /* set current email */
        mEmailView.setText(AuthUser.getInstance().load().getEmail());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getDelegate().onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected LanguagePages setLanguages() {
        LanguagePages languagePages = super.setLanguages();

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setTitle(languagePages.get("page_settings_change_email",
                    getTitle().toString()));

        // The hint goes on the TextInputLayout when the field is wrapped in one, since that layout
        // displays the floating label; otherwise it is set on the field itself.
        if (mEmailView.getParent() instanceof TextInputLayout) {
            ((TextInputLayout) mEmailView.getParent()).setHint(languagePages.get(
                    "field_email", getString(R.string.prompt_email)));
        } else {
            mEmailView.setHint(languagePages.get("field_email",
                    getString(R.string.prompt_email)));
        }

        mChangeEmailButton.setText(languagePages
                .get("btn_save", getString(R.string.btn_save)));

        return languagePages;
    }

    private void changeEmail() {
        // Clears any error from a previous attempt before validating again.
        mEmailView.setError(null);

        String email = mEmailView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            // An empty field and a field without @ are separate cases so each gets its own
            // message. Error texts come from the language pages by key, with a string resource as
            // the second argument.
            mEmailView
                    .setError(LanguagePages
                            .getInstance()
                            .get("error_field_required",
                                    getString(R.string.error_field_required)));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView
                    .setError(LanguagePages
                            .getInstance()
                            .get("error_invalid_email",
                                    getString(R.string.error_invalid_email)));
            focusView = mEmailView;
            cancel = true;
        }

        // On a validation error the field takes focus and nothing is sent; otherwise the keyboard
        // is hidden before the progress indicator appears.
        if (cancel) {
            focusView.requestFocus();
        } else {

            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEmailView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

            showProgress(true);

            UsersApiClient.getInstance().changeEmail(email,
                    new UsersResponseHandler() {

                        @Override
                        public void onFailure(String[] mMessages) {
                            showProgress(false);

                            showMessages(mMessages);
                        }

                        @Override
                        public void onSuccess(final String[] mMessages) {

                            // After the change succeeds Base.init is run, and progress stays
                            // visible until it reports back.
                            Base.getInstance().init(
                                    new MobileResponseHandler() {

                                        @Override
                                        public void onFailure(
                                                String[] initMessages) {
                                            showProgress(false);

                                            // Both init outcomes show the change-email messages,
                                            // not initMessages, so the user sees the server's
                                            // answer to the change either way.
                                            showMessages(mMessages);
                                        }

                                        @Override
                                        public void onSuccess() {
                                            showProgress(false);

                                            showMessages(mMessages);
                                        }

                                    });
                        }

                    });

        }
    }

    /**
     * Only checks for an @ character: a@b passes and ab fails. Empty input never gets here because
     * changeEmail tests it first.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

}
