/*
 * Builds the rows of the account list: a balance header at position 0 followed by one row per
 * entry in mDataset, so dataset index i is drawn at adapter position i plus 1. setServices
 * flattens packages and plain services into maps holding type, userService, offset and, for
 * package rows, the package; getItemViewType reads the type so onCreateViewHolder inflates the
 * matching layout and onBindViewHolder fills it. Tapping a row's activate control calls
 * activateService on the owning AccountActivity, and updateService swaps in a changed service
 * afterwards, while setAccount refreshes the header balance.
 */
package com.obberix.app.modules.users_payments.adapters;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.modules.packages.models.UserPackage;
import com.obberix.app.modules.services.models.UserService;
import com.obberix.app.modules.users_payments.AccountActivity;
import com.obberix.app.modules.users_payments.R;
import com.obberix.application.Base;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Settings;
import com.obberix.application.util.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {

    /**
     * Owning screen, used for string resources in the header and as the target of activate clicks.
     */
    private AccountActivity mActivity;

    /**
     * Row kinds stored under the type key of each dataset map and returned by getItemViewType.
     */
    private final int TYPE_ACCOUNT = 0;
    private final int TYPE_SERVICE = 1;
    private final int TYPE_PACKAGE = 2;
    /**
     * One map per row after the header; keys are type, userService, offset and, for package rows,
     * package.
     */
    private ArrayList<HashMap<String, Object>> mDataset = new ArrayList<>();
    private Double account;

    public AccountAdapter(AccountActivity mActivity, Double account) {
        this.mActivity = mActivity;
        // A null start value becomes 0, so the header shows 0 rather than the placeholder until
        // setAccount is given null.
        this.account = account == null ? 0 : account;
    }

    /**
     * Holds the balance text, the tappable add-money block and the row layout of the header.
     */
    public static class AccountViewHolder extends ViewHolder {
        private TextView mAccount;
        private RelativeLayout mAddMoney;

        private LinearLayout mLayout;

        AccountViewHolder(View v) {
            super(v);

            this.mAccount = (TextView) v.findViewById(R.id.account);
            this.mAddMoney = (RelativeLayout) v.findViewById(R.id.account_block);

            this.mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    public static class ServiceViewHolder extends ViewHolder {
        TextView mTitle;
        TextView mName;
        TextView mDescription;
        TextView mActivate;
        ImageView mActivated;

        LinearLayout mLayout;

        ServiceViewHolder(View v) {
            super(v);

            this.mTitle = (TextView) v.findViewById(R.id.services_title);
            this.mName = (TextView) v.findViewById(R.id.name);
            this.mDescription = (TextView) v.findViewById(R.id.description);
            this.mActivate = (TextView) v.findViewById(R.id.activate);

            // The activated view is an ImageButton from API level 21 on and a plain ImageView in
            // the kitkat layout; both fit the ImageView field because ImageButton extends
            // ImageView.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                this.mActivated = (ImageButton) v.findViewById(R.id.activated);
            } else {
                this.mActivated = (ImageView) v.findViewById(R.id.activated);
            }

            this.mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    public static class PackageViewHolder extends ViewHolder {
        TextView mPackageName;
        TextView mName;
        TextView mDescription;
        TextView mActivate;
        ImageView mActivated;

        LinearLayout mLayout;

        PackageViewHolder(View v) {
            super(v);

            this.mPackageName = (TextView) v.findViewById(R.id.package_name);
            this.mName = (TextView) v.findViewById(R.id.name);
            this.mDescription = (TextView) v.findViewById(R.id.description);
            this.mActivate = (TextView) v.findViewById(R.id.activate);

            if (android.os.Build.VERSION.SDK_INT >= 21) {
                this.mActivated = (ImageButton) v.findViewById(R.id.activated);
            } else {
                this.mActivated = (ImageView) v.findViewById(R.id.activated);
            }

            this.mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    /**
     * Common base so onCreateViewHolder can return any of the three holders.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Empties the rows without notifying the RecyclerView, so a refresh has to follow, for example
     * through setServices or setAccount.
     */
    public void clearData() {
        this.mDataset.clear();
    }

    @Override
    public AccountAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        View v;
        RecyclerView.ViewHolder vh;

        int sdk = android.os.Build.VERSION.SDK_INT;

        // Any unknown view type falls through to the account header layout.
        switch(viewType) {
            case TYPE_PACKAGE:
                if (sdk >= 21) {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.user_package_item, parent, false);
                } else {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.user_package_item_kitkat, parent, false);
                }

                vh = new PackageViewHolder(v);

                return (PackageViewHolder)vh;
            case TYPE_SERVICE:
                if (sdk >= 21) {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.user_service_item, parent, false);
                } else {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.user_service_item_kitkat, parent, false);
                }

                vh = new ServiceViewHolder(v);

                return (ServiceViewHolder)vh;
            case TYPE_ACCOUNT:
            default:
                if (sdk >= 21) {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.account_item, parent, false);
                } else {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.account_item_kitkat, parent, false);
                }

                // Header captions are set once at inflate time, from LanguagePages with string
                // resources as the second argument.
                LanguagePages lang = LanguagePages.getInstance();

                TextView mAccountTitle = (TextView) v.findViewById(R.id.account_title);
                mAccountTitle.setText(lang.get("services_your_account", mActivity.getString(R.string.text_account)));
                TextView mAddMoney = (TextView) v.findViewById(R.id.services_add_money);
                mAddMoney.setText(lang.get("services_add_money", mActivity.getString(R.string.text_add_money)));
                vh = new AccountViewHolder(v);

                return (AccountViewHolder) vh;
        }
    }

    /**
     * Position minus 1 maps the adapter position onto mDataset because of the header; position 0
     * is handled by isAccount, which getItemViewType and onBindViewHolder check first.
     */
    public boolean isPackage(int position) {
        return Utils.toInt(this.mDataset.get(position - 1).get("type")) == TYPE_PACKAGE;
    }

    public boolean isService(int position) {
        return Utils.toInt(this.mDataset.get(position - 1).get("type")) == TYPE_SERVICE;
    }

    public boolean isAccount(int position) {
        return position == 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(isAccount(position)) {
            AccountViewHolder accountHolder = (AccountViewHolder) holder;

            Map<String, String> currency = null;
            Map<String, Object> settings = Settings.getInstance().getProperties();
            if(settings.containsKey("currency") && settings.get("currency") instanceof LinkedTreeMap) {
                try {
                    currency = (Map<String, String>) settings.get("currency");
                } catch (Exception e) {}
            }

            String currencyAbbr = null;
            if(currency != null && currency.containsKey("abbr")) {
                currencyAbbr = Utils.toString(currency.get("abbr"));
            }

            // A missing or empty abbreviation falls back to USD, unlike ServicesActivity, which
            // then shows no prefix; a balance text of 12.0 thus reads USD12.
            if(currencyAbbr == null || currencyAbbr.isEmpty()) {
                currencyAbbr = "USD";
            }

            // account is null only after setAccount(null), since the constructor replaces null
            // with 0.
            accountHolder.mAccount.setText(this.account != null
                    ? currencyAbbr + Utils.toString(this.account).replaceAll("\\.0*$", "")
                    : "..."
            );

            accountHolder.mAddMoney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Base.getInstance().startModuleActivity("payments","PaymentSystemsActivity");
                }
            });

            // Reapplied on every bind so the row spans the full width of the list.
            accountHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if(isService(position)) {
            ServiceViewHolder serviceHolder = (ServiceViewHolder) holder;

            final UserService userService = (UserService)this.mDataset.get(position - 1).get("userService");
            // Offset 0 marks the first plain service, which alone shows the services header.
            if((int)this.mDataset.get(position - 1).get("offset") == 0) {
                LanguagePages lang = LanguagePages.getInstance();
                serviceHolder.mTitle.setText(lang.get("services", serviceHolder.mTitle.getContext().getString(R.string.header_services)));
                serviceHolder.mTitle.setVisibility(View.VISIBLE);
            } else {
                serviceHolder.mTitle.setVisibility(View.GONE);
            }

            if(userService != null) {
                serviceHolder.mName.setText(userService.getName());
                serviceHolder.mDescription.setText(userService.getDescription());
            }
            // An active service shows the activate control and hides the activated icon; an
            // inactive or missing service shows the icon instead.
            if(userService != null && userService.isActive()) {
                serviceHolder.mActivate.setVisibility(View.VISIBLE);
                serviceHolder.mActivated.setVisibility(View.GONE);
            } else {
                serviceHolder.mActivate.setVisibility(View.GONE);
                serviceHolder.mActivated.setVisibility(View.VISIBLE);
            }

            // The listener captures this row's service, which may be null when the map held none.
            serviceHolder.mActivate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mActivity.activateService(userService);
                }
            });

            serviceHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if(isPackage(position)) {
            PackageViewHolder packageHolder = (PackageViewHolder)holder;

            // Offsets in the package section restart for each package, so each package's first
            // row shows its package name.
            if((int)this.mDataset.get(position - 1).get("offset") == 0) {
                UserPackage userPackage = (UserPackage)this.mDataset.get(position - 1).get("package");
                if(userPackage != null) {
                    packageHolder.mPackageName.setText(userPackage.getName());
                }
                packageHolder.mPackageName.setVisibility(View.VISIBLE);
            } else {
                packageHolder.mPackageName.setVisibility(View.GONE);
            }

            final UserService userService = (UserService)this.mDataset.get(position - 1).get("userService");
            if(userService != null) {
                packageHolder.mName.setText(userService.getName());
                packageHolder.mDescription.setText(userService.getDescription());
            }
            if(userService != null && userService.isActive()) {
                packageHolder.mActivate.setVisibility(View.VISIBLE);
                packageHolder.mActivated.setVisibility(View.GONE);
            } else {
                packageHolder.mActivate.setVisibility(View.GONE);
                packageHolder.mActivated.setVisibility(View.VISIBLE);
            }

            packageHolder.mActivate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mActivity.activateService(userService);
                }
            });

            packageHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        // One more than the dataset for the header, so an empty dataset still shows the balance.
        return this.mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Account is checked first so the minus-1 lookups in isService and isPackage never run for
        // position 0.
        if(isAccount(position)) {
            return TYPE_ACCOUNT;
        } else if(isService(position)) {
            return TYPE_SERVICE;
        } else if(isPackage(position)) {
            return TYPE_PACKAGE;
        }
        // Reached only when a row's type is neither service nor package, which setServices never
        // stores.
        return TYPE_ACCOUNT;
    }

    /**
     * Null here shows the placeholder text; every row is rebound, not only the header.
     */
    public void setAccount(Double account) {
        this.account = account;
        this.notifyDataSetChanged();
    }

    /**
     * This replaces all rows. Services from every package come first, then the plain services,
     * with offset restarting at 0 for each package and for the services section. Null arrays throw.
     */
    public void setServices(UserService services[], UserPackage packages[]) {
        this.mDataset.clear();

        // For two packages with 2 and 1 services plus 3 plain services, rows get offsets 0, 1 and
        // 0 for the packages, then 0, 1, 2 for the services, at adapter positions 1 to 6.
        int offset = 0;
        for(UserPackage pkg: packages) {
            offset = 0;
            UserService pkgServices[] = pkg.getUserServices();
            for(UserService service: pkgServices) {
                HashMap<String, Object> mData = new HashMap<>();
                mData.put("type", this.TYPE_PACKAGE);
                mData.put("userService", service);
                mData.put("package", pkg);
                mData.put("offset", offset);

                this.mDataset.add(mData);

                offset++;
            }
        }

        offset = 0;
        for(UserService service: services) {
            HashMap<String, Object> mData = new HashMap<>();
            mData.put("type", this.TYPE_SERVICE);
            mData.put("userService", service);
            mData.put("offset", offset);

            this.mDataset.add(mData);

            offset++;
        }

        // A single full refresh after rebuilding, since every position may have changed.
        this.notifyDataSetChanged();
    }

    public void updateService(UserService userService) {
        for(int i = 0; i < this.mDataset.size(); i++) {
            UserService service = (UserService) this.mDataset.get(i).get("userService");
            // Matches by id and stops at the first hit in dataset order, where package rows come
            // before plain services; a service found in no row leaves the list unchanged and
            // unnotified.
            if(service != null && service.getId() == userService.getId()) {
                this.mDataset.get(i).put("userService", userService);
                this.notifyDataSetChanged();
                break;
            }
        }
    }
}
