/*
 * Takes card details and an amount, turns the card into a Stripe token and submits a payment for
 * the model passed in. onCreate requires a logged-in user, copies the extras and locks the amount
 * field for subscriptions and services, and the buy button calls attemptRequest. attemptRequest
 * disables the button, tokenizes the card asynchronously, adds fields for the model and posts the
 * payment. Every outcome re-enables the button, and success queues the messages and navigates by
 * model.
 */
package com.obberix.app.modules.payments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obberix.app.modules.payments.api.PaymentsApiClient;
import com.obberix.app.modules.payments.handlers.PaymentsResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.Messages;
import com.obberix.application.util.Utils;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;

public class StripePaymentActivity extends BaseActivity {
    Button buyButton;
    EditText mAmount;
    CardInputWidget mCardInputWidget;

    private String serviceId = "";
    private String serviceGid = "";
    private String groupGid = "";
    private String periodId = "";
    private String amount = "";
    private String model = "account";
    /**
     * "Add funds" is used only without extras; with extras a missing name becomes an empty string.
     */
    private String name = "Add funds";

    private void attemptRequest() {
        // Hide Keyboard
        hideInput();

        // The button stays disabled while the token and payment requests run, so a second tap
        // cannot start another request; every failure path and the success path enable it again.
        buyButton.setEnabled(false);

        Card mCard = mCardInputWidget.getCard();
        // getCard returns null when the widget does not hold a valid card, so no token is
        // requested.
        if (mCard == null) {
            Messages.getInstance().add("Invalid Card Data");
            buyButton.setEnabled(true);
            return;
        }

        Stripe stripe = new Stripe(this, getString(R.string.stripe_publishable_key));
        stripe.createToken(
            mCard,
            new TokenCallback() {
                public void onSuccess(Token token) {
                    final HashMap<String, String> data = new HashMap<>();
                    // Only the token id is sent. Subscriptions add recurring group fields,
                    // services add immediate-activation fields, and other models send the token
                    // alone. The amount is read from the field only now and parsed with
                    // Utils.toFloat, and is charged in USD.
                    data.put("token", token.getId());
                    if (model.equals("subscription")) {
                        data.put("name", name);
                        data.put("group_gid", groupGid);
                        data.put("period_id", periodId);
                        data.put("is_recurring", "1");
                    } else if (model.equals("service")) {
                        data.put("name", name);
                        data.put("id_service", serviceId);
                        data.put("gid", serviceGid);
                        data.put("activate_immediately", "1");
                    }

                    // Attempt the payment with the card token
                    PaymentsApiClient.getInstance().pay("stripe", model,  Utils.toFloat(mAmount.getText().toString()), "USD", data, new PaymentsResponseHandler() {
                        // Failure shows the returned messages and lets the user try again.
                        public void onFailure(String[] messages) {
                            showMessages(messages);
                            buyButton.setEnabled(true);
                        }

                        public void onSuccess(String[] messages) {
                            Messages.getInstance().set(messages);

                            buyButton.setEnabled(true);

                            Bundle bundle = new Bundle();
                            // Subscriptions and services both open the services screen, differing
                            // only in select_group. Other models reload app data through init and
                            // open the account screen whether or not that reload succeeds.
                            if (model.equals("subscription")) {
                                bundle = new Bundle();
                                bundle.putBoolean("select_group", true);

                                Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", bundle);
                            } else if (model.equals("service")) {
                                bundle = new Bundle();
                                bundle.putBoolean("select_group", false);

                                Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", bundle);
                            } else {
                                Base.getInstance().init(new MobileResponseHandler() {
                                    public void onSuccess() {
                                        Base.getInstance().startModuleActivity("users_payments", "AccountActivity");
                                    }
                                    public void onFailure(String[] users_messages) {
                                        Base.getInstance().startModuleActivity("users_payments", "AccountActivity");
                                    }
                                });
                            }
                        }
                    });
                }

                public void onError(Exception error) {
                    // A tokenizing error shows its message, and no payment request is sent.
                    showMessage(error.getLocalizedMessage());
                    buyButton.setEnabled(true);
                }
            }
        );
    }

    private void onBuyClick(View v) {
        attemptRequest();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.stripe;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check User Login
        if (!checkUserLogin(true)) {
            return;
        }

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

        mCardInputWidget = (CardInputWidget) findViewById(R.id.card_input_widget);

        mAmount = (EditText) findViewById(R.id.amount);
        mAmount.setText(amount);
        // For subscriptions and services the amount comes from the extras and cannot be edited;
        // other models let the user type it.
        if (model.equals("subscription") || model.equals("service")) {
            mAmount.setEnabled(false);
        }
        buyButton = (Button) findViewById(R.id.buy_button);
        // onBuyClick only forwards to attemptRequest.
        buyButton.setOnClickListener(this::onBuyClick);
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
