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

import j.b.b_2;
import j.b.c_2;

import java.util.Arrays;

/**
 * Lists the available services, plus packages when the "packages" module is active, all in one
 * ServicesAdapter.
 */
public class ServicesFragment extends Fragment {

    private View view;
    private RecyclerView mServices;
    private ServicesAdapter adapter = new ServicesAdapter();

    private void setRecyclerViewLayout() {
        int orientation = this.getResources().getConfiguration().orientation;
        int columns = 1;
        // This gives a single-column grid. The third argument, 1, is the vertical orientation, and
        // the items are not reversed.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columns, 1, false);
        this.mServices.setLayoutManager(gridLayoutManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is inflated without a parent, so its root is not attached here and the fragment
        // returns it from onCreateView.
        this.view = inflater.inflate(R.layout.fragment_services, null);
        this.mServices = (RecyclerView) this.view.findViewById(R.id.services);
        // This tells the RecyclerView that adapter changes never change its own size, so it can
        // skip re-measuring on updates.
        this.mServices.setHasFixedSize(true);
        this.mServices.setAdapter(this.adapter);

        setRecyclerViewLayout();
        populateData();

        return this.view;
    }

    public void populateData() {
        // With packages enabled, two requests are combined. Otherwise the services alone fill the
        // adapter.
        if(Arrays.asList(Base.getActiveModules()).contains("packages")) {
            final b_2 servicesDeferred = new j.b.h.d_2<>();
            final b_2 packagesDeferred = new j.b.h.d_2<>();

            // Fill the adapter only once both services and packages have arrived
            final c_2 masterDeferred = new j.b.h.c_2();
            servicesDeferred.d();
            packagesDeferred.d();
            j.b.g_2<j.b.i.c_2, j.b.i.e_2, j.b.i.b_2> promise =
                    masterDeferred.a(new j.b.g_2[]{servicesDeferred, packagesDeferred});

            promise.b(new j.b.d_2<j.b.i.c_2>() {
                @Override
                public void onDone(j.b.i.c_2 i) {
                    // Result indexes follow the order of the array passed to a(): 0 is services
                    // and 1 is packages. Reordering that array breaks these casts.
                    Service services[] = (Service[]) i.e(0).a();
                    Package packages[] = (Package[]) i.e(1).a();
                    adapter.setServices(services, packages);
                }
            });


            promise.c(new j.b.e_2<j.b.i.e_2>() {
                @Override
                public void onFail(j.b.i.e_2 s) {
                    String error[] = (String[]) s.a();
                    // getContext() is null once the fragment is detached. The errors are then
                    // dropped instead of shown.
                    BaseActivity context = (BaseActivity) getContext();
                    if(context != null) {
                        context.showMessages(error);
                    }
                }
            });


            ServicesApiClient.getInstance().getServices(new ServicesResponseHandler() {
                public void onSuccess(Service services[]) {
                    if(servicesDeferred.g()) return;

                    servicesDeferred.resolve(services);
                }

                public void onFailure(String error[]) {
                    if(servicesDeferred.e()) return;

                    servicesDeferred.h(error);
                }
            });

            PackagesApiClient.getInstance().getPackages(new PackagesResponseHandler() {
                public void onSuccess(Package packages[]) {
                    if(packagesDeferred.g()) return;

                    packagesDeferred.resolve(packages);
                }

                public void onFailure(String error[]) {
                    if(packagesDeferred.e()) return;

                    packagesDeferred.h(error);
                }
            });
        } else {
            ServicesApiClient.getInstance().getServices(new ServicesResponseHandler() {
                public void onSuccess(Service services[]) {
                    // The empty array keeps setServices free of null packages when the packages
                    // module is off.
                    adapter.setServices(services, new Package[0]);
                }

                public void onFailure(String error[]) {
                    BaseActivity context = (BaseActivity) getContext();
                    if(context != null) {
                        context.showMessages(error);
                    }
                }
            });
        }

    }
}
