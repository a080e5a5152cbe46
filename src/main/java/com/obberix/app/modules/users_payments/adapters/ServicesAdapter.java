/*
 * Shows purchasable packages and services in one RecyclerView list, with every package placed
 * before every service. setServices replaces both lists and redraws. getItemViewType picks a
 * package or service layout from the position, and onBindViewHolder fills the matching holder.
 * Positions below the package count index mPackages directly, and later positions index mServices
 * after subtracting that count. The first card of each section shows a section title, and tapping
 * a card starts the payment activity of the packages or services module with the item's gid.
 */
package com.obberix.app.modules.users_payments.adapters;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.packages.models.Package;
import com.obberix.app.modules.services.models.Service;
import com.obberix.app.modules.services.models.TemplateParameter;
import com.obberix.app.modules.users_payments.R;
import com.obberix.application.Base;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final int TYPE_SERVICE = 0;
    private final int TYPE_PACKAGE = 1;
    private ArrayList<Service> mServices;
    private ArrayList<Package> mPackages;

    public ServicesAdapter() {
        mServices = new ArrayList<>();
        mPackages = new ArrayList<>();
    }

    /**
     * With 2 packages and 3 services, positions 0 and 1 are packages.
     */
    private boolean isPackage(int position) {
        return position < mPackages.size();
    }

    /**
     * Same as position >= package count; with 2 packages, positions 2 to 4 are services, and with
     * no packages every position is a service.
     */
    private boolean isService(int position) {
        return position > mPackages.size() - 1;
    }

    /**
     * Empties both lists without notifying the RecyclerView.
     */
    public void clearData() {
        mServices.clear();
        mPackages.clear();
    }

    @Override
    public int getItemCount() {
        return mServices.size() + mPackages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The two tests are exact complements, so each position matches exactly one of them.
        if (isService(position)) return TYPE_SERVICE;
        else if (isPackage(position)) return TYPE_PACKAGE;
        return TYPE_SERVICE;
    }

    /**
     * Replaces rather than appends; both arrays must be non-null, because Collections.addAll
     * iterates over them.
     */
    public void setServices(Service[] services, Package[] packages) {
        mServices.clear();
        Collections.addAll(mServices, services);
        mPackages.clear();
        Collections.addAll(mPackages, packages);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (isService(position)) {
            ServiceViewHolder itemHolder = (ServiceViewHolder) holder;
            // Converts the adapter position to a service index: with 2 packages, position 2
            // becomes service 0.
            int pos = position - mPackages.size();
            final Service item = mServices.get(pos);
            // The localized "services" header shows only on the first service card, falling back
            // to the header_services string resource; it is hidden on the rest because holders are
            // reused.
            if (pos == 0) {
                itemHolder.mTitle.setText(LanguagePages.getInstance().get("services", itemHolder.mTitle.getContext().getString(R.string.header_services)));
                itemHolder.mTitle.setVisibility(View.VISIBLE);
            } else itemHolder.mTitle.setVisibility(View.GONE);

            itemHolder.mName.setText(item.getName());

            // Sets both visibility states, so a recycled holder never keeps a stale "Active"
            // label.
            if (item.getPurchased()) {
                itemHolder.mServiceActive.setText(LanguagePages.getInstance().get("text_active", "Active"));
                itemHolder.mServiceActive.setVisibility(View.VISIBLE);
            } else itemHolder.mServiceActive.setVisibility(View.GONE);

            // An empty description hides the view; the description must not be null.
            String description = item.getDescription();
            if (!description.isEmpty()) {
                itemHolder.mDescription.setText(description);
                itemHolder.mDescription.setVisibility(View.VISIBLE);
            } else itemHolder.mDescription.setVisibility(View.GONE);

            // Joins every admin template parameter as "name: value" with ", " between them, so two
            // parameters give "Size: 10, Color: red"; with none, the options line is hidden.
            TemplateParameter[] adminData = item.getTemplate().getAdminData();
            ArrayList<String> list = new ArrayList<>();
            if (adminData.length > 0) {
                for (TemplateParameter param : adminData)
                    list.add(param.getName() + ": " + param.getValue().toString());

                itemHolder.mOptions.setText(TextUtils.join(", ", list));
                itemHolder.mOptions.setVisibility(View.VISIBLE);
            } else itemHolder.mOptions.setVisibility(View.GONE);

            // Opens PaymentActivity of the services module, passing the gid under "service_gid".
            itemHolder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extras = new Bundle();
                    extras.putString("service_gid", item.getGid());
                    Base.getInstance().startModuleActivity("services", "PaymentActivity", extras);
                }
            });

            itemHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (isPackage(position)) {

            PackageViewHolder itemHolder = (PackageViewHolder) holder;
            // No offset is needed because packages occupy the first positions.
            final Package item = mPackages.get(position);
            // The header is shown only above the first package; its text is not set here.
            if (position == 0)
                itemHolder.mTitle.setVisibility(View.VISIBLE);
            else
                itemHolder.mTitle.setVisibility(View.GONE);

            itemHolder.mName.setText(item.getName());

            // Builds "<localized label>: <days>", so the label "Available days" and 30 days give
            // "Available days: 30".
            String period = LanguagePages.getInstance().get("text_available_days", itemHolder.mPeriod.getContext().getString(R.string.text_available_days))
                    + ": " + Utils.toString(item.getAvailableDays());

            itemHolder.mPeriod.setText(period);

            // Opens PaymentActivity of the packages module, passing the gid under "package_gid".
            itemHolder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extras = new Bundle();
                    extras.putString("package_gid", item.getGid());
                    Base.getInstance().startModuleActivity("packages", "PaymentActivity", extras);
                }
            });

            itemHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout;

        // API 21 and newer use the standard layouts; older devices use the kitkat variants.
        switch (viewType) {
            case TYPE_PACKAGE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_item, parent, false);
                else
                    layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_item_kitkat, parent, false);
                return new PackageViewHolder(layout);
            case TYPE_SERVICE:
            // Any type other than TYPE_PACKAGE gets a service layout and holder.
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_item, parent, false);
                else
                    layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_item_kitkat, parent, false);
                return new ServiceViewHolder(layout);
        }
    }

    static public class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) { super(itemView); }
    }

    /**
     * Holder for service cards; it includes the optional section title, the active label, the
     * description and the options line.
     */
    static public class ServiceViewHolder extends ViewHolder {
        private TextView mTitle;
        private TextView mName;
        private TextView mServiceActive;
        private TextView mDescription;
        private TextView mOptions;
        private RelativeLayout mCard;
        private LinearLayout mLayout;

        ServiceViewHolder(View itemView) {
            super(itemView);

            mTitle = (TextView) itemView.findViewById(R.id.services_title);
            mName = (TextView) itemView.findViewById(R.id.name);
            mServiceActive = (TextView) itemView.findViewById(R.id.tvServiceActive);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mOptions = (TextView) itemView.findViewById(R.id.options);
            mCard = (RelativeLayout) itemView.findViewById(R.id.service_box);
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }
    }

    /**
     * Holder for package cards, with section title, name and available-days text.
     */
    static public class PackageViewHolder extends ViewHolder {
        private TextView mTitle;
        private TextView mName;
        private TextView mPeriod;
        private RelativeLayout mCard;
        private LinearLayout mLayout;

        PackageViewHolder(View itemView) {
            super(itemView);

            mTitle = (TextView) itemView.findViewById(R.id.packages_title);
            mName = (TextView) itemView.findViewById(R.id.name);
            mPeriod = (TextView) itemView.findViewById(R.id.period);
            mCard = (RelativeLayout) itemView.findViewById(R.id.package_box);
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }
    }
}
