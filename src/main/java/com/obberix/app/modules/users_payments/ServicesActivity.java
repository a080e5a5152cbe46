/*
 * Shows the signed-in user's balance above a two-tab pager of services and memberships, and opens
 * the payment systems screen when the balance block is tapped. onCreate stops early when
 * checkUserLogin fails; otherwise it links the pager to the tab strip, registers as an observer of
 * the auth user and renders the balance with the currency setting. Each later notification from
 * the observed object reaches update, which re-reads Account and reformats the balance through
 * setAccount. The intent extra select_group picks the second tab on start.
 */
package com.obberix.app.modules.users_payments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.app.modules.users_payments.models.Account;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Settings;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ServicesActivity extends BaseActivity implements Observer {

    /**
     * Page indexes into ServicesFragmentPagerAdapter; they must match the case values in getItem
     * and getPageTitle.
     */
    public int SERVICES_TAB = 0;
    public int GROUP_TAB = 1;

    ViewPager pager;
    PagerAdapter pagerAdapter;

    private TextView mAccount;

    private RelativeLayout mAddMoney;
    /**
     * Read once when the activity is constructed, so the first render uses whatever Account held
     * then; later values arrive through update.
     */
    private Double account = Account.getValue();

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_services;
    }

    @Override
    public int getActivityLayout() {
        int version = Build.VERSION.SDK_INT;
        // API level 21 and above gets content_services, older devices the kitkat variant of the
        // same screen.
        if (version >= 21) {
            return R.layout.content_services;
        } else {
            return R.layout.content_services_kitkat;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before any view is looked up or the observer registered, so nothing below runs
        // for a signed-out user.
        if(!checkUserLogin(true))
            return;

        pager = (ViewPager) findViewById(R.id.services_pager);
        pagerAdapter = new ServicesFragmentPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.services_tabs);
        tabs.setViewPager(pager);

        // Undone in onDestroy; a java.util.Observable keeps references to its observers, so
        // skipping that would keep this activity reachable after it is destroyed.
        AuthUser.getInstance().load().addObserver(this);
        this.mAccount = (TextView) findViewById(R.id.account);
        this.mAddMoney = (RelativeLayout) findViewById(R.id.account_block);

        Map<String, Object> settings = Settings.getInstance().getProperties();
        Map<String, String> currency = null;
        // The currency is used only when the setting is a LinkedTreeMap instance. A failed cast is
        // swallowed and leaves currency null, so the amount is shown without a prefix.
        if(settings.containsKey("currency") && settings.get("currency") instanceof LinkedTreeMap) {
            try {
                currency = (Map<String, String >) settings.get("currency");
            } catch (Exception e) {}
        }

        if(this.account != null) {
            // The regex drops only a trailing dot followed by zeros, so a text like 12.0 becomes
            // 12 while 12.5 stays as it is.
            String account = Utils.toString(this.account).replaceAll("\\.0*$", "");
            if(currency != null) {
                account = Utils.toString(currency.get("abbr")) + account;
            }

            this.mAccount.setText(account);
        } else {
            // An unknown balance shows a placeholder rather than zero.
            this.mAccount.setText("...");
        }

        this.mAddMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("payments","PaymentSystemsActivity");
            }
        });

        Intent intent = getIntent();
        // The extra defaults to false, so a plain launch opens the services tab.
        if(intent.getBooleanExtra("select_group", false)) {
            this.pager.setCurrentItem(GROUP_TAB);
        } else {
            this.pager.setCurrentItem(SERVICES_TAB);
        }
    }

    @Override
    public void onDestroy() {
        AuthUser.getInstance().deleteObserver(this);
        super.onDestroy();
        AppCompatDelegate activityDelegate = getDelegate();
        activityDelegate.onDestroy();
    }

    /**
     * Stores the new balance and formats it with the same currency prefix and trailing-zero rules
     * as onCreate; a null balance shows the placeholder.
     */
    public void setAccount(Double account){
        this.account = account;

        Map<String, Object> settings = Settings.getInstance().getProperties();
        Map<String, String > currency = null;
        if(settings.containsKey("currency") && settings.get("currency") instanceof LinkedTreeMap) {
            try {
                currency = (Map<String, String >) settings.get("currency");
            } catch (Exception e) {}
        }

        if(this.account != null) {
            String accountText = Utils.toString(this.account).replaceAll("\\.0*$", "");
            if(currency != null) {
                accountText = Utils.toString(currency.get("abbr")) + accountText;
            }

            this.mAccount.setText(accountText);
        } else {
            this.mAccount.setText("...");
        }
    }

    @Override
    protected LanguagePages setLanguages() {
        LanguagePages lang = super.setLanguages();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // The current activity title is passed as the second argument with the page_services
            // key.
            actionBar.setTitle(lang.get("page_services", this.getTitle().toString()));
        }

        TextView mAccountTitle = (TextView) findViewById(R.id.account_title);
        mAccountTitle.setText(lang.get("services_your_account", this.getString(R.string.text_account)));
        TextView mAddMoney = (TextView) findViewById(R.id.services_add_money);
        mAddMoney.setText(lang.get("services_add_money", this.getString(R.string.text_add_money)));

        return lang;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Ignores both arguments and pulls the balance from Account on each notification.
        setAccount(Account.getValue());
    }

    @Override
    public boolean isBackNavigation(){
        return false;
    }

    /**
     * Builds a new fragment whenever FragmentPagerAdapter asks for a page; position 0 is services,
     * 1 is memberships, and any other index falls back to services.
     */
    private class ServicesFragmentPagerAdapter extends FragmentPagerAdapter {
        public ServicesFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ServicesFragment();
                case 1:
                    return new MembershipsFragment();
            }
            return new ServicesFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            LanguagePages lang = LanguagePages.getInstance();

            switch (position) {
                case 0:
                    return lang.get("page_services", getString(R.string.title_activity_services));
                case 1:
                    return lang.get("page_memberships", getString(R.string.title_activity_memberships));
            }
            return lang.get("page_services", getString(R.string.title_activity_services));
        }
    }
}
