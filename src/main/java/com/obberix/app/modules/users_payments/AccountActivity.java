/*
 * Shows the signed-in user's account screen as a one-column list whose adapter combines the
 * account value with the user's services and packages. onCreate wires the list and calls
 * populateData, which fetches services and packages in parallel and passes both arrays to the
 * adapter only once both have settled. The activity observes the AuthUser load and refreshes the
 * account on each notification and on every resume. activateService turns on one service after a
 * yes/no confirmation.
 */
package com.obberix.app.modules.users_payments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.packages.api.PackagesApiClient;
import com.obberix.app.modules.packages.handlers.PackagesResponseHandler;
import com.obberix.app.modules.packages.models.UserPackage;
import com.obberix.app.modules.services.api.ServicesApiClient;
import com.obberix.app.modules.services.handlers.ServicesResponseHandler;
import com.obberix.app.modules.services.models.UserService;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.app.modules.users_payments.adapters.AccountAdapter;
import com.obberix.app.modules.users_payments.models.Account;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AccountActivity extends BaseActivity implements Observer {
    private RecyclerView mAccountList;
    private AccountAdapter adapter;
    /**
     * Kept so onDestroy can detach this observer; it stays null when onCreate returns early for a
     * signed-out user.
     */
    private Observable mAuthUserObservable;

    public AccountActivity() {
        // The adapter is created before any view exists, with the account value read at
        // construction time; onResume and update replace that value later.
        this.adapter = new AccountAdapter(this, Account.getValue());
    }

    private void setRecyclerViewLayout() {
        int grid = 1;
        boolean isReverseLayout = false;
        // Both branches yield grid, so the list has one column in portrait and landscape alike.
        int spanCount = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                grid : grid;
        GridLayoutManager layoutManager = new GridLayoutManager(this,
                spanCount,
                GridLayoutManager.VERTICAL,
                isReverseLayout);
        mAccountList.setLayoutManager(layoutManager);
    }

    /**
     * Asks for confirmation in a dialog that back press and outside taps cannot dismiss; on yes it
     * sends the activation request and closes the dialog at once, without waiting for the reply.
     */
    public void activateService(final UserService userService) {
        final AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
        alert_box.setTitle(getString(R.string.header_activate_service));
        alert_box.setMessage(String.format(getString(R.string.confirm_activate_service), userService.getName()))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServicesApiClient.getInstance().activateService(userService, new ServicesResponseHandler() {
                            public void onFailure(String[] messages) {
                                showMessages(messages);
                            }

                            // On success the same UserService instance is updated and passed back
                            // to the adapter so its row redraws, then the server messages are
                            // shown.
                            public void onSuccess(String[] messages) {
                                userService.setActive(false);
                                adapter.updateService(userService);
                                showMessages(messages);
                            }
                        });
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        AlertDialog alert = alert_box.create();
        alert.show();
    }

    protected int getActiveMenuItemId() {
        return R.id.nav_account;
    }

    public int getActivityLayout() {
        return R.layout.content_account;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failed login check returns before the observer and list are set up, which is why
        // onDestroy tests the observable for null.
        if (! checkUserLogin(true)) {
            return;
        }
        // Observing the AuthUser load lets update refresh the shown account once fresh user data
        // arrives.
        mAuthUserObservable = AuthUser.getInstance().load();
        mAuthUserObservable.addObserver(this);
        mAccountList = findViewById(R.id.account_list);
        mAccountList.setHasFixedSize(true);
        mAccountList.setAdapter(adapter);
        setRecyclerViewLayout();
        populateData();
    }

    public void onDestroy() {
        if (mAuthUserObservable != null) {
            mAuthUserObservable.deleteObserver(this);
        }
        // The adapter is cleared on every destroy, including after an early return from onCreate,
        // since it is built in the constructor.
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void onResume() {
        super.onResume();
        adapter.setAccount(Account.getValue());
    }

    public void populateData() {
        // There is one deferred per data source; the combined promise from when resolves only
        // after both are resolved and rejects as soon as either is rejected.
        final Deferred servicesDeferred = new DeferredObject();
        final Deferred packagesDeferred = new DeferredObject();
        DeferredManager combiner = new DefaultDeferredManager();
        Promise<MultipleResults, OneReject, MasterProgress> allPromises =
                combiner.when(new Promise[]{servicesDeferred.promise(), packagesDeferred.promise()});
        allPromises.done(new DoneCallback<MultipleResults>() {
            public void onDone(MultipleResults results) {
                // Results come back in the order the promises were passed to when: index 0 is
                // services and index 1 is packages.
                OneResult servicesResult = results.get(0);
                UserService[] servicesArray = (UserService[]) servicesResult.getResult();
                OneResult packagesResult = results.get(1);
                UserPackage[] packagesArray = (UserPackage[]) packagesResult.getResult();
                adapter.setServices(servicesArray, packagesArray);
            }
        });
        allPromises.fail(new FailCallback<OneReject>() {
            // Both request handlers reject with their String[] messages, so the reject value can
            // be cast and shown directly.
            public void onFail(OneReject result) { showMessages((String[]) result.getReject()); }
        });

        List<String> modules = Arrays.asList(Base.getActiveModules());

        // When a module is not active, its deferred is resolved at once with an empty array so the
        // combined promise still completes; with only services active, onDone receives the fetched
        // services and a zero-length packages array.
        if (modules.contains("services")) {
            ServicesApiClient.getInstance().getMyServices(new ServicesResponseHandler() {
                public void onFailure(String[] messages) {
                    // The isRejected and isResolved checks keep a deferred from being settled a
                    // second time if a handler is called more than once.
                    if (!servicesDeferred.isRejected()) servicesDeferred.reject(messages);
                }
                public void onSuccess(UserService[] servicesArray) {
                    if (!servicesDeferred.isResolved()) servicesDeferred.resolve(servicesArray);
                }
            });
        } else if (!servicesDeferred.isResolved()) servicesDeferred.resolve(new UserService[0]);
        if (modules.contains("packages")) {
            PackagesApiClient.getInstance().getMyPackages(new PackagesResponseHandler() {
                public void onFailure(String[] messages) {
                    if (!packagesDeferred.isRejected()) packagesDeferred.reject(messages);
                }
                public void onSuccess(UserPackage[] packagesArray) {
                    if (!packagesDeferred.isResolved()) packagesDeferred.resolve(packagesArray);
                }
            });
        } else if (!packagesDeferred.isResolved()) packagesDeferred.resolve(new UserPackage[0]);

    }

    protected LanguagePages setLanguages() {
        LanguagePages languages = super.setLanguages();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The title comes from the page_account language key, with the current title passed as
            // the default; the null check covers an activity without a support action bar.
            ab.setTitle(languages.get("page_account", getTitle().toString()));
        }
        return languages;
    }

    public void update(Observable observable, Object o) {
        adapter.setAccount(Account.getValue());
    }
}
