/*
 * Lists services in a one-column grid, merging in packages when the packages module is active.
 * onCreateView inflates the list, attaches the adapter and calls populateData, which requests data
 * through the API clients. With packages enabled both requests feed jdeferred objects joined by a
 * deferred manager, so the adapter is filled only once both have succeeded and an error message
 * appears on the first failure; otherwise only services are fetched and paired with an empty
 * package array.
 */
package com.obberix.app.modules.users_payments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.packages.api.PackagesApiClient;
import com.obberix.app.modules.packages.handlers.PackagesResponseHandler;
import com.obberix.app.modules.packages.models.Package;
import com.obberix.app.modules.services.api.ServicesApiClient;
import com.obberix.app.modules.services.handlers.ServicesResponseHandler;
import com.obberix.app.modules.services.models.Service;
import com.obberix.app.modules.users_payments.adapters.ServicesAdapter;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;

import java.util.Arrays;

public class ServicesFragment extends Fragment {

    private View view;
    private RecyclerView mServices;
    /**
     * Created with the fragment and attached in onCreateView; populateData fills it through
     * setServices.
     */
    private ServicesAdapter adapter = new ServicesAdapter();

    private void setRecyclerViewLayout() {
        int orientation = this.getResources().getConfiguration().orientation;
        int columns = 1;
        // One column, orientation value 1, which RecyclerView defines as vertical, and no reversed
        // layout.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columns, 1, false);
        this.mServices.setLayoutManager(gridLayoutManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.view = inflater.inflate(R.layout.fragment_services, null);
        this.mServices = (RecyclerView) this.view.findViewById(R.id.services);
        // Fixed size lets the list skip remeasuring itself when the adapter contents change.
        this.mServices.setHasFixedSize(true);
        this.mServices.setAdapter(this.adapter);

        setRecyclerViewLayout();
        populateData();

        return this.view;
    }

    public void populateData() {
        // The packages branch needs two requests joined together; without the module only services
        // are fetched.
        if(Arrays.asList(Base.getActiveModules()).contains("packages")) {
            final Deferred servicesDeferred = new org.jdeferred.impl.DeferredObject<>();
            final Deferred packagesDeferred = new org.jdeferred.impl.DeferredObject<>();

            // Fill the adapter only once both services and packages have arrived
            final DeferredManager masterDeferred = new org.jdeferred.impl.DefaultDeferredManager();
            servicesDeferred.promise();
            packagesDeferred.promise();
            // when() resolves with the results of all promises once every one resolves, and
            // rejects as soon as any one rejects, carrying only that rejection.
            org.jdeferred.Promise<org.jdeferred.multiple.MultipleResults, org.jdeferred.multiple.OneReject, org.jdeferred.multiple.MasterProgress> promise =
                    masterDeferred.when(new org.jdeferred.Promise[]{servicesDeferred, packagesDeferred});

            promise.done(new org.jdeferred.DoneCallback<org.jdeferred.multiple.MultipleResults>() {
                @Override
                public void onDone(org.jdeferred.multiple.MultipleResults i) {
                    // Result indexes follow the order of the array passed to when(): 0 is services
                    // and 1 is packages. Reordering that array breaks these casts.
                    Service services[] = (Service[]) i.get(0).getResult();
                    Package packages[] = (Package[]) i.get(1).getResult();
                    adapter.setServices(services, packages);
                }
            });


            promise.fail(new org.jdeferred.FailCallback<org.jdeferred.multiple.OneReject>() {
                @Override
                public void onFail(org.jdeferred.multiple.OneReject s) {
                    // Both handlers below reject with their String array of errors, which is what
                    // makes this cast hold.
                    String error[] = (String[]) s.getReject();
                    // getContext is null once the fragment is detached, so a failure arriving late
                    // shows nothing.
                    BaseActivity context = (BaseActivity) getContext();
                    if(context != null) {
                        context.showMessages(error);
                    }
                }
            });


            ServicesApiClient.getInstance().getServices(new ServicesResponseHandler() {
                public void onSuccess(Service services[]) {
                    // jdeferred refuses to resolve a deferred twice, so a repeated success
                    // callback is dropped here instead of throwing.
                    if(servicesDeferred.isResolved()) return;

                    servicesDeferred.resolve(services);
                }

                public void onFailure(String error[]) {
                    if(servicesDeferred.isRejected()) return;

                    servicesDeferred.reject(error);
                }
            });

            PackagesApiClient.getInstance().getPackages(new PackagesResponseHandler() {
                public void onSuccess(Package packages[]) {
                    if(packagesDeferred.isResolved()) return;

                    packagesDeferred.resolve(packages);
                }

                public void onFailure(String error[]) {
                    if(packagesDeferred.isRejected()) return;

                    packagesDeferred.reject(error);
                }
            });
        } else {
            ServicesApiClient.getInstance().getServices(new ServicesResponseHandler() {
                public void onSuccess(Service services[]) {
                    // An empty package array goes with the services, since no packages were
                    // requested.
                    adapter.setServices(services, new Package[0]);
                }

                public void onFailure(String error[]) {
                    // Same detached-fragment check as in the joined branch.
                    BaseActivity context = (BaseActivity) getContext();
                    if(context != null) {
                        context.showMessages(error);
                    }
                }
            });
        }

    }
}
