/*
 * Serves as the entry screen for users who are not logged in, redirecting a logged-in user to
 * MainActivity straight away. Otherwise it wires the register, sign-in and language buttons to
 * open other activities through Base. It also builds a Google API client with the sign-in API,
 * connecting it in onStart and disconnecting it in onStop. When the "users_connections" module is
 * active and a Facebook, Google or Firebase sign-in id is set, it loads SocialLoginFragment by
 * reflection into the social box. Otherwise it hides the social box. setLanguages runs on every
 * resume to relabel the buttons and pass the language to that fragment by a reflective call.
 */
package com.obberix.app;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Activity which displays login screen to the user.
 */
public class StartActivity extends BaseActivity {

    /**
     * Built in onCreate and connected only between onStart and onStop.
     */
    public GoogleApiClient client;

    /**
     * Fragment tag used both to add the social login fragment and to find it again.
     */
    private static final String SOCIAL_BOX = "social_box";

    private Button mRegisterView;

    private TextView mSignInView;

    private TextView mLanguageView;

    @Override
    public int getActivityLayout() {

        // Devices older than Android 5.0 get a separate layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.layout.content_start;
        }else {
            return R.layout.content_start_kitkat;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A logged-in user is sent to MainActivity and none of the views below are set up.
        if (checkUserLogin(false)) {
                Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }


        mRegisterView = (Button) findViewById(R.id.sign_up);
        mRegisterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "RegisterActivity");
            }
        });

        mSignInView = (TextView) findViewById(R.id.sign_in);
        // Alpha 80 of 255 makes the sign-in background about 31 percent opaque.
        mSignInView.getBackground().setAlpha(80);
        mSignInView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                    Base.getInstance().startModuleActivity("users", "LoginActivity");
            }
        });

        mLanguageView = (TextView) findViewById(R.id.language);
        mLanguageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startApplicationActivity("LanguageActivity");
            }
        });

        // Google Sign-In API is the only API added; the client connects later, in onStart.
        GoogleApiClient.Builder googleClientBuilder = new GoogleApiClient.Builder(this);
        googleClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API);
        client = googleClientBuilder.build();
        List<String> activeModulesArr = Arrays.asList(Base.getActiveModules());
        //noinspection ConstantConditions
        if (activeModulesArr.contains("users_connections")
                && (!Base.getInstance().getFacebookAppId().isEmpty()
                || !Base.getInstance().getGoogleAppId().isEmpty()
                || !Base.getInstance().getFirebaseSignId().isEmpty())) {
            try {
                Class clazz = Class.forName(this.getPackageName() + ".modules.users_connections.SocialLoginFragment");
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fTrans = fragmentManager.beginTransaction();
                // After recreation the fragment manager already holds the fragment under its tag,
                // so a second copy is not added.
                Fragment f = fragmentManager.findFragmentByTag(SOCIAL_BOX);
                if (f == null) {
                    f = (Fragment) clazz.newInstance();
                    fTrans.add(R.id.social_box, f, SOCIAL_BOX);
                }


                fTrans.addToBackStack(null);
                fTrans.commit();
            } catch (ClassNotFoundException e) {
                Base.reportCrash(e);
            } catch (InstantiationException e) {
                Base.reportCrash(e);
            } catch (IllegalAccessException e) {
                Base.reportCrash(e);
            }
        } else {
            // The container is hidden entirely when social sign-in is not offered.
            findViewById(R.id.social_box).setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Labels are re-read from LanguagePages each time the screen comes back to the front.
        setLanguages();
    }



    //login with google
    @Override
    public void onStart() {
        super.onStart();
        client.connect();
    }

    @Override
    public void onStop() {
        client.disconnect();
        super.onStop();
    }


    @Override
    public boolean isActionBar() {
        return false;
    }

    @Override
    protected LanguagePages setLanguages() {
        LanguagePages lp = super.setLanguages();
        mRegisterView.setText(lp.get("btn_register", getString(R.string.btn_register)));
        // The sign-in label is upper-cased with the device's default locale.
        mSignInView.setText(lp.get("btn_login", getString(R.string.btn_login)).toUpperCase(Locale.getDefault()));
        mLanguageView.setText(lp.get("btn_change_lang", getString(R.string.link_language)));


        // Same condition as in onCreate, so the language is only passed on when the fragment was
        // meant to be loaded.
        List<String> activeModulesArr = Arrays.asList(Base.getActiveModules());
        //noinspection ConstantConditions
        if (activeModulesArr.contains("users_connections")
                && (!Base.getInstance().getFacebookAppId().isEmpty()
                || !Base.getInstance().getGoogleAppId().isEmpty()
                || !Base.getInstance().getFirebaseSignId().isEmpty())) {
            try {
                Class clazz = Class.forName(this.getPackageName() + ".modules.users_connections.SocialLoginFragment");
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag(SOCIAL_BOX);
                // setLanguages(LanguagePages) is looked up and called reflectively on the tagged
                // fragment; reflection failures are silently ignored.
                Method setLang = clazz.getDeclaredMethod("setLanguages", LanguagePages.class);
                setLang.invoke(fragment, lp);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {
            }
        }

        return lp;
    }
}
