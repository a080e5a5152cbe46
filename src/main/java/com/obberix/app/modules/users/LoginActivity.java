/*
 * Login screen that checks an email and password, sends them through UsersApiClient and, on
 * success, reinitialises Base and opens MainActivity. Submitting with both fields empty opens
 * RegisterActivity instead, and the restore link opens ForgotPasswordActivity. When the
 * "users_connections" module is active and at least one Facebook, Google or Firebase id is set,
 * onCreate loads SocialLoginFragment by reflection into the social box under a fixed tag.
 * setLanguages later looks the fragment up by that tag and passes it the language set. The Google
 * API client built in onCreate is connected in onStart and disconnected in onStop.
 */
package com.obberix.app.modules.users;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.navigation.NavigationView;
import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.LanguagePages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * A login screen offers login/registration via email/password or social networks.
*/
public class LoginActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Tag for the social login fragment. onCreate uses it to avoid adding a second copy, and
     * setLanguages uses it to find the fragment again.
     */
    private static final String SOCIAL_BOX = "social_login_box";

    // UI references
    private EditText mEmailView;
    /**
     * Both form fields and the two controls are assigned in onCreate, and setLanguages writes
     * their hints and labels.
     */
    private EditText mPasswordView;
    private TextView mForgotPassword;
    private Button mEmailSignInButton;

    /**
     * Applied only when a password was typed: "abcd" (4 characters) is rejected, "abcde" (5)
     * passes.
     */
    private static final int PASSWORD_MIN_LENGTH = 5;

    /**
     * Value returned by isBackNavigation, so this screen always reports back navigation.
     */
    private static final boolean isBackNavigation = true;

    /**
     * Google API client.
     */
    public GoogleApiClient client;

    public int getActivityLayout() {

        // API level 21 and above uses content_login; older devices get content_login_kitkat.
        if (Build.VERSION.SDK_INT >= 21) {
            return R.layout.content_login;
        } else {
            return R.layout.content_login_kitkat;
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An already logged-in user goes straight to MainActivity, and the early return skips all
        // form and client setup below.
        if (checkUserLogin(false)) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        // Set up the form
        mEmailView = findViewById(R.id.email);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {

                // Only IME_NULL, the event sent for the Enter key, submits the form. Other actions
                // return false so the default keyboard handling still runs.
                if (id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }

                return false;
            }
        });

        // Set restore password
        mForgotPassword = findViewById(R.id.restore);

        // The restore link is made visible in code whatever the layout declares.
        mForgotPassword.setVisibility(View.VISIBLE);

        mForgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the password-restore screen from the users module.
                Base.getInstance().startModuleActivity("users", "ForgotPasswordActivity");
            }
        });

        // Set up the submit button click handler
        mEmailSignInButton = findViewById(R.id.email_sign_in_button);

        // The button and the keyboard Enter key both lead to the same attemptLogin.
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // The social box stays hidden unless the fragment transaction below succeeds.
        findViewById(R.id.social_box).setVisibility(View.GONE);

        // Build GoogleApiClient with access to basic profile
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);

        // Adds only the Google Sign-In API to the client. Its connection follows the activity's
        // start and stop callbacks.
        builder.addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API);

        client = builder.build();

        // Check available modules
        List<String> modules = Arrays.asList(Base.getActiveModules());

        // Social login access
        if (modules.contains("users_connections") &&
                (!Base.getInstance().getFacebookAppId().isEmpty() ||
                !Base.getInstance().getGoogleAppId().isEmpty() ||
                !Base.getInstance().getFirebaseSignId().isEmpty())) {

            // The class name is built from the application package at runtime. If that class
            // cannot be found or created, the error goes to Base.reportCrash and the box stays
            // hidden.
            try {
                // Init dynamically class loaded at runtime.
                Class clazz = Class.forName(Base.getInstance().getApplicationPackageName() + ".modules.users_connections.SocialLoginFragment");

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                // The tag check stops a recreated activity, whose fragments were restored, from
                // adding a second social fragment; the transaction is still committed either way.
                if (getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX) == null) {
                    ft.add(R.id.social_box, (Fragment) clazz.newInstance(), SOCIAL_BOX);
                }

                // Recording the transaction on the back stack means a Back press reverses it
                // before the activity is left.
                ft.addToBackStack(null);
                ft.commit();

                // Shown only once the transaction has been committed without an exception.
                findViewById(R.id.social_box).setVisibility(View.VISIBLE);

            } catch (ClassNotFoundException e) {
                Base.reportCrash(e);

            } catch (InstantiationException e) {
                Base.reportCrash(e);

            } catch (IllegalAccessException e) {
                Base.reportCrash(e);
            }

        }

    }

    public void onStart() {
        super.onStart();

        // Connect here and disconnect in onStop, before super.onStop, so the client is connected
        // only while the activity is visible.
        client.connect();
    }

    public void onStop() {

        client.disconnect();

        super.onStop();
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
    */
    private void attemptLogin() {

        // Reset errors
        mEmailView.setError(null);
        mPasswordView.setError(null);

        hideInput();

        // Store values at the time of the login attempt
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // Pressing login with both fields empty is treated as a request to register: it opens
        // RegisterActivity and skips validation entirely.
        if (email.isEmpty() && password.isEmpty()) {
            Base.getInstance().startModuleActivity("users", "RegisterActivity");
            return;
        }

        // cancel stays true whenever any check fails, and focusView then points at the last field
        // that failed.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));

            focusView = mPasswordView;
            cancel = true;
        }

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

        // focusView is always set when cancel is true, because each branch sets both together.
        if (cancel) {
            // There was an error; don't attempt login and focus the first form field with an error.
            focusView.requestFocus();

        } else {
            // Login attempt for registered user with email and password
            showProgress(true);

            // Both fields are sent to the server, and the progress indicator stays on until one of
            // the callbacks below runs.
            UsersApiClient.getInstance().login(email, password, new UsersResponseHandler() {

                @Override
                public void onSuccess() {

                    // Initialize api and receive new access token from mobile backend
                    Base.getInstance().init(new MobileResponseHandler() {

                        // Both init outcomes hide the progress indicator and open MainActivity, so
                        // a failed init does not block a successful login.
                        @Override
                        public void onSuccess() {
                            showProgress(false);
                            Base.getInstance().startApplicationActivity("MainActivity");
                        }

                        @Override
                        public void onFailure(String[] messages) {
                            showProgress(false);
                            Base.getInstance().startApplicationActivity("MainActivity");
                        }
                    });
                }

                @Override
                public void onFailure(String[] uMessages) {
                    // On a rejected login the server messages are shown and the form stays as it
                    // was entered.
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
     * Password validator
     */
    private boolean isPasswordValid(String password) {
        // Length counts UTF-16 chars from String.length().
        return password.length() >= PASSWORD_MIN_LENGTH;
    }

    /**
     * Set language based UI labels and buttons
     */
    protected LanguagePages setLanguages() {
        LanguagePages languages = super.setLanguages();

        // Set Dashboard Header with Language Settings
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(languages.get("login", getTitle().toString()));
        }

        // Set up the form language labels
        mEmailView.setHint(languages.get("field_email", getString(R.string.prompt_email)));

        mPasswordView.setHint(languages.get("field_password", getString(R.string.prompt_password)));
        // The keyboard action label is set while keeping the password field's current action id.
        mPasswordView.setImeActionLabel(languages.get("btn_login", getString(R.string.action_sign_in_short)), mPasswordView.getImeActionId());

        mForgotPassword.setText(languages.get("forgot_password", getString(R.string.text_forgot_password)));

        mEmailSignInButton.setText(languages.get("btn_login", getString(R.string.action_sign_in)));

        // Check available modules
        List<String> modules = Arrays.asList(Base.getActiveModules());

        // The same module-and-id condition as onCreate, so labels are forwarded only when the
        // fragment could have been added.
        if (modules.contains("users_connections")) {
            boolean authSocial = false;

            if (!Base.getInstance().getFacebookAppId().isEmpty() ||
                !Base.getInstance().getGoogleAppId().isEmpty() ||
                !Base.getInstance().getFirebaseSignId().isEmpty()) {

                authSocial = true;

            }

            // Social login set languages
            if (authSocial) {

                // Finds the fragment by tag and calls its setLanguages(LanguagePages) through
                // reflection. Missing classes or methods and failures inside the call are caught
                // and ignored, so this form's own labels still apply.
                try {
                    // Init dynamically class loaded at runtime.
                    Class clazz = Class.forName(Base.getInstance().getApplicationPackageName() + ".modules.users_connections.SocialLoginFragment");

                    // Dynamically invoke method from another module
                    Object object = getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX);
                    Method method = clazz.getDeclaredMethod("setLanguages", LanguagePages.class);

                    // Invoking the method
                    method.invoke(object, languages);

                } catch (ClassNotFoundException e) {
                } catch (NoSuchMethodException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }

            }

        }

        // The filled language set is returned so callers can use it further.
        return languages;
    }

    /**
     * Set activity back button navigation
     */
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    /**
     * The delegate is destroyed before super.onDestroy here; LogoutActivity does it in the
     * opposite order.
     */
    public void onDestroy() {
        getDelegate().onDestroy();

        super.onDestroy();
    }

}
