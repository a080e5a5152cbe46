/*
 * Shows one access group for purchase. It reads the group gid from the intent, loads the group's
 * name, description, paid periods and included permissions from the API, and lets the user pick a
 * period in a spinner. The spinner selection fills currentPeriodId and currentPrice, which both
 * buttons and the confirmation dialog read. Paying from the account balance posts a payment
 * request after confirmation, while the purchase button hands the chosen period and price to the
 * payment systems screen. Back navigation and a completed payment request both return to
 * ServicesActivity with select_group set.
 */
package com.obberix.app.modules.users_payments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;
import com.obberix.application.models.Settings;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class GroupActivity extends BaseActivity {
    private Spinner periodSpinner;
    private TextView tvName, tvDescription;
    private ListView lvList;
    private Button buyBtn, purchaseBtn;
    private AlertDialog.Builder ad;
    private String mGroupGid;
    /**
     * The group gid is appended directly after the trailing slash, so gid "vip" gives
     * "access_permissions/groupPage/vip".
     */
    private String getGroupMethod = "access_permissions/groupPage/";
    private String buyGroupMethod = "access_permissions/payment";
    private ArrayList<Map<String, Object>> periodArray = new ArrayList();
    /**
     * These three lists run in parallel: a spinner position indexes the label, the price and the
     * period id of the same period.
     */
    private ArrayList<String> periodStrArray = new ArrayList<>();
    private ArrayList<String> periodPriceArray = new ArrayList<>();
    private ArrayList<String> periodIdArray = new ArrayList<>();
    /**
     * An empty period id means no period has been chosen, and the confirm button then does
     * nothing.
     */
    private String currentPeriodId = "";
    private String currentPrice = "";

    @Override
    public int getActivityLayout() { return R.layout.content_group; }

    /**
     * Back does not go through super; it always opens ServicesActivity with select_group true.
     */
    public void onBackPressed() {
        Bundle args = new Bundle();
        args.putBoolean("select_group", true);
        Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", args);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getIntent().getExtras();
        if (args != null) {
            mGroupGid = args.getString("group_gid");
        }
        // Only a null from the bundle leads to the second lookup; a gid that is still null or
        // empty there shows an error and returns before any view or button is wired.
        if (mGroupGid == null) {
            mGroupGid = getIntent().getStringExtra("group_gid");
            if (mGroupGid == null || mGroupGid.isEmpty()) {
                this.showMessage("Error! Group not defined!");
                return;
            }
        };

        tvName = (TextView) this.findViewById(R.id.tvName);
        tvDescription = (TextView) this.findViewById(R.id.tvDescription);
        periodSpinner = (Spinner) this.findViewById(R.id.periodSpinner);
        buyBtn = (Button) this.findViewById(R.id.buyBtn);
        purchaseBtn = (Button) this.findViewById(R.id.purchase);

        lvList = (ListView) this.findViewById(R.id.lvList);

        ad = new AlertDialog.Builder(GroupActivity.this);
        // The confirmation dialog is built once here and reused on each buy tap; its texts come
        // from the language pages with built-in defaults.
        ad.setMessage(LanguagePages.getInstance().get("text_payment_approve", "Do you really want to buy this group?"));
        String btnOk = LanguagePages.getInstance().get("btn_ok", "Ok");
        String btnCancel = LanguagePages.getInstance().get("action_cancel", getString(R.string.btn_cancel));
        ad.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (currentPeriodId.equals("")) {
                    return;
                }
                // Pays from the user's account balance for the selected period, identified by
                // group gid and period id.
                RequestParams params = new RequestParams();
                params.put("send", "1");
                params.put("group_gid", mGroupGid);
                params.put("period_id", currentPeriodId);
                params.put("pay_system_gid", "account");
                params.put("type", "android");
                ApiClient.getInstance().post(buyGroupMethod, params, new ApiResponseHandler() {
                    public void onSuccess(Map<String, Object> data,
                                          ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                        // Errors and info messages are queued in Messages rather than shown here,
                        // because this screen is left right after; the purchase event is tracked
                        // and ServicesActivity opened even when errors were returned.
                        for (ApiMessage message : errors) {
                            Messages.getInstance().add(message.getText());
                        }
                        for (ApiMessage message : messages) {
                            Messages.getInstance().add(message.getText());
                        }
                        Base.getInstance().trackEvent("Event", "Membership bought: " + mGroupGid);
                        Bundle args = new Bundle();
                        args.putBoolean("select_group", true);
                        Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", args);
                    }
                    public void onFailure(Map<String, Object> data) {
                        Messages.getInstance().add("Error");
                    }
                });
            }
        });
        ad.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.setCancelable(true);
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        buyBtn.setVisibility(View.GONE);

        buyBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The balance is compared with the selected price parsed as a double: with balance
                // 5 and price "9.99" the user is sent to the payment activity with the group gid,
                // while balance 10 opens the confirmation dialog instead.
                if ( AuthUser.getInstance().getAccount() < Utils.toDouble(currentPrice)){
                    Bundle args = new Bundle();
                    args.putString("group_gid", mGroupGid);
                    Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity", args);
                    return ;
                }
                ad.show();
            }
        });

        purchaseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the selected period id and price as strings, so both are empty if no
                // period has been selected yet; the name is whatever tvName shows at tap time.
                Bundle args = new Bundle();
                args.putString("model", "subscription");
                args.putString("name",  tvName.getText().toString());
                args.putString("group_gid", mGroupGid);
                args.putString("period_id", currentPeriodId);
                args.putString("amount", currentPrice);
                Base.getInstance().startModuleActivity("payments", "PaymentSystemsActivity", args);
            }
        });

        // Loading starts after every listener is set, so the response fills views that are already
        // wired.
        populateData();

    }

    protected LanguagePages setLanguages() {
        LanguagePages languages = super.setLanguages();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Uses the title_buy_group language key with the current title as the default value,
            // only when a support action bar exists.
            ab.setTitle(languages.get("title_buy_group", getTitle().toString()));
        }
        return languages;
    }

    public boolean isBackNavigation() { return true; }

    private void populateData() {
        RequestParams params = new RequestParams();
        params.put("type", "android");
        // Posts to the group page method with the gid appended and fills the screen from the map
        // under the response's data key.
        ApiClient.getInstance().post(this.getGroupMethod + this.mGroupGid, params, new ApiResponseHandler() {
            public void onFailure(Map<String, Object> data) {
                showMessage("Error");
            }
            public void onSuccess(Map<String, Object> data,
                                  ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> successMessages) {
                // Any error message is shown and then aborts without filling the screen.
                if (! errorMessages.isEmpty()) {
                    for (ApiMessage message : errorMessages) {
                        showMessage(message.getText());
                    }
                    return ;
                }
                Map<String, Object> gData;
                gData = (Map<String, Object>) data.get("data");
                // A missing or empty data map is reported and leaves every view untouched.
                if (gData == null || gData.isEmpty()) {
                    showMessage("Error data!");
                    return ;
                }
                // Name and description sit in separate try blocks, so a bad value in one still
                // lets the other and the periods load; failures are only reported.
                try {
                    String name = (String) gData.get("name");
                    tvName.setText(name);
                } catch (Exception e) {
                    Base.reportCrash(e);
                }
                try {
                    String description = (String) gData.get("description");
                    tvDescription.setText(description);
                } catch (Exception e) {
                    Base.reportCrash(e);
                }

                //spinner
                try {
                    // A failure partway through stops reading further periods and is reported; the
                    // spinner is still built from the entries collected so far.
                    periodArray = (ArrayList<Map<String, Object>>) gData.get("periods");
                    for (Map<String, Object> map : periodArray) {
                        // Html.fromHtml turns the period label's markup into plain text; the price
                        // goes through toString because it may arrive as a number rather than a
                        // string.
                        String period_str = Html.fromHtml((String) map.get("period_str")).toString();
                        periodStrArray.add(period_str);
                        String priceStr = map.get("price").toString();
                        periodPriceArray.add(priceStr);
                        String periodId = (String) map.get("id");
                        periodIdArray.add(periodId);
                    }
                } catch (Exception e) {
                    Base.reportCrash(e);
                }
                ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(GroupActivity.this, android.R.layout.simple_spinner_item,
                        periodStrArray);
                spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                periodSpinner.setAdapter(spinAdapter);
                // On selection, the id and price at that position become current and both buttons
                // get the same label: with price "10" and currency abbr "$" it reads "Write off
                // 10$" under the default text.
                periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v,
                                               int position, long id) {
                        try {
                            currentPeriodId = periodIdArray.get(position);
                            currentPrice = periodPriceArray.get(position);
                            Map<?, ?> currency = (Map<?, ?>) Settings.getInstance().getProperties().get("currency");
                            String label = LanguagePages.getInstance().get("btn_write_off", "Write off") + " " + currentPrice
                                    + Utils.toString(currency.get("abbr"));
                            buyBtn.setText(label);
                            label = LanguagePages.getInstance().get("btn_write_off", "Write off") + " " + currentPrice
                                    + Utils.toString(currency.get("abbr"));
                            purchaseBtn.setText(label);
                        }catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Selects the first period; the listener above is what copies its id and price
                // into the current fields.
                periodSpinner.setSelection(0);

                //lvlist
                try {
                    // The access map lists what the group grants; entries whose is_available is
                    // "0" or "0.0" are skipped, which covers a zero sent as a string and one
                    // parsed as a double.
                    Map<String, Object> access = (Map<String, Object>) gData.get("access");
                    ArrayList<ListElement> pList = new ArrayList<ListElement>();
                    for (Map.Entry<String, Object> entry : access.entrySet()) {
                        Map<String, Object> elementObj = (Map<String, Object>) entry.getValue();
                        String is_available = elementObj.get("is_available").toString();
                        if (is_available.equals("0.0") || is_available.equals("0")) {
                            continue;
                        }
                        String name = (String) elementObj.get("name");
                        String description = (String) elementObj.get("description");
                        ListElement element = new ListElement(name, description);
                        pList.add(element);
                    }
                    // The list shows the remaining entries in the access map's own iteration
                    // order.
                    ListAdapter adapter = new ListAdapter(GroupActivity.this, pList);
                    lvList.setAdapter(adapter);
                }catch (Exception e) {
                    Base.reportCrash(e);
                }


            }
        });
    }

    /**
     * Binds each ListElement's name and description into a permission_item row.
     */
    private class ListAdapter extends ArrayAdapter<ListElement> {
        public ListAdapter(Context context, ArrayList<ListElement> elmObjects) {
            super(context, R.layout.permission_item, elmObjects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListElement element = getItem(position);

            // Reuses the recycled row when one is given and inflates a new one only otherwise; a
            // null item leaves the row's text unchanged.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.permission_item, null);
            }

            if (element != null) {
                TextView tvItemName = (TextView) convertView.findViewById(R.id.item_name);
                tvItemName.setText(element.name);
                TextView tvDescription = (TextView) convertView.findViewById(R.id.item_description);
                tvDescription.setText(element.description);

            }

            return convertView;
        }
    }

    /**
     * Plain holder for one available permission's name and description.
     */
    private class ListElement {
        public String name, description ;
        public ListElement(String name, String description){
            this.name = name;
            this.description = description;
        }
    }
}
