/*
 * Exercises the money screens against the in-process API server: the account balance, bought
 * services and packages, memberships and their periods, paying from the balance, and the outside
 * payment systems. Tests top a member up with api.addMoney, buy either through the API clients
 * directly or through the payment activities, then compare the stored balance and owned items. The
 * prices follow from the numbers: a top-up of 10 less one service leaves 7, so the service costs
 * 3, and a top-up of 5 less one package leaves 1, so the package costs 4. Two tests register their
 * own server routes, one to record purchase verifications and one to answer with a paywall.
 */
package com.obberix.app.modules.users_payments;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.row;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.obberix.api.ApiClient;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.app.api.MobileApiClient;
import com.obberix.app.R;
import com.obberix.app.AppTestCase;
import com.obberix.app.modules.packages.api.PackagesApiClient;
import com.obberix.app.modules.packages.handlers.PackagesResponseHandler;
import com.obberix.app.modules.packages.models.UserPackage;
import com.obberix.app.modules.payments.GooglePaymentActivity;
import com.obberix.app.modules.payments.PaymentSystemsActivity;
import com.obberix.app.modules.payments.StripePaymentActivity;
import com.obberix.app.modules.services.PaymentActivity;
import com.obberix.app.modules.services.api.ServicesApiClient;
import com.obberix.app.modules.services.handlers.ServicesResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.Settings;
import com.obberix.stub.DatingApiServer;
import com.obberix.stub.Money;
import com.obberix.stub.Reply;
import com.obberix.stub.State;
import com.obberix.stub.Texts;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The money jobs: balance and account, services and memberships, paying from the balance, payment systems. */
@RunWith(RobolectricTestRunner.class)
public class UsersPaymentsJobsTest extends AppTestCase {

	/**
	 * Reads the stored account under the state's lock; the balance assertions compare it with a
	 * delta of 0.
	 */
	private static double balance(String email) {
		synchronized (api.state) {
			return api.state.memberByEmail(email).account;
		}
	}

	/**
	 * The member's owned services and packages as Money.owned returns them, read under the state's
	 * lock.
	 */
	private static Money.Owned owned(String email) {
		synchronized (api.state) {
			return Money.owned(api.state, api.state.memberByEmail(email));
		}
	}

	private static State.Member member(String email) {
		synchronized (api.state) {
			return api.state.memberByEmail(email);
		}
	}

	@Test
	public void accountShowsBalanceAndActivatesABoughtService() {
		api.addMoney("anna@example.com", 10);
		signIn("anna@example.com", "secret1");
		AccountActivity before = open(AccountActivity.class);
		// The account screen must show the top-up before anything is bought.
		waitFor("the balance $10", () -> shows(before, "$10"));
		List<String[]> bought = new ArrayList<>();
		// Bought straight through the services API client with false as the second argument; the
		// handler only collects the reply so the test can wait for it.
		ServicesApiClient.getInstance().payment("highlight_in_search", false, new ServicesResponseHandler() {
			@Override
			public void onSuccess(String[] messages) {
				bought.add(messages);
			}
		});
		waitFor("the service bought", () -> !bought.isEmpty());
		// 10 less the service's 3 leaves 7.
		assertEquals(7, balance("anna@example.com"), 0);

		// A fresh account screen is opened so that the bought service is loaded into its list.
		AccountActivity account = open(AccountActivity.class);
		waitFor("my services", () -> shows(account, "Highlight in search"));
		RecyclerView list = account.findViewById(R.id.account_list);
		// Row 1 holds the bought service; activating asks for confirmation in an alert dialog
		// whose positive button is then pressed.
		row(list, 1).findViewById(R.id.activate).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Activation shows on the member's highlight flag; the first owned service's active flag
		// is then expected to read false.
		waitFor("activation", () -> member("anna@example.com").highlightInSearch);
		assertFalse(owned("anna@example.com").services.get(0).active);
	}

