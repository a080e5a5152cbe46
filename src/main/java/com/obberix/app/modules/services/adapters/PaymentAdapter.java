/*
 * Builds the row list for paying for one service: a balance card, the service name, one row per
 * admin-data template parameter, a cost row and a submit row. The position helpers place these
 * sections using the size of mDataset, so getItemCount, getItemViewType and onBindViewHolder must
 * agree on the same layout. setService stores the service and fills the dataset, and until it has
 * run every bind returns without setting anything. The submit row opens the payments module for a
 * priced service and otherwise asks PaymentActivity to pay, passing the activate-immediately flag
 * that the switch keeps up to date.
 */
package com.obberix.app.modules.services.adapters;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.services.PaymentActivity;
import com.obberix.app.modules.services.R;
import com.obberix.app.modules.services.models.Service;
import com.obberix.app.modules.services.models.Template;
import com.obberix.app.modules.services.models.TemplateParameter;
import com.obberix.application.Base;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Settings;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; TYPE_COST
     * is built with the same layout and holder class as TYPE_SERVICE.
     */
    private final int TYPE_ACCOUNT = 0;
    private final int TYPE_NAME = 1;
    private final int TYPE_SERVICE = 2;
    private final int TYPE_COST = 3;
    private final int TYPE_SUBMIT = 4;

    /**
     * Common holder type so the adapter can be declared on one class; onBindViewHolder casts it to
     * the subclass that matches the row's position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }

    public static class AccountViewHolder extends ViewHolder {
        private TextView mAccount;
        private RelativeLayout mCardView;
        private LinearLayout mLayout;
        AccountViewHolder(View view) {
            super(view);
            mAccount = (TextView) view.findViewById(R.id.account);
            mCardView = (RelativeLayout) view.findViewById(R.id.account_block);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    public static class NameViewHolder extends ViewHolder {
        TextView mName;
        LinearLayout mLayout;
        NameViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.name);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    public static class ServiceViewHolder extends ViewHolder {
        TextView mName;
        TextView mValue;
        LinearLayout mLayout;
        ServiceViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.name);
            mValue = (TextView) view.findViewById(R.id.value);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    public static class CostViewHolder extends ViewHolder {
        TextView mName;
        TextView mValue;
        LinearLayout mLayout;
        CostViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.name);
            mValue = (TextView) view.findViewById(R.id.value);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    /**
     * Holds the activate-immediately switch and the submit button that either pays or opens the
     * payment-system screen.
     */
    public static class SubmitViewHolder extends ViewHolder {
        TextView tvActivateImmediately;
        Switch mActivateImmediately;
        Button mSubmit;
        LinearLayout mLayout;
        SubmitViewHolder(View view) {
            super(view);
            tvActivateImmediately = (TextView) view.findViewById(R.id.text_activate_immediately);
            mActivateImmediately = (Switch) view.findViewById(R.id.activate_immediately);
            // Starts checked so the switch matches the adapter's initial mActivateImmediately of
            // true.
            mActivateImmediately.setChecked(true);
            mSubmit = (Button) view.findViewById(R.id.write_off);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    private Service mService = null;
    private PaymentActivity mActivity;
    /**
     * Written by the switch listener on the submit row and read when a service with no positive
     * price is paid through the activity.
     */
    private boolean mActivateImmediately = true;
    /**
     * Admin-data parameters of the current service; its size fixes where the cost and submit rows
     * sit, so it must only change together with a notify call.
     */
    private ArrayList<TemplateParameter> mDataset = new ArrayList<>();
    /**
     * Current balance; null is shown as "..." on the balance card.
     */
    private Double account;

    public PaymentAdapter(PaymentActivity activity, Double account) {
        mActivity = activity;
        this.account = account;
    }

    public void clearData() {
        mDataset.clear();
    }

    @Override
    public int getItemCount() {
        // Four fixed rows (balance, name, cost, submit) plus one per parameter; with 3 parameters
        // this gives 7 items, and with no service set it still reports 4.
        return (mDataset.size()+4);
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in section order; a position outside every section falls through to
        // TYPE_ACCOUNT.
        if (isAccount(position))
            return TYPE_ACCOUNT;
        if (isName(position))
            return TYPE_NAME;
        if (isService(position))
            return TYPE_SERVICE;
        if (isCost(position))
            return TYPE_COST;
        if (isSubmit(position))
            return TYPE_SUBMIT;
        return TYPE_ACCOUNT;
    }

    public boolean isAccount(int position) {
        return (position == 0);
    }

    public boolean isName(int position) {
        return (position == 1);
    }

    public boolean isService(int position) {
        // Parameter rows run from 2 to size+1; with 3 parameters that is positions 2, 3 and 4.
        return (position > 1 && position < (mDataset.size()+2));
    }

    public boolean isCost(int position) {
        // With 3 parameters the cost row is position 5 and the submit row (size+3) is position 6,
        // the last index.
        return position == (mDataset.size()+2);
    }

    public boolean isSubmit(int position) {
        return position == (mDataset.size()+3);
    }

    /**
     * Replaces the balance and rebinds every row, so the balance card picks up the new value.
     */
    public void setAccount(Double account) {
        this.account = account;
        notifyDataSetChanged();
    }

    /**
     * Requires a service with a non-null template. The template's admin data is appended to
     * mDataset rather than replacing it; clearData empties the list.
     */
    public void setService(Service service) {
        mService = service;
        Template template = service.getTemplate();
        Collections.addAll(mDataset, template.getAdminData());
        notifyDataSetChanged();
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Rows bound before setService keep whatever their inflated layout shows.
        if (mService == null)
            return;

        if (isAccount(position)) {
            final AccountViewHolder accountViewHolder = (AccountViewHolder) holder;
            Map<String, Object> properties = Settings.getInstance().getProperties();
            Map<String, Object> currency = null;
            // Only a LinkedTreeMap value is cast to a map. Any other value, or a failed cast, leaves
            // currency null, and the balance then shows without a prefix.
            if (properties.containsKey("currency") && properties.get("currency") instanceof LinkedTreeMap) {
                try {
                    currency = (Map<String, Object>) properties.get("currency");
                } catch (Exception ignored) {}
            }
            if (account != null) {
                // Strips a trailing dot followed only by zeros, so "150.0" becomes "150" while
                // "150.50" is left as is; the currency abbr is then prepended with no space.
                String account_value = Utils.toString(account).replaceAll("\\.0*$", "");
                if (currency != null && currency.containsKey("abbr"))
                    account_value = Utils.toString(currency.get("abbr")) + account_value;
                accountViewHolder.mAccount.setText(account_value);
            }else
                accountViewHolder.mAccount.setText("...");
            // Tapping the balance card opens the payment-system screen with the same arguments the
            // submit button sends for a priced service, using the service price as the amount.
            accountViewHolder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle arguments = new Bundle();
                    arguments.putString("model", "service");
                    arguments.putString("name", mService.getName());
                    arguments.putString("service_id", Utils.toString(mService.getId()));
                    arguments.putString("service_gid", mService.getGid());
                    arguments.putString("amount", Utils.toString(mService.getPrice()));
                    Base.getInstance().startModuleActivity("payments", "PaymentSystemsActivity", arguments);
                }
            });
            // Each bind resets the row to full width and content height.
            accountViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }

        if (isName(position)) {
            NameViewHolder nameViewHolder = (NameViewHolder) holder;
            nameViewHolder.mName.setText(mService.getName());
            nameViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }

        if (isService(position)) {
            // Turns the list position into a dataset index: position 2 maps to index 0.
            int pos = position-2;
            ServiceViewHolder serviceViewHolder = (ServiceViewHolder) holder;
            TemplateParameter service = mDataset.get(pos);
            serviceViewHolder.mName.setText(service.getName());
            Object value = service.getValue();
            // A parameter with a null value is shown as "-".
            serviceViewHolder.mValue.setText(value != null ? Utils.toString(value) : "-");
            serviceViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }

        if (isCost(position)) {
            // onCreateViewHolder builds the cost row as a ServiceViewHolder, so the cast must be
            // to that class and not to CostViewHolder.
            ServiceViewHolder costViewHolder = (ServiceViewHolder) holder;
            Map<String, Object> properties = Settings.getInstance().getProperties();
            Map<String, Object> currency = null;
            if (properties.containsKey("currency") && properties.get("currency") instanceof LinkedTreeMap) {
                try {
                    currency = (Map<String, Object>) properties.get("currency");
                } catch (Exception ignored) {}
            }
            // Stays empty when settings have no LinkedTreeMap currency or it has no abbr, so the
            // price then shows with no prefix.
            String currency_abbr = "";
            if (currency != null && currency.containsKey("abbr"))
                currency_abbr = Utils.toString(currency.get("abbr"));
            // Label comes from LanguagePages, with the bundled string resource as the fallback
            // text.
            costViewHolder.mName.setText(LanguagePages.getInstance().get("field_cost", costViewHolder.mName.getContext().getString(R.string.field_cost)));
            // Unlike the balance card, the price is joined to the abbr as is, without removing
            // trailing zeros.
            costViewHolder.mValue.setText(Utils.toString(currency_abbr+mService.getPrice()));
            costViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }

        if (isSubmit(position)) {
            final SubmitViewHolder submitViewHolder = (SubmitViewHolder) holder;
            submitViewHolder.tvActivateImmediately.setText(LanguagePages.getInstance().get("activate_immediately", submitViewHolder.mActivateImmediately.getContext().getString(R.string.text_activate_immediately)));
            submitViewHolder.mSubmit.setText(LanguagePages.getInstance().get("btn_write_off", submitViewHolder.mSubmit.getContext().getString(R.string.text_write_off)));
            // The listener is set again on every bind and writes into the adapter field, so the
            // choice outlives any single holder.
            submitViewHolder.mActivateImmediately.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    mActivateImmediately = isChecked;
                }
            });
            if (mService != null) {
                submitViewHolder.mSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A price above zero goes to the payments module for external payment;
                        // zero or a negative price is paid through the activity with the current
                        // switch state.
                        if (mService.getPrice() > 0) {
                            Bundle arguments = new Bundle();
                            arguments.putString("model", "service");
                            arguments.putString("name", mService.getName());
                            arguments.putString("service_id", Utils.toString(mService.getId()));
                            arguments.putString("service_gid", mService.getGid());
                            arguments.putString("amount", Utils.toString(mService.getPrice()));
                            Base.getInstance().startModuleActivity("payments", "PaymentSystemsActivity", arguments);
                        } else
                            mActivity.paymentService(mService.getGid(), mActivateImmediately);
                    }
                });
            }
            submitViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;

        switch (viewType) {
            case TYPE_ACCOUNT:
                View account;
                // API 21 and later use the standard account layout; older versions inflate the
                // kitkat variant.
                if (Build.VERSION.SDK_INT >= 21)
                    account = LayoutInflater.from(parent.getContext()).inflate(R.layout.services_account_item, parent, false);
                else
                    account = LayoutInflater.from(parent.getContext()).inflate(R.layout.services_account_item_kitkat, parent, false);
                holder = new AccountViewHolder(account);
                break;
            case TYPE_NAME:
                View name = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_name, parent, false);
                holder = new NameViewHolder(name);
                break;
            case TYPE_SERVICE:
                View service = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_form, parent, false);
                holder = new ServiceViewHolder(service);
                break;
            // The cost row reuses the parameter row layout and holder, which is why binding casts
            // it to ServiceViewHolder.
            case TYPE_COST:
                View cost = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_form, parent, false);
                holder = new ServiceViewHolder(cost);
                break;
            case TYPE_SUBMIT:
                View submit = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_submit, parent, false);
                holder = new SubmitViewHolder(submit);
                break;
            // An unknown view type gets a submit row.
            default:
                View fallbackSubmit = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_submit, parent, false);
                holder = new SubmitViewHolder(fallbackSubmit);
                break;
        }

        return holder;
    }
}
