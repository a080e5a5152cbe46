/*
 * Lets the user pick a payment system for the purchase described by the launching extras. onCreate
 * copies the model, name, ids, period and amount from the extras. The card button forwards all of
 * them to StripePaymentActivity, and the Play button forwards all but amount to
 * GooglePaymentActivity.
 */
package com.obberix.app.modules.payments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obberix.application.Base;
import com.obberix.application.BaseActivity;

public class PaymentSystemsActivity extends BaseActivity {

    /**
     * These defaults remain only without extras; with extras, a missing key becomes an empty
     * string, so "account" is replaced by "".
     */
    private String periodId = "";
    private String model = "account";
    private String serviceId = "";
    private String serviceGid = "";
    private String groupGid = "";
    private String amount = "";
    private String name = "";


    @Override
    public int getActivityLayout() {
        return R.layout.content_payment_systems;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            model = bundle.getString("model");
            if (model == null) {
                model = "";
            }

            name = bundle.getString("name");
            if (name == null) {
                name = "";
            }

            serviceId = bundle.getString("service_id");
            if (serviceId == null) {
                serviceId = "";
            }

            serviceGid = bundle.getString("service_gid");
            if (serviceGid == null) {
                serviceGid = "";
            }

            groupGid = bundle.getString("group_gid");
            if (groupGid == null) {
                groupGid = "";
            }

            periodId = bundle.getString("period_id");
            if (periodId == null) {
                periodId = "";
            }

            amount = bundle.getString("amount");
            if (amount == null) {
                amount = "";
            }
        }

        // Both click listeners read the fields when they are tapped, after onCreate has filled
        // them.
        final Button stripeBtn = (Button) findViewById(R.id.stripe);
        final Button googlePaymentsBtn = (Button) findViewById(R.id.google_payments);

        stripeBtn.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A new bundle is built on each tap, so the next screen gets the values as
                        // they are at that moment.
                        Bundle bundle = new Bundle();
                        bundle.putString("model", model);
                        bundle.putString("name", name);
                        bundle.putString("group_gid", groupGid);
                        bundle.putString("period_id", periodId);
                        bundle.putString("service_id", serviceId);
                        bundle.putString("service_gid", serviceGid);
                        bundle.putString("amount", amount);

                        Base.getInstance().startModuleActivity("payments", "StripePaymentActivity", bundle);
                    }
                });

        googlePaymentsBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // amount is left out because GooglePaymentActivity reads no amount; its
                        // prices come from the store inventory.
                        Bundle bundle = new Bundle();
                        bundle.putString("model", model);
                        bundle.putString("name", name);
                        bundle.putString("group_gid", groupGid);
                        bundle.putString("period_id", periodId);
                        bundle.putString("service_id", serviceId);
                        bundle.putString("service_gid", serviceGid);

                        Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity", bundle);
                    }
                });
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