	@Test
	public void servicesAndMembershipsAreListedAndAMembershipPageShowsItsPeriods() {
		signIn("boris@example.com", "secret1");
		ServicesActivity services = open(ServicesActivity.class);
		// The plain services screen lists both services and packages.
		waitFor("services and packages", () -> shows(services, "Activate in search") && shows(services, "Starter package"));

		Bundle args = new Bundle();
		// With select_group set, the same activity opens in its memberships mode.
		args.putBoolean("select_group", true);
		Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", args);
		ServicesActivity memberships = opened(ServicesActivity.class);
		waitFor("memberships", () -> shows(memberships, "Premium"));
		RecyclerView list = memberships.findViewById(R.id.memberships);
		// Waits for exactly two rows; row 1 is the membership whose page is then opened.
		waitFor("premium row", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
		row(list, 1).findViewById(R.id.membership_box).performClick();

		GroupActivity group = opened(GroupActivity.class);
		waitFor("the group page", () -> shows(group, "30 days") && shows(group, "My guests"));
		group.findViewById(R.id.purchase).performClick();
		PaymentSystemsActivity systems = opened(PaymentSystemsActivity.class);
		// Buying from the group page passes the payment model and the chosen period id to the
		// payment systems screen as intent extras.
		assertEquals("subscription", systems.getIntent().getStringExtra("model"));
		assertEquals("1", systems.getIntent().getStringExtra("period_id"));
	}

	@Test
	public void aServiceIsPaidFromTheBalanceAndRefusedWhenItIsTooLow() {
		api.addMoney("clara@example.com", 1);
		signIn("clara@example.com", "secret1");
		Bundle args = new Bundle();
		args.putString("service_gid", "highlight_in_search");
		Base.getInstance().startModuleActivity("services", "PaymentActivity", args);
		PaymentActivity form = opened(PaymentActivity.class);
		waitFor("the service", () -> shows(form, "Highlight in search"));

		// With 1 against a price of 3 the payment is refused, and neither the balance nor the
		// owned services change.
		form.paymentService("highlight_in_search", true);
		waitFor("the refusal", () -> shows(form, "Not enough money"));
		assertEquals(1, balance("clara@example.com"), 0);
		assertTrue(owned("clara@example.com").services.isEmpty());

		// Topping up 4 makes 5; paying then leaves 2, sets the highlight flag and moves on to the
		// services screen.
		api.addMoney("clara@example.com", 4);
		form.paymentService("highlight_in_search", true);
		opened(ServicesActivity.class);
		assertEquals(2, balance("clara@example.com"), 0);
		assertTrue(member("clara@example.com").highlightInSearch);
	}

	@Test
	public void aPackageIsPaidFromTheBalance() {
		api.addMoney("daniel@example.com", 5);
		signIn("daniel@example.com", "secret1");
		Bundle args = new Bundle();
		args.putString("package_gid", "starter");
		Base.getInstance().startModuleActivity("packages", "PaymentActivity", args);
		com.obberix.app.modules.packages.PaymentActivity form = opened(com.obberix.app.modules.packages.PaymentActivity.class);
		waitFor("the package", () -> shows(form, "Starter package"));
		form.paymentPackage("starter");
		// 5 less the package's 4 leaves 1, and the one package brings two owned services.
		waitFor("the package bought", () -> owned("daniel@example.com").packages.size() == 1);
		assertEquals(1, balance("daniel@example.com"), 0);
		assertEquals(2, owned("daniel@example.com").services.size());

		// A second purchase at a balance of 1 is refused and the package count stays at one.
		form.paymentPackage("starter");
		waitFor("the refusal", () -> shows(form, "Not enough money"));
		assertEquals(1, owned("daniel@example.com").packages.size());
	}

	/** Hugo bought the starter package twice: each one's first row carries its name. */
	@Test
	public void aPackageBoughtTwiceShowsItsNameTwiceInTheAccount() {
		// 8 pays for the package twice at 4 each.
		api.addMoney("hugo@example.com", 8);
		signIn("hugo@example.com", "secret1");
		PackagesApiClient.getInstance().payment("starter", new PackagesResponseHandler());
		waitFor("the first package", () -> owned("hugo@example.com").packages.size() == 1);
		PackagesApiClient.getInstance().payment("starter", new PackagesResponseHandler());
		waitFor("the second package", () -> owned("hugo@example.com").packages.size() == 2);

		AccountActivity account = open(AccountActivity.class);
		RecyclerView list = account.findViewById(R.id.account_list);
		// Waits for 1 + 2 + 2 rows: one leading row, then two rows per package, so each package's
		// first row is at 1 and at 3.
		waitFor("both packages' rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 + 2 + 2);
		assertTrue(shows(row(list, 1).findViewById(R.id.package_name), "Starter package"));
		assertTrue(shows(row(list, 3).findViewById(R.id.package_name), "Starter package"));
	}

	/**
	 * From the account's "add funds": the product mobile/productList names for the account shows once
	 * billing is set up; tapping it starts the store's purchase of its SKU, which ends unpaid, so the
	 * app verifies nothing with the site.
	 */
	@Test
	public void googlePlaySellsNothing() {
		List<String> verified = new ArrayList<>();
		// The purchase-verification route is replaced by one that records each product id and
		// answers with an error, so any verification the app posted would show up in the list.
		api.route("mobile/verifyPurchase/android", DatingApiServer.Access.MEMBER, call -> {
			verified.add(call.param("productId"));
			return Reply.error("purchaseToken", "unpaid");
		});
		signIn("elena@example.com", "secret1");
		PaymentSystemsActivity systems = open(PaymentSystemsActivity.class);
		systems.findViewById(R.id.google_payments).performClick();
		GooglePaymentActivity google = opened(GooglePaymentActivity.class);
		ListView products = google.findViewById(R.id.lvProductList);
		// The product list must be visible, hold exactly one item and show the account top-up
		// text.
		waitFor("the account's product", () -> products.isShown() && products.getCount() == 1 && shows(google, "Add $10 to your account"));

		products.performItemClick(products.getChildAt(0), 0, 0);
		// The store's refusal is only seen in the log, so the messages under both tags are
		// searched.
		waitFor("the store's answer", () -> logged("BillingHelper", "Purchase of account_10 is not possible"));
		assertTrue(logged("InAppBillingDebug", "Error purchasing: Billing is unavailable, nothing was paid"));
		// a verification would be posted from that answer: time for it to reach the stand-in
		long settled = System.currentTimeMillis() + 500;
		// Ends only once the clock passes the 500 ms mark; nothing about the server is checked by
		// this wait.
		waitFor("the calls' end", () -> System.currentTimeMillis() > settled);
		synchronized (api.state) {
			assertTrue(verified.isEmpty());
		}
	}

	/**
	 * True when any entry under the tag contains the text, so a part of a longer message is
	 * enough.
	 */
	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
	}

	@Test
	public void aCardIsRefused() {
		signIn("elena@example.com", "secret1");
		PaymentSystemsActivity systems = open(PaymentSystemsActivity.class);
		systems.findViewById(R.id.stripe).performClick();
		StripePaymentActivity stripe = opened(StripePaymentActivity.class);
		// The card widget's first three children take the card number, expiry and security code;
		// the amount is typed in its own field.
		ViewGroup card = stripe.findViewById(R.id.card_input_widget);
		((EditText) card.getChildAt(0)).setText("4242424242424242");
		((EditText) card.getChildAt(1)).setText("12/30");
		((EditText) card.getChildAt(2)).setText("123");
		((EditText) stripe.findViewById(R.id.amount)).setText("10");
		stripe.findViewById(R.id.buy_button).performClick();
		waitFor("the refusal", () -> shows(stripe, "not charged"));
		// This member was never topped up, so the balance stays 0 after the refused charge.
		assertEquals(0, balance("elena@example.com"), 0);
	}

	@Test
	public void myPackagesReadTheirServicesAndAnEmptyListIsNoPackage() {
		// 4 is exactly the price of one package.
		api.addMoney("felix@example.com", 4);
		signIn("felix@example.com", "secret1");
		List<UserPackage[]> answers = new ArrayList<>();
		PackagesResponseHandler handler = new PackagesResponseHandler() {
			@Override
			public void onSuccess(UserPackage[] packages) {
				answers.add(packages);
			}
		};
		PackagesApiClient.getInstance().getMyPackages(handler);
		waitFor("no packages", () -> answers.size() == 1);
		// Before any purchase the reply is an array of length 0, so an empty list reaches the
		// handler as an empty array.
		assertEquals(0, answers.get(0).length);

		PackagesApiClient.getInstance().payment("starter", new PackagesResponseHandler());
		waitFor("the package bought", () -> owned("felix@example.com").packages.size() == 1);
		// The same handler is reused, so the second answer is at index 1 and must carry the
		// package with its two services.
		PackagesApiClient.getInstance().getMyPackages(handler);
		waitFor("my package", () -> answers.size() == 2);
		assertEquals("starter", answers.get(1)[0].getGid());
		assertEquals(2, answers.get(1)[0].getUserServices().length);
	}

	/** Greta chose Russian: the paywall keeps her texts. */
	@Test
	public void thePaywallSendsToTheMemberships() {
		// Answers with the reply Money.paywall gives for the my_guests feature when it gives one,
		// otherwise with an empty data list.
		api.route("test/guests", DatingApiServer.Access.MEMBER, call -> {
			Reply denied = Money.paywall(call, "my_guests");
			return denied != null ? denied : Reply.data(new ArrayList<>());
		});
		signIn("greta@example.com", "secret1");
		new MobileApiClient().changeLanguage(2, new MobileResponseHandler());
		// The switch is waited for until the stored language code reads ru, before the guarded
		// call is made.
		waitFor("Russian", () -> "ru".equals(Settings.getInstance().getLanguage().get("code")));
		// A plain post with the default handler, so the memberships screen must be opened by the
		// app's own handling of the paywall reply.
		ApiClient.getInstance().post("test/guests", new RequestParams(), new ApiResponseHandler());
		ServicesActivity paywall = opened(ServicesActivity.class);
		assertTrue(paywall.getIntent().getBooleanExtra("select_group", false));
		waitFor("the reason", () -> shows(paywall, "This needs a membership"));
		// The paywall opens in memberships mode, shows the reason and keeps the title from the
		// Russian texts.
		assertEquals(Texts.app("ru").get("page_services"), String.valueOf(paywall.getSupportActionBar().getTitle()));
	}
}
