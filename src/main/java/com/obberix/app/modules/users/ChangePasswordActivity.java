/*
 * Screen for a signed-in user to set a new password. On Save it checks that the password has at
 * least PASSWORD_MIN_LENGTH characters and equals the repeated entry. It then sends both values
 * through UsersApiClient and shows whatever messages come back, on success or failure. Field
 * hints, title and button text come from the language pages.
 */
package com.obberix.app.modules.users;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.textfield.TextInputLayout;
import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;

public class ChangePasswordActivity extends BaseActivity {

    // UI references.
    private EditText mPasswordView, mRepasswordView;
    private LinearLayout mPasswordForm;
    private Button mChangePasswordButton;

    /**
     * Lower bound checked by isPasswordValid: four characters fail and five pass; the content
     * itself is not checked.
     */
    private static final int PASSWORD_MIN_LENGTH = 5;

    @Override
    public int getActivityLayout() {
        return R.layout.content_change_password;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When checkUserLogin(true) returns false, onCreate stops before any field is bound or the
        // button is wired.
        if (!checkUserLogin(true))
            return;

        mPasswordForm = (LinearLayout) findViewById(R.id.password_form);

        mPasswordView = (EditText) findViewById(R.id.password);
        mRepasswordView = (EditText) findViewById(R.id.rePassword);

        mChangePasswordButton = (Button) findViewById(R.id.change_password_button);
        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                changePassword();
            }

        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getDelegate().onDestroy();
    }

    private void changePassword() {
        // Only the first field has its error cleared, and both checks put their error there, so
        // the repeat field never shows one.
        mPasswordView.setError(null);

        String password = mPasswordView.getText().toString();
        String repassword = mRepasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password and a matching repeat.
        if (!isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        } else if (!password.equals(repassword)) {
            mPasswordView.setError(getString(R.string.error_passwords_not_match));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {

            // The keyboard is hidden through the form's window token, which belongs to the same
            // window as the fields.
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPasswordForm.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

            showProgress(true);

            // Both the password and its repeat are posted. Each callback only hides progress and
            // shows the returned messages, and the entered values stay in the fields.
            UsersApiClient.getInstance().changePassword(password, repassword,
                    new UsersResponseHandler() {

                        @Override
                        public void onFailure(String[] mMessages) {
                            showProgress(false);

                            showMessages(mMessages);
                        }

                        @Override
                        public void onSuccess(String[] mMessages) {
                            showProgress(false);

                            showMessages(mMessages);
                        }

                    });
        }
    }

    private boolean isPasswordValid(String password) {
        if (password.length() < PASSWORD_MIN_LENGTH)
            return false;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every menu item is hidden each time the menu is prepared, so the screen shows no menu
        // actions.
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
            supportActionBar.setTitle(languagePages
                    .get("page_settings_change_password", getTitle().toString()));

        // Each hint goes on the wrapping TextInputLayout when there is one, otherwise on the
        // EditText itself.
        if (mPasswordView.getParent() instanceof TextInputLayout) {
            ((TextInputLayout) mPasswordView.getParent()).setHint(languagePages
                    .get("field_password", getString(R.string.prompt_password)));
        } else {
            mPasswordView.setHint(languagePages.get("field_password",
                    getString(R.string.prompt_password)));
        }

        if (mRepasswordView.getParent() instanceof TextInputLayout) {
            ((TextInputLayout) mRepasswordView.getParent())
                    .setHint(languagePages.get("field_repassword",
                            getString(R.string.prompt_repassword)));
        } else {
            mRepasswordView.setHint(languagePages.get("field_repassword",
                    getString(R.string.prompt_repassword)));
        }

        mChangePasswordButton.setText(languagePages
                .get("btn_save", getString(R.string.btn_save)));

        return languagePages;
    }

}
