/*
 * Sign-in screen fragment with a Google button and a Facebook button that sign users in through
 * those providers and then either log them into the app or send them to registration. A click
 * shows the activity's progress indicator and starts the provider's sign-in activity. The result
 * comes back through onActivityResult, which routes it by request code to the legacy Google path,
 * the Firebase Google path, or the Facebook callback manager. Each path calls
 * UsersConnectionsApiClient.login with a Service holding the provider gid and user id, and the
 * handler decides the outcome: onSuccess re-initialises Base and opens the main screen, onRegister
 * builds a profile Bundle for RegisterActivity, and onFailure hides progress. onCreateView must
 * run first, because it creates the buttons, the Firebase sign-in client and FirebaseAuth that the
 * other methods use.
 */
package com.obberix.app.modules.users_connections;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.obberix.app.modules.users_connections.api.UsersConnectionsApiClient;
import com.obberix.app.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import com.obberix.app.modules.users_connections.models.Service;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialLoginFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Assigned in onCreateView; setLanguages dereferences both buttons, so it must only be called
     * after the view exists.
     */
    private Button	googleButton;
    private Button	facebookButton;

    /**
     * Created anew on every Facebook attempt and stays null until the first one; onActivityResult
     * hands it every result whose request code is not one of the two Google codes.
     */
    private CallbackManager callbackManager;
    /**
     * Static, so every instance of this fragment shares one client; ownsGoogleApiClient marks the
     * instance that built it, and only that instance tears it down in onDestroy.
     */
    public static GoogleApiClient mGoogleApiClient;
    /**
     * Built in onCreateView only when a Firebase sign id is configured; the Google click handler
     * only takes the Firebase path under that same condition, so the client is set whenever it is
     * used.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * onActivityResult tells the two Google flows apart by these codes, so the two values must
     * stay distinct from each other.
     */
    private static final int RC_GOOGLE_SIGN_IN 		= 1;
    private static final int RC_FIREBASE_SIGN_IN 	= 2;

    /**
     * Null unless a Firebase sign id was configured when the view was created; onStart checks for
     * null before using it.
     */
    private FirebaseAuth mAuth;
    private boolean ownsGoogleApiClient;

    /**
     * Legacy Google flow: builds the shared client on first use, asking for email, profile and id,
     * then starts the sign-in picker. enableAutoManage ties the client's connection to the hosting
     * activity and sends connection failures to this fragment's onConnectionFailed. If another
     * instance already built the static client, it is reused and this instance does not become its
     * owner.
     */
    private void attemptGoogleLogin(View v) {

        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) activity.showProgress(true);

        if (mGoogleApiClient == null) {
            GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            gsoBuilder.requestEmail();
            gsoBuilder.requestProfile();
            gsoBuilder.requestId();

            GoogleSignInOptions gso = gsoBuilder.build();

            // The builder takes its context from the clicked view, so this method relies on being
            // called from the button's click handler.
            GoogleApiClient.Builder gBuilder = new GoogleApiClient.Builder(v.getContext());
            gBuilder.enableAutoManage(getActivity(), this);
            gBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);

            mGoogleApiClient = gBuilder.build();
            ownsGoogleApiClient = true;
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // Launched through the fragment rather than the activity, so the result returns to this
        // fragment's onActivityResult tagged RC_GOOGLE_SIGN_IN and goes on to handleSignInResult.
        startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);

    }

    /**
     * Firebase Google flow: it only shows progress and launches the picker, and onActivityResult
     * carries the result on to firebaseAuthWithGoogle. Progress stays visible until one of that
     * chain's outcomes hides it.
     */
    private void attemptGoogleLoginFirebase() {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) activity.showProgress(true);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_FIREBASE_SIGN_IN);
    }

    /**
     * Facebook flow: it forces the web login dialog, asks for email and public profile, and
     * registers the callback after the login has been launched. That order works because the
     * result only arrives later, through onActivityResult, which forwards it to the
     * callbackManager created here.
     */
    private void attemptFacebookLogin() {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) activity.showProgress(true);

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // The access token is kept final because both the backend lookup and the
                        // later Graph request need it.
                        final AccessToken accessToken = loginResult.getAccessToken();

                        Service service = new Service();
                        service.setGID(com.obberix.app.modules.users_connections.models.services.Facebook.getGid());
                        service.setUserId(accessToken.getUserId());

                        // The backend checks whether this Facebook user id is already linked, and
                        // it answers with exactly one of onSuccess, onRegister or onFailure.
                        UsersConnectionsApiClient.getInstance().login(service,
                                new UsersConnectionsResponseHandler() {
                                    @Override
                                    public void onSuccess() {
                                        // Both outcomes of init open MainActivity; a failure is
                                        // only tracked as an event and is not shown to the user.
                                        Base.getInstance().init(new MobileResponseHandler() {
                                            @Override
                                            public void onSuccess() {
                                                if (activity != null) activity.showProgress(false);
                                                Base.getInstance().startApplicationActivity("MainActivity");
                                            }
                                            @Override
                                            public void onFailure(String[] errors) {
                                                if (activity != null) activity.showProgress(false);
                                                Base.getInstance().trackEvent("Event", "Failure init after facebook registration");
                                                Base.getInstance().startApplicationActivity("MainActivity");
                                            }
                                        });
                                    }

                                    @Override
                                    public void onRegister() {
                                        // Unknown user: the profile is fetched from the Graph API
                                        // to pre-fill the registration form. The Bundle is filled
                                        // in the callback, which runs after the request set up
                                        // below has been sent.
                                        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(
                                                    JSONObject jsonObject,
                                                    GraphResponse response
                                            ) {
                                                // Without a profile there is nothing to pre-fill, so
                                                // an error is shown and the registration screen is
                                                // not opened.
                                                if (jsonObject == null) {
                                                    if (activity != null) activity.showProgress(false);
                                                    if (activity != null) activity.showMessages(new String[]{"Error"});
                                                    return;
                                                }

                                                Log.d("Facebook", "FB jsonObject = " + jsonObject.toString());

                                                // "social" marks this registration as coming from a
                                                // provider; the token expiry is stored as epoch
                                                // milliseconds taken from the access token.
                                                Bundle options = new Bundle();

                                                options.putBoolean("social", true);
                                                options.putString("service_gid", com.obberix.app.modules.users_connections.models.services.Facebook.getGid());
                                                options.putString("service_token", accessToken.getToken());
                                                options.putLong("service_token_expires", accessToken.getExpires().getTime());
                                                options.putString("service_token_secret", "");

                                                // JSONObject.get throws JSONException for a missing
                                                // key. Because "id" is read first, a profile without
                                                // it leaves every optional field out. Registration
                                                // still opens below with only the token fields set.
                                                try {
                                                    options.putString("service_user_id", Utils.toString(jsonObject.get("id")));

                                                    if (jsonObject.has("email"))
                                                        options.putString("email", Utils.toString(jsonObject.get("email")));

                                                    if (jsonObject.has("gender"))
                                                        options.putString("gender", Utils.toString(jsonObject.get("gender")));

                                                    if (jsonObject.has("first_name"))
                                                        options.putString("first_name", Utils.toString(jsonObject.get("first_name")));

                                                    // Facebook's last_name is stored under the
                                                    // "second_name" key that the Google paths also use.
                                                    if (jsonObject.has("last_name"))
                                                        options.putString("second_name", Utils.toString(jsonObject.get("last_name")));

                                                    if (jsonObject.has("birthday"))
                                                        options.putString("birth_date", Utils.toString(jsonObject.get("birthday")));

                                                    if (jsonObject.has("location")) {
                                                        JSONObject jsonLocation = (JSONObject) jsonObject.get("location");
                                                        options.putString("location", Utils.toString(jsonLocation.get("name")));
                                                    }

                                                    // The avatar address is built from the profile id
                                                    // rather than read from the response, so it exists
                                                    // whenever "id" was present.
                                                    options.putString("icon", "http://graph.facebook.com/" + Utils.toString(jsonObject.get("id")) + "/picture?type=large");

                                                } catch (JSONException e) {
                                                    Base.reportCrash(e);
                                                }

                                                // Reached after either a full parse or a caught
                                                // JSONException, so registration always opens once a
                                                // non-null profile arrives.
                                                if (activity != null) activity.showProgress(false);

                                                Base.getInstance().startModuleActivity("users", "RegisterActivity", options);
                                            }
                                        });

                                        // Tracked when the request is sent, before its response
                                        // arrives, so the event counts attempts and not completed
                                        // registrations.
                                        Base.getInstance().trackEvent("Event", "Facebook registration");

                                        Bundle parameters = new Bundle();
                                        // The fields parameter limits the Graph response; a field
                                        // dropped from this list would fail the has() checks
                                        // above, and dropping "id" would trigger the exception
                                        // path.
                                        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday,location");
                                        request.setParameters(parameters);
                                        request.executeAsync();
                                    }

                                    // Backend errors are shown to the user here, unlike the Google
                                    // paths, which only hide progress.
                                    @Override
                                    public void onFailure(String[] errors) {
                                        Base.getInstance().trackEvent("Event", "Failure login after facebook registration");
                                        if (activity != null) activity.showProgress(false);
                                        if (activity != null) activity.showMessages(errors);
                                    }
                                }
                        );
                    }

                    // A cancelled login just hides progress and shows no message.
                    @Override
                    public void onCancel() {
                        if (activity != null) activity.showProgress(false);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Base.getInstance().trackEvent("Event", "Error facebook registration via callback");
                        if (activity != null) activity.showProgress(false);
                        if (activity != null) activity.showMessages(new String[]{"Error"});
                    }
                });
    }

    /**
     * Legacy Google result: a successful result with an account goes to the backend login; any
     * other case falls through to the failure tracking at the end. The return after the login call
     * keeps the success path from also reaching that failure code.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (result.isSuccess()) {
            final GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {

                Service service = new Service();
                service.setGID(com.obberix.app.modules.users_connections.models.services.Google.getGid());
                service.setUserId(acct.getId());

                UsersConnectionsApiClient.getInstance().login(service,
                        new UsersConnectionsResponseHandler() {
                            @Override
                            public void onSuccess() {
                                // Either outcome of init leads to MainActivity; init errors are
                                // dropped.
                                Base.getInstance().init(new MobileResponseHandler() {
                                    @Override
                                    public void onSuccess() {
                                        if (activity != null) activity.showProgress(false);
                                        Base.getInstance().startApplicationActivity("MainActivity");
                                    }

                                    @Override
                                    public void onFailure(String[] errors) {
                                        if (activity != null) activity.showProgress(false);
                                        Base.getInstance().startApplicationActivity("MainActivity");
                                    }
                                });
                            }
                            @Override
                            public void onRegister() {
                                // Google supplies no token for this flow, so the account id is
                                // used as the service token, and the expiry is set to the current
                                // time in milliseconds. birth_date and location are sent as empty
                                // strings, and icon is empty when the account has no photo.
                                Bundle options = new Bundle();

                                options.putBoolean("social", true);
                                options.putString("service_user_id", acct.getId());
                                options.putString("service_gid", com.obberix.app.modules.users_connections.models.services.Google.getGid());
                                options.putString("service_token", acct.getId());
                                options.putString("service_token_secret", "");
                                options.putLong("service_token_expires", new Date().getTime());

                                options.putString("email", acct.getEmail());

                                Uri getPhotoUrl = acct.getPhotoUrl();
                                if (getPhotoUrl != null) {
                                    options.putString("icon", getPhotoUrl.toString());
                                } else {
                                    options.putString("icon", "");
                                }

                                options.putString("birth_date", "");
                                options.putString("location", "");

                                String displayName = acct.getDisplayName();
                                if (displayName != null && !displayName.isEmpty()) {

                                    // The display name is split on single spaces; for three or
                                    // more words the last word becomes second_name and the rest
                                    // first_name. For example, "First Middle Last" has name[1] =
                                    // "Middle" (6 chars > 2), so both indexes become 2, giving
                                    // "First Middle" and "Last".
                                    String[] name = displayName.split(" ");
                                    if (name.length > 2) {
                                        // A short second-to-last word is kept with the last name
                                        int firstNameEnd = name.length-2;
                                        int lastNameStart = name.length-2;
                                        // With "First Middle de Last" (4 words), name[2] = "de"
                                        // has length 2, so both indexes stay at 2 and the result
                                        // is "First Middle" plus "de Last".
                                        if (name[name.length-2].length() > 2) {
                                            firstNameEnd = name.length-1;
                                            lastNameStart = name.length-1;
                                        }
                                        options.putString("first_name", TextUtils.join(" ", Arrays.copyOfRange(name, 0, firstNameEnd)));
                                        options.putString("second_name", TextUtils.join(" ", Arrays.copyOfRange(name, lastNameStart, name.length)));
                                    } else if (name.length == 2) {
                                        options.putString("first_name", name[0]);
                                        options.putString("second_name", name[1]);
                                    } else {
                                        // A single word becomes first_name as is, and no
                                        // second_name key is put.
                                        options.putString("first_name", displayName);
                                    }
                                }

                                Base.getInstance().trackEvent("Event", "Google registration");

                                if (activity != null) activity.showProgress(false);
                                Base.getInstance().startModuleActivity("users", "RegisterActivity", options);
                            }

                            // Failure is tracked and progress hidden, but the backend errors are
                            // not shown.
                            @Override
                            public void onFailure(String[] errors) {
                                Base.getInstance().trackEvent("Event", "Failure login after google registration");
                                if (activity != null) activity.showProgress(false);
                            }
                        }
                );

                return;
            }
        }

        // Reached when the sign-in failed, was cancelled, or returned no account.
        Base.getInstance().trackEvent("Event", "Failure registration via Google Sign-In");
        if (activity != null) activity.showProgress(false);
    }

    /**
     * Trades the account's ID token for a Firebase credential and signs in with it, then runs the
     * same backend login and registration handling as handleSignInResult. The listener is bound to
     * the activity, so Play services removes it when that activity stops. Without an activity the
     * method returns before signing in.
     */
    private void firebaseAuthWithGoogle(final GoogleSignInAccount acct) {
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) return;

        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential).addOnCompleteListener(fragmentActivity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // Looked up again inside the callback, because the fragment may have left its
                // activity while sign-in ran; every use checks for null.
                final BaseActivity activity = (BaseActivity) getActivity();

                if (task.isSuccessful()) {

                    mAuth.getCurrentUser();

                    Service service = new Service();
                    service.setGID(com.obberix.app.modules.users_connections.models.services.Google.getGid());
                    service.setUserId(acct.getId());

                    UsersConnectionsApiClient.getInstance().login(service,
                        new UsersConnectionsResponseHandler() {
                            @Override
                            public void onSuccess() {
                                // This path opens LikeMeActivity on a successful init, while an
                                // init failure falls back to MainActivity.
                                Base.getInstance().init(new MobileResponseHandler() {
                                    @Override
                                    public void onSuccess() {
                                        if (activity != null) activity.showProgress(false);
                                        Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
                                    }

                                    @Override
                                    public void onFailure(String[] errors) {
                                        if (activity != null) activity.showProgress(false);
                                        Base.getInstance().startApplicationActivity("MainActivity");
                                    }
                                });
                            }

                            @Override
                            public void onRegister() {
                                // The Bundle is built exactly as in handleSignInResult, with the
                                // account id as the service token and the current time as the
                                // expiry.
                                Bundle options = new Bundle();
                                options.putBoolean("social", true);
                                options.putString("service_user_id", acct.getId());
                                options.putString("service_gid", com.obberix.app.modules.users_connections.models.services.Google.getGid());
                                options.putString("service_token", acct.getId());
                                options.putString("service_token_secret", "");
                                options.putLong("service_token_expires", new Date().getTime());

                                options.putString("email", acct.getEmail());

                                Uri getPhotoUrl = acct.getPhotoUrl();
                                if (getPhotoUrl != null) {
                                    options.putString("icon", getPhotoUrl.toString());
                                } else {
                                    options.putString("icon", "");
                                }

                                options.putString("birth_date", "");
                                options.putString("location", "");

                                String displayName = acct.getDisplayName();
                                if (displayName != null && !displayName.isEmpty()) {

                                    // Same name split as in handleSignInResult: a second-to-last
                                    // word of up to two characters moves into second_name.
                                    String[] name = displayName.split(" ");
                                    if (name.length > 2) {
                                        // A short second-to-last word is kept with the last name
                                        int firstNameEnd = name.length - 2;
                                        int lastNameStart = name.length - 2;
                                        if (name[name.length - 2].length() > 2) {
                                            firstNameEnd = name.length - 1;
                                            lastNameStart = name.length - 1;
                                        }
                                        options.putString("first_name", TextUtils.join(" ", Arrays.copyOfRange(name, 0, firstNameEnd)));
                                        options.putString("second_name", TextUtils.join(" ", Arrays.copyOfRange(name, lastNameStart, name.length)));
                                    } else if (name.length == 2) {
                                        options.putString("first_name", name[0]);
                                        options.putString("second_name", name[1]);
                                    } else {
                                        options.putString("first_name", displayName);
                                    }
                                }

                                Base.getInstance().trackEvent("Event", "Google registration");

                                if (activity != null) activity.showProgress(false);
                                Base.getInstance().startModuleActivity("users", "RegisterActivity", options);
                            }

                            @Override
                            public void onFailure(String[] errors) {
                                Base.getInstance().trackEvent("Event", "Failure login after google registration");
                                if (activity != null) activity.showProgress(false);
                            }
                        }
                    );
                } else {
                    // A failed Firebase sign-in only hides progress; no message or event is
                    // produced.
                    if (activity != null) activity.showProgress(false);
                }
            }
        });
    }

    /**
     * Sends each sign-in result to its flow by request code. A result for neither Google code goes
     * to the Facebook manager, and is dropped if no Facebook attempt has created it yet.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_GOOGLE_SIGN_IN) {
            // The legacy API decodes the intent itself; handleSignInResult checks isSuccess before
            // using the account.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (requestCode == RC_FIREBASE_SIGN_IN) {
            BaseActivity activity = (BaseActivity) getActivity();

            // getResult(ApiException.class) throws ApiException when the sign-in failed or was
            // cancelled, and the catch hides progress. A null account gets no further handling.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    firebaseAuthWithGoogle(account);
                }
            } catch (ApiException e) {
                if (activity != null) activity.showProgress(false);
            }
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Inflates the layout, wires both buttons, hides any button whose provider has no configured
     * id, and prepares the Firebase client when a sign id exists. The Google click prefers the
     * Firebase flow whenever its sign id is set and uses the legacy flow only when just the Google
     * app id is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.social_login_fragment, container, false);

        googleButton = (Button) view.findViewById(R.id.google_sign_in);
        googleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!Base.getInstance().getFirebaseSignId().isEmpty()) {
                    attemptGoogleLoginFirebase();
                } else if (!Base.getInstance().getGoogleAppId().isEmpty()) {
                    attemptGoogleLogin(v);
                }
            }
        });

        facebookButton = (Button) view.findViewById(R.id.facebook_sign_in);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptFacebookLogin();
            }
        });

        // The Google button is hidden only when neither id is set, which is the case where a click
        // would do nothing.
        if (Base.getInstance().getGoogleAppId().isEmpty() && Base.getInstance().getFirebaseSignId().isEmpty()) {
            googleButton.setVisibility(View.GONE);
        }

        if (Base.getInstance().getFacebookAppId().isEmpty()) {
            facebookButton.setVisibility(View.GONE);
        }

        try {
            // Clears any earlier Facebook session so each attempt starts from a fresh login;
            // failures are only printed.
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Google Firebase
        if (!Base.getInstance().getFirebaseSignId().isEmpty()) {
            GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            gsoBuilder.requestIdToken(Base.getInstance().getFirebaseSignId());
            gsoBuilder.requestEmail();

            GoogleSignInOptions gso = gsoBuilder.build();
            mGoogleSignInClient = GoogleSignIn.getClient(view.getContext(), gso);

            mAuth = FirebaseAuth.getInstance();
        }

        return view;
    }

    /**
     * Required by the listener passed to enableAutoManage; connection failures are ignored.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reports an app activation to Facebook's event logger every time the fragment resumes, with
     * Base passed as the application.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(Base.getInstance());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mAuth != null) mAuth.getCurrentUser();
    }

    /**
     * Only the instance that built the shared Google client releases it. Auto-management is
     * stopped before disconnecting, and the static field is cleared so the next legacy attempt
     * builds a fresh client. If the activity is already gone, the client is left as is, but
     * ownership is still cleared.
     */
    @Override
    public void onDestroy() {
        FragmentActivity fragmentActivity = getActivity();
        if (ownsGoogleApiClient && mGoogleApiClient != null && fragmentActivity != null) {
            mGoogleApiClient.stopAutoManage(fragmentActivity);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        ownsGoogleApiClient = false;
        super.onDestroy();
    }

    /**
     * Sets the button labels from the language pages, falling back to the bundled string resources
     * when a key is missing; it must run after onCreateView has assigned the buttons.
     */
    public void setLanguages(LanguagePages languages) {
        googleButton.setText(languages.get("login_google", this.getString(R.string.login_google)));
        facebookButton.setText(languages.get("login_facebook", this.getString(R.string.login_facebook)));
    }
}
