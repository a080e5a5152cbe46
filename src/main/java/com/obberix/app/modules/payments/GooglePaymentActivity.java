/*
 * Shows the in-app products the server offers for the current payment model and sells them through
 * Play billing. onCreate reads the model and ids from the launching extras, creates the billing
 * helper and calls populateData. populateData fetches and filters the products, and only when some
 * remain does it build both billing listeners and start setup. A successful setup triggers an
 * inventory query that records prices, consumes any owned items and then fills the list. A tapped
 * row starts a purchase flow whose result returns through onActivityResult to the purchase
 * listener, which has the server verify the purchase, queues its messages, consumes the purchase
 * and navigates by model and ids.
 */
package com.obberix.app.modules.payments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.internal.LinkedTreeMap;
import com.inapp.billing.iab.util.BillingHelper;
import com.inapp.billing.iab.util.BillingResult;
import com.inapp.billing.iab.util.Inventory;
import com.inapp.billing.iab.util.Purchase;
import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Messages;
import com.obberix.application.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePaymentActivity extends BaseActivity {
    String TAG = "InAppBillingDebug";

    /**
     * Created in onCreate and used for setup, inventory, consumption and purchase launches; each
     * async callback returns early when it is null.
     */
    BillingHelper mHelper;
    /**
     * Request code passed to both purchase-flow launches from the list.
     */
    int RC_REQUEST = 10001;

    private ListView lvProductList;
    private TextView tvNoProducts;
    /**
     * SKUs kept by populateData in the order they were accepted; both the inventory query and the
     * price loop walk this list.
     */
    private ArrayList<String> skuList = new ArrayList<>();
    private String getProductsMethod = "mobile/productList";
    /**
     * Maps the counter i from populateData to a SKU; the click handler looks up the tapped row's
     * position here to get the product id it launches.
     */
    private Map<Integer, String> listPositions = new HashMap<>();
    /**
     * Display names handed to PurchaseListAdapter, which also takes its row count from this list.
     */
    private ArrayList<String> productList = new ArrayList<>();
    /**
     * One price per SKU whose details lookup did not throw, in skuList order; the adapter pairs it
     * with names by index.
     */
    private ArrayList<String> pricesList = new ArrayList<>();

    /**
     * These defaults remain only when the activity starts without extras; with extras, each
     * missing key becomes an empty string, so model becomes "" rather than "account".
     */
    private String serviceGid = "";
    private String groupGid = "";
    private String periodId = "";
    private String model = "account";

    // Listener that's called when we finish querying the items and subscriptions we own
    BillingHelper.QueryInventoryFinishedListener mGotInventoryListener;

    // Callback for when a purchase is finished
    BillingHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    /**
     * For consuming purchases
     *
     * @param purchases
     */
    private void consumePurchases(final List<Purchase> purchases) {
        // Consumes all given purchases in one async call, and only when that call finishes is the
        // list built, so owned items are cleared before products are shown.
        mHelper.consumeAsync(purchases, new BillingHelper.OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results) {
                for(Purchase p : purchases) {
                    Log.d(TAG, "Consume " + p.getSku() + " is success!");
                }
                // Set list view adapter
                setListAdapter();
            }
        });
    }

    /**
     * The list of products to purchase
     */
    private void getInventoryListener() {
        // Only assigns the field; startingSetup later passes mGotInventoryListener to
        // queryInventoryAsync, so this must run before setup starts.
        mGotInventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                Log.d(TAG, "Query inventory finished.");

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Is it a failure?
                if (result.isFailure()) {
                    Toast.makeText(GooglePaymentActivity.this, "Failed to query inventory: " + result, Toast.LENGTH_LONG).show();
                    return;
                }

                Log.d(TAG, "Query inventory was successful.");

                /* Check for items we own. */
                List<Purchase> purchases = new ArrayList<>();
                // Walks the server's SKU list rather than the inventory, so only products the
                // server offered are checked for ownership and price.
                for(String sku : skuList) {
                    // Check for ownership of this product
                    Purchase purchase = inventory.getPurchase(sku);
                    Log.d(TAG, "Purchase for " + sku + " = " + purchase);

                    // Find available prices
                    try {
                        // getSkuDetails can throw for a SKU the store did not return; the
                        // exception is reported and that SKU adds no price, so pricesList can end
                        // up shorter than productList.
                        String price = inventory.getSkuDetails(sku).getPrice();
                        pricesList.add(price);
                        Log.d(TAG, "Purchase price = " + price);
                    } catch (Exception exc) {
                        Base.reportCrash(exc);
                    }

                    // Consume every purchased item
                    if (purchase != null) {
                        purchases.add(purchase);
                    }
                }
                // Example: with two SKUs and one of them owned, that purchase is consumed and its
                // callback builds the list; with none owned the list is built at once.
                if (purchases.size() > 0) {
                    // Consume all purchases after reading information
                    consumePurchases(purchases);
                } else {
                    // Populate product list if there were no purchases
                    setListAdapter();
                }

                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
        };
    };

    /**
     * Builds the callback used by every purchase launch from the list; populateData calls this
     * before startingSetup, so the field is set before any row can be tapped.
     */
    private void getPurchaseFinishedListener() {
        // Callback for when a purchase is finished
        mPurchaseFinishedListener = new BillingHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(BillingResult result, final Purchase purchase) {
                // If we were disposed of in the meantime, quit.
                if (mHelper == null) return;

                // A failed purchase is only logged; it is neither sent for verification nor
                // consumed.
                if (result.isFailure()) {
                    Log.e(TAG, "Error purchasing: " + result);
                    return;
                }

                // Verify purchase on the server
                RequestParams params = new RequestParams();
                // The server checks the purchase from the package name, SKU and purchase token.
                params.put("packageName", purchase.getPackageName());
                params.put("productId", purchase.getSku());
                params.put("purchaseToken", purchase.getToken());

                ApiClient.getInstance().post("mobile/verifyPurchase/android", params, new ApiResponseHandler() {
                    public void onFailure(Map<String, Object> body) {
                        showMessage("Error! Failure Response.");
                        Log.d(TAG, "Verification failure response = " + body);
                    }

                    public void onSuccess(Map<String, Object> body, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                        // Any API error stops here: no message is queued, nothing is consumed and
                        // the screen does not change.
                        if (!errors.isEmpty()) {
                            return;
                        }

                        Log.d(TAG, "Verification successfull response = " + body);

                        Map<String, Object> data = null;
                        // process body data for specific call
                        if (body.containsKey("data") && body.get("data") instanceof LinkedTreeMap) {
                            try {
                                data = (Map<String, Object>) body.get("data");
                            } catch (Exception e) {

                            }
                        }

                        // When a service or group id was passed in, the localized funds-received
                        // notice is queued after the server message; otherwise only the server
                        // message is queued. In both cases a response without a message shows
                        // "Error!".
                        if ((serviceGid != null && !serviceGid.equals("")) || (groupGid != null && !groupGid.equals(""))) {
                            if (data != null && data.containsKey("message")) {
                                if (data.containsKey("message")) {
                                    Messages.getInstance().add(Utils.toString(data.get("message")));
                                }

                                Messages.getInstance().add(
                                    LanguagePages.getInstance().get("text_funds_received", "Funds will be received for a few seconds!")
                                );
                            }
                            else {
                                showMessage("Error!");
                            }
                        } else {
                            if (data != null && data.containsKey("message")) {
                                if (data.containsKey("message")) {
                                    Messages.getInstance().add(Utils.toString(data.get("message")));
                                }
                            }
                            else {
                                showMessage("Error!");
                            }
                        }

                        // The purchase is consumed once the server has answered without errors,
                        // whether or not a message came back, and the consumption callback
                        // rebuilds the list.
                        if (purchase != null) {
                            // Consume purchase after verification
                            List<Purchase> purchases = new ArrayList<>();
                            purchases.add(purchase);
                            consumePurchases(purchases);
                        }

                        // Subscriptions open the group screen with groupGid and services open the
                        // services screen with an empty bundle. Any other model opens the card
                        // screen when serviceGid is set, else the group screen when groupGid is
                        // set, and otherwise stays here.
                        switch (model) {
                            case "subscription":
                                Bundle bundle = new Bundle();
                                bundle.putString("group_gid", groupGid);

                                Base.getInstance().startModuleActivity("users_payments", "GroupActivity", bundle);
                                break;
                            case "service":
                                bundle = new Bundle();

                                Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", bundle);
                                break;
                            default:
                                if (serviceGid != null && !serviceGid.equals("")) {
                                    bundle = new Bundle();
                                    bundle.putString("service_gid", serviceGid);

                                    Base.getInstance().startModuleActivity("payments", "StripePaymentActivity", bundle);
                                }
                                else if (groupGid != null && !groupGid.equals("")) {
                                    bundle = new Bundle();
                                    bundle.putString("group_gid", groupGid);

                                    Base.getInstance().startModuleActivity("users_payments", "GroupActivity", bundle);
                                }
                                break;
                        }
                    }
                });
            }
        };
    }

    /**
     * Asks the server for this model's android products; billing is set up only after this request
     * returns a non-empty list.
     */
    private void populateData() {
        RequestParams params = new RequestParams();
        params.put("type", "android");
        params.put("model", model);

        ApiClient.getInstance().post(getProductsMethod, params, new ApiResponseHandler() {
            public void onFailure(Map<String, Object> body) {
                showMessage("Error");
            }

            public void onSuccess(Map<String, Object> body, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    return;
                }
                ArrayList<Map<String, Object>> data = null;
                // process body data for specific call
                if (body.containsKey("data") && body.get("data") instanceof ArrayList) {
                    try {
                        data = (ArrayList<Map<String, Object>>) body.get("data");
                    } catch (Exception e) {

                    }
                }
                //Check if received array is non-empty
                if (data != null && data.size() != 0) {
                    // i becomes the key in listPositions. It advances at the bottom for each entry
                    // that reaches it and before skipping entries whose name or sku is null, but
                    // entries dropped by the model filter leave it unchanged.
                    int i = 0;
                    for (Map<String, Object> product : data) {
                        if (product.containsKey("name") && product.containsKey("sku")) {
                            String productName = (String) product.get("name");
                            String productSKU = (String) product.get("sku");

                            String productModel = (String) product.get("model");
                            // Subscription products must match periodId and service products must
                            // match serviceGid; a product with any other model or no model passes.
                            // Example: with periodId "3", a subscription whose group_period_id is
                            // "5" is dropped.
                            if (productModel != null) {
                                if (productModel.equals("subscription")) {
                                    String productPeriodId = Utils.toString(product.get("group_period_id"));
                                    if (!productPeriodId.equals(periodId)) {
                                        continue;
                                    }
                                } else if (productModel.equals("service")) {
                                    String productServiceGid = Utils.toString(product.get("service_gid"));
                                    if (!productServiceGid.equals(serviceGid)) {
                                        continue;
                                    }
                                }
                            }

                            // containsKey is true even for keys mapped to null, so such entries
                            // are skipped here.
                            if (productName == null || productSKU == null) {
                                i++;
                                continue;
                            }

                            skuList.add(productSKU);
                            // The "&nbsp;" entity is removed from names for display.
                            productList.add(productName.replace("&nbsp;", ""));
                            listPositions.put(i, productSKU);
                        }
                        i++;
                    }

                    // Connect to Google Billing Service
                    getInventoryListener();
                    getPurchaseFinishedListener();
                    startingSetup();
                } else {
                    // With no products no billing helper setup happens; the list is hidden and the
                    // empty-state text is shown.
                    lvProductList.setVisibility(View.GONE);
                    tvNoProducts.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Set a list view adapter to list containing all products
     */
    private void setListAdapter() {
        // Also runs after every consumption, so the adapter and click listener are recreated over
        // the same lists each time.
        PurchaseListAdapter listAdapter = new PurchaseListAdapter(this, productList, pricesList);
        lvProductList.setAdapter(listAdapter);
        // React on item click
        lvProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String productId = listPositions.get(position);

                // Subscriptions use the subscription purchase flow and every other model uses the
                // one-time flow; both report to mPurchaseFinishedListener.
                boolean isSubscription = model.equals("subscription");
                try {
                    if (isSubscription) {
                        mHelper.launchSubscriptionPurchaseFlow(GooglePaymentActivity.this, productId,
                                RC_REQUEST, mPurchaseFinishedListener);
                    } else {
                        mHelper.launchPurchaseFlow(GooglePaymentActivity.this, productId, RC_REQUEST,
                            mPurchaseFinishedListener);
                    }
                } catch (Exception exc) {
                    // Ignored: the product list stays available
                }
            }
        });
        lvProductList.setVisibility(View.VISIBLE);
    }

    /**
     * Create additional adapter for list view to work with prices
     */
    public class PurchaseListAdapter extends ArrayAdapter<String> {
        /**
         * The superclass takes its row count from names; prices are matched by position.
         */
        private final Context context;
        private ArrayList<String> names;
        private ArrayList<String> prices;

        public PurchaseListAdapter(Context context, ArrayList<String> names, ArrayList<String> prices) {
            super(context, R.layout.purchase_item, names);
            this.context = context;
            this.names = names;
            this.prices = prices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, and the typeface
            // is loaded from assets for each row.
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.purchase_item, parent, false);
            TextView textViewName = (TextView) rowView.findViewById(R.id.purchase_name);
            if (position < names.size()) {
                textViewName.setText(names.get(position));
            }

            TextView textViewPrice = (TextView) rowView.findViewById(R.id.purchase_price);
            textViewPrice.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf"));
            // A row with no matching price entry leaves the price view without text set here.
            if (position < prices.size()) {
                String price = prices.get(position);
                textViewPrice.setText(price);
            }
            return rowView;
        }
    }

    /**
     * Connect to Google Billing Play
     */
    private void startingSetup() {
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new BillingHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(BillingResult result) {
                // When setup fails, a toast is shown and no inventory query runs, so the list is
                // never filled.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Toast.makeText(getBaseContext(), "Problem setting up in-app billing: " + result, Toast.LENGTH_LONG).show();
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory
                // of stuff we own.
                mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);;
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.google_payments;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    /**
     * Results from the purchase flows return here; the helper reports whether it handled the
     * result, and unhandled results go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * An open navigation drawer is closed first. Otherwise subscriptions go to the group screen,
     * services go to the services screen without group selection, and any other model goes back
     * through History.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(com.obberix.application.R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (model.equals("subscription")) {
                Bundle bundle = new Bundle();
                bundle.putString("group_gid", groupGid);

                Base.getInstance().startModuleActivity("users_payments", "GroupActivity", bundle);
            } else if (model.equals("service")) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("select_group", false);

                Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", bundle);
            } else {
                History.getInstance().back(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each missing extra is replaced by an empty string, so later equals calls on these fields
        // never receive null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            model = bundle.getString("model");
            if (model == null) {
                model = "";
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
        }

        lvProductList = (ListView) findViewById(R.id.lvProductList);
        tvNoProducts = (TextView) findViewById(R.id.tvNoProducts);

        // Public key for the billing helper, read from resources
        String base64EncodedPublicKey = getString(R.string.base64EncodedPublicKey);

        Log.d(TAG, "Creating IAB helper.");
        // The helper exists before populateData runs, so the listeners and setup started from its
        // callback can use it.
        mHelper = new BillingHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        populateData();
    }

    @Override
    protected LanguagePages setLanguages() {
        // The action bar title and the empty-state text come from the language pages, falling back
        // to the current title and the string resource.
        LanguagePages lang = super.setLanguages();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(lang.get("sett_product_list", getTitle().toString()));
        }

        tvNoProducts.setText(lang.get("text_no_products", getString(R.string.noProducts)));

        return lang;
    }
}
