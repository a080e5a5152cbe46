/*
 * Screen that loads one service, named by the "service_gid" intent extra, and shows it through
 * PaymentAdapter in a grid RecyclerView. A missing extras bundle or an empty gid sends the user to
 * MainActivity. It observes AuthUser, so balance changes are pushed into the adapter; it registers
 * in onCreate and unregisters in onDestroy. paymentService posts a purchase and, on success, opens
 * the users_payments ServicesActivity.
 */
package com.obberix.app.modules.services;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.services.adapters.PaymentAdapter;
import com.obberix.app.modules.services.api.ServicesApiClient;
import com.obberix.app.modules.services.handlers.ServicesResponseHandler;
import com.obberix.app.modules.services.models.Service;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class PaymentActivity extends BaseActivity implements Observer {

    /**
     * Stays "" until onCreate reads the extra; paymentService takes its own gid argument.
     */
    public String serviceGid = "";
    private RecyclerView mPaymentForm;
    private PaymentAdapter adapter;

    public PaymentActivity() {
        // The adapter is built in the constructor, so this first account value is read before
        // onCreate; later values arrive through update.
        adapter = new PaymentAdapter(this, getAccount());
    }

    private void populateData(String gid) {
        // Progress stays visible until either callback hides it.
        showProgress(true);
        ServicesApiClient.getInstance().getService(gid, new ServicesResponseHandler() {

            @Override
            public void onFailure(String[] errors) {
                PaymentActivity.this.showProgress(false);

                PaymentActivity.this.showMessages(errors);
            }

            @Override
            public void onSuccess(Service service) {
                PaymentActivity.this.showProgress(false);

                adapter.setService(service);
            }
        });
    }

    private void setRecyclerViewLayout() {
        // Two columns in portrait, four in landscape; in landscape a full-width row spans 4
        // columns while other cells take 1 of 4.
        int spans = 2;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            spans = 4;

        final GridLayoutManager manager = new GridLayoutManager(this, spans, RecyclerView.VERTICAL, false);
        mPaymentForm.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // The adapter is read at lookup time, and the null check covers any lookup made
                // before one is attached.
                PaymentAdapter itemsAdapter = (PaymentAdapter) mPaymentForm.getAdapter();
                // Account, name and submit rows take the full width
                if (itemsAdapter != null && (itemsAdapter.isAccount(position) || itemsAdapter.isName(position) || itemsAdapter.isSubmit(position)))
                    return manager.getSpanCount();

                return 1;
            }
        });
    }

    /**
     * Returns null when the users_payments module is inactive or any reflective step throws a
     * caught exception. Otherwise it calls getValue on that module's Account class through
     * reflection, so this module needs no compile-time link to it.
     */
    public Double getAccount() {
        if (!Arrays.asList(Base.getActiveModules()).contains("users_payments"))
            return null;

        try {
            Class<?> clazz = Class.forName(Base.getInstance().getApplicationPackageName() + ".modules.users_payments.models.Account");
            Method getter = clazz.getDeclaredMethod("getValue");
            // Invoked with a null receiver, so getValue must be static.
            return (Double) getter.invoke(null);

        } catch (ClassNotFoundException e) {
            Base.reportCrash(e);
        } catch (NoSuchMethodException e) {
            Base.reportCrash(e);
        } catch (IllegalAccessException e) {
            Base.reportCrash(e);
        } catch (InvocationTargetException e) {
            Base.reportCrash(e);
        }
        return null;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_payment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before any observer or view setup when checkUserLogin fails.
        if (!checkUserLogin(true))
            return;

        // Registered before loading, so balance changes reach the adapter through update.
        AuthUser.getInstance().addObserver(this);

        mPaymentForm = findViewById(R.id.payment_form);
        mPaymentForm.setHasFixedSize(true);
        // The adapter is attached before the layout manager, so the span lookup can find it for
        // full-width rows.
        mPaymentForm.setAdapter(adapter);

        setRecyclerViewLayout();

        Bundle extras = getIntent().getExtras();
        // No extras means no service to show; the user is redirected and populateData is never
        // called.
        if (extras == null) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        serviceGid = extras.getString("service_gid");
        if (serviceGid == null || serviceGid.isEmpty()) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }
        populateData(serviceGid);
    }

    @Override
    public void onDestroy() {
        // Unregisters because java.util.Observable keeps a strong reference to each observer,
        // which would hold this destroyed activity.
        AuthUser.getInstance().deleteObserver(this);

        adapter.clearData();

        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every menu item each time the menu is prepared.
        for (int i = 0; i < menu.size(); i++)
            menu.getItem(i).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * selectGroup is passed straight to ServicesApiClient.payment. On success the messages are
     * stored through Messages.getInstance().set instead of showMessages, and then ServicesActivity
     * is started.
     */
    public void paymentService(final String serviceGid, boolean selectGroup) {
        showProgress(true);
        ServicesApiClient.getInstance().payment(serviceGid, selectGroup, new ServicesResponseHandler() {

            @Override
            public void onFailure(String[] errors) {
                PaymentActivity.this.showProgress(false);

                PaymentActivity.this.showMessages(errors);
            }

            @Override
            public void onSuccess(String[] messages) {
                PaymentActivity.this.showProgress(false);
                Messages.getInstance().set(messages);

                // Buying this service sets the local AuthUser activity flag at once.
                if (serviceGid.equals("user_activate_in_search"))
                    AuthUser.getInstance().setActivity(true);

                Base.getInstance().trackEvent("Event", "Service bought: " + serviceGid);

                Bundle data = new Bundle();
                // Opens ServicesActivity with select_group set to false, whatever selectGroup was.
                data.putBoolean("select_group", false);
                Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", data);
            }
        });
    }

    @Override
    public void setHistory() {
        super.setHistory();
    }

    @Override
    protected LanguagePages setLanguages() {
        LanguagePages pages = super.setLanguages();

        ActionBar actionBar = getSupportActionBar();
        // Title comes from the "page_payment" language entry, with the current title passed as the
        // second argument.
        if (actionBar != null)
            actionBar.setTitle(pages.get("page_payment", getTitle().toString()));

        return pages;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Ignores the Observable and the argument and rereads the account from AuthUser.
        adapter.setAccount(AuthUser.getInstance().getAccount());
    }

}
