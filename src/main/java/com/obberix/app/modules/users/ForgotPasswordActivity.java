package com.obberix.app.modules.users;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;

/**
 * Asks for an email and requests a password restore for it. The form is only set up for a user who
 * is not logged in.
 */
public class ForgotPasswordActivity extends BaseActivity {

    // UI references
    private EditText mEmailView;

    private Button mRestoreButton;

    public int getActivityLayout() {
        return R.layout.content_forgot_password;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A logged-in user is sent to MainActivity, and the views below are never bound.
        if (checkUserLogin(false)) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        // Set up the form
        mEmailView = findViewById(R.id.email);

        // Set up the submit button click handler
        mRestoreButton = findViewById(R.id.restore);

        mRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRestore();
            }
        });
    }

    /**
     * Attempts to restore the account specified by the form.
    */
    private void attemptRestore() {

        // Reset errors
        mEmailView.setError(null);

        hideInput();

        // Store values at the time of the restore attempt
        String email = mEmailView.getText().toString();

        // Only the email is checked. An empty value gets the required-field error, and any other
        // value must match the platform email pattern.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));

            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email", getString(R.string.error_invalid_email)));

            focusView = mEmailView;
            cancel = true;
        }

        // cancel is true only on a branch that also set focusView, so requestFocus never runs on
        // null.
        if (cancel) {
            // There was an error; don't attempt restore and focus the form field with an error.
            focusView.requestFocus();

        } else {
            // Restore attempt for registered user with email
            showProgress(true);

            UsersApiClient.getInstance().restore(email, new UsersResponseHandler() {

                @Override
                public void onSuccess(String[] uMessages) {
                    // Progress is cleared in both callbacks before navigating or showing messages.
                    showProgress(false);

                    // Store confirmation message
                    for(String uMessage : uMessages) {
                        // Server messages are queued globally instead of shown here, because this
                        // screen is left at once for LoginActivity.
                        Messages.getInstance().add(uMessage);
                    }

                    Base.getInstance().startModuleActivity("users", "LoginActivity");
                }

                @Override
                public void onFailure(String[] uMessages) {
                    showProgress(false);

                    showMessages(uMessages);
                }
            });
        }
    }

    /**
     * Email validator
     */
    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Set language based UI labels and buttons
    */
    protected LanguagePages setLanguages() {
        LanguagePages languages = super.setLanguages();

        // Set Dashboard Header with Language Settings
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Each label falls back to the app's string resource when the language pack has no
            // entry for the key.
            actionBar.setTitle(languages.get("forgot_password", getTitle().toString()));
        }

        // Set up the form language labels
        mEmailView.setHint(languages.get("field_email", getString(R.string.prompt_email)));

        mRestoreButton.setText(languages.get("btn_restore", getString(R.string.restore)));

        return languages;
    }

    /**
     * Set activity back button navigation
     */
    public boolean isBackNavigation() {
        return true;
    }

}
