/*
 * Covers sign-in and sign-up through Facebook and Google accounts under Robolectric. Accounts are
 * linked to existing members by adding connection rows straight into the API server's state, after
 * which a tap on the landing or login screen must end signed in as that member. Google's sign-in
 * screen is started by hand and its result handed back to the activity that asked for it, as the
 * platform would do. A first Facebook sign-in goes through the registration form instead, and the
 * after-hook removes every connection and the member such a sign-up creates.
 */
package com.obberix.app.modules.users_connections;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.started;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.SignInActivity;
import com.obberix.app.AppTestCase;
import com.obberix.app.MainActivity;
import com.obberix.app.R;
import com.obberix.app.StartActivity;
import com.obberix.app.TestApp;
import com.obberix.app.modules.like_me.LikeMeActivity;
import com.obberix.app.modules.users.EditActivity;
import com.obberix.app.modules.users.LoginActivity;
import com.obberix.app.modules.users.RegisterActivity;
import com.obberix.application.Base;
import com.obberix.application.models.Settings;
import com.obberix.stub.State;
import com.obberix.stub.Texts;
import com.obberix.stub.UsersConnections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest extends AppTestCase {

	/** The stand-ins' one account of each service (com.facebook.login.LoginManager, SignInActivity). */
	private static final String FACEBOOK_USER = "100004200000001";
	/**
	 * The e-mail the Facebook account reports: the registration form must arrive prefilled with
	 * it, and the after-hook deletes any member holding it.
	 */
	private static final String FACEBOOK_EMAIL = "sam.rivers@facebook.example";
	private static final String GOOGLE_USER = "104200000000000000001";

	/**
	 * The state is cleaned under its lock before the app is forgotten; the Google API client lives
	 * in a static field, so it is cleared here or the next test would reuse this one's client.
	 */
	@After
	public void forgetApp() throws Exception {
		synchronized (api.state) {
			api.state.connections.clear();
			api.state.members.values().removeIf(member -> member.email.equals(FACEBOOK_EMAIL));
		}
		SocialLoginFragment.mGoogleApiClient = null;
		TestApp.forgetApp();
	}

	/** The site is set up for Facebook and Google sign-in (and Firebase auth when a Firebase id is given). */
	private static StartActivity landing(String firebaseId) {
		started();
		// Both ids and the Firebase id are set on Base before the landing activity is built and
		// set up.
		Base.getInstance().setFacebookAppId("stand-in-app");
		Base.getInstance().setGoogleAppId("stand-in-client.apps.googleusercontent.example");
		Base.getInstance().setFirebaseSignId(firebaseId);
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/** Links a service's account to the member with this e-mail, as an earlier sign-up would have. */
	private static State.Member link(String serviceGid, String serviceUserId, String email) {
		// Builds the connection under the state's lock and returns the member it points at, looked
		// up by the same id.
		synchronized (api.state) {
			UsersConnections.Connection connection = new UsersConnections.Connection();
			connection.serviceGid = serviceGid;
			connection.serviceUserId = serviceUserId;
			connection.userId = api.state.memberByEmail(email).id;
			api.state.connections.add(connection);
			return api.state.member(connection.userId);
		}
	}

	/** As Android does for Google's sign-in screen: shows it and hands its answer back to the screen that opened it. */
	private static void answerGoogleSignIn(Activity from) {
		// Waits until the opener has asked for an activity result, then takes that request off the
		// queue so it is answered once.
		waitFor("Google sign-in screen", () -> shadowOf(from).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		// The sign-in activity is built from the very intent that was asked for, and its result
		// code and data go back to the opener with that intent, so the opener can match the answer
		// to its request.
		SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, asked.intent).setup().get();
		shadowOf(from).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static void signedInAs(State.Member member) {
		// Being signed in is not enough: the display name stored for the user must equal this
		// member's nickname.
		waitFor("sign-in as " + member.nickname, Settings::isUserLogin);
		assertEquals(member.nickname, Settings.getInstance().getUserData().get("output_name"));
	}

	/** From the landing screen, a first Facebook sign-in: the form filled in as a man born 3 March 1992, then sent. */
	private static RegisterActivity registerWithFacebook() {
		landing("").findViewById(R.id.facebook_sign_in).performClick();
		RegisterActivity form = opened(RegisterActivity.class);
		// The e-mail comes from the Facebook account, so only the user type, nickname and birth
		// date are filled in by hand.
		assertEquals(FACEBOOK_EMAIL, ((EditText) form.findViewById(R.id.email)).getText().toString());
		form.findViewById(R.id.user_type).findViewWithTag("male").performClick();
		((EditText) form.findViewById(R.id.username)).setText("SamR");
		form.findViewById(R.id.ibBirthDay).performClick();
		waitFor("date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from zero here, as in any DatePicker.
		picker.updateDate(1992, 2, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("birth date", () -> ((EditText) form.findViewById(R.id.birth_day)).getText().length() > 0);
		form.findViewById(R.id.sign_up_button).performClick();
		return form;
	}

	@Test
	public void facebookSignInOfALinkedAccount() {
		State.Member anna = link("facebook", FACEBOOK_USER, "anna@example.com");
		// A linked account skips the form and goes straight to the home screen.
		landing("").findViewById(R.id.facebook_sign_in).performClick();
		opened(MainActivity.class);
		signedInAs(anna);
	}

	@Test
	public void googleSignInFromTheLoginScreen() {
		State.Member boris = link("google", GOOGLE_USER, "boris@example.com");
		landing("").findViewById(R.id.sign_in).performClick();
		LoginActivity login = opened(LoginActivity.class);
		// The Google button used here is the one on the login screen, not the landing screen.
		login.findViewById(R.id.google_sign_in).performClick();
		answerGoogleSignIn(login);
		opened(MainActivity.class);
		signedInAs(boris);
	}

	@Test
	public void googleSignInThroughFirebaseAuth() {
		State.Member clara = link("google", GOOGLE_USER, "clara@example.com");
		// With a Firebase sign-in id configured, the Google button on the landing screen is used
		// and the sign-in ends on the like-me screen rather than the home screen.
		StartActivity start = landing("stand-in-project.apps.googleusercontent.example");
		start.findViewById(R.id.google_sign_in).performClick();
		answerGoogleSignIn(start);
		opened(LikeMeActivity.class);
		signedInAs(clara);
	}

	@Test
	public void firstSocialSignInRegistersThenOpensTheProfileEditor() {
		registerWithFacebook();
		opened(EditActivity.class);
		waitFor("sign-in", Settings::isUserLogin);
		synchronized (api.state) {
			State.Member sam = api.state.memberByNickname("SamR");
			// The new member carries the account's e-mail and names, the Facebook connection now
			// points at it, and the current token's session belongs to it.
			assertEquals(FACEBOOK_EMAIL, sam.email);
			assertEquals("Sam", sam.fname);
			assertEquals("Rivers", sam.sname);
			assertEquals("male", sam.userType);
			assertEquals(sam.id, UsersConnections.connection(api.state, "facebook", FACEBOOK_USER).userId);
			assertEquals(sam.id, api.state.sessions.get(TestApp.token()).userId);
		}
	}

	@Test
	public void socialUserWithAnExpiredTokenIsSignedInAgain() {
		State.Member anna = link("facebook", FACEBOOK_USER, "anna@example.com");
		landing("").findViewById(R.id.facebook_sign_in).performClick();
		opened(MainActivity.class);
		signedInAs(anna);
		synchronized (api.state) {
			// Dropping the session makes the app's token unknown to the server; reopening home
			// must sign the same member in again.
			api.state.sessions.remove(TestApp.token());
		}
		open(MainActivity.class);
		// TestApp.token() is read on every poll, so a newly issued token is the one checked, not
		// the removed one.
		waitFor("a new token of the same member", () -> {
			synchronized (api.state) {
				State.Session session = api.state.sessions.get(TestApp.token());
				return session != null && session.userId == anna.id;
			}
		});
		opened(MainActivity.class);
	}

	@Test
	public void socialSignUpWithATakenEmailShowsTheErrorAndSignsNobodyIn() {
		State.Member daniel;
		synchronized (api.state) {
			// Giving an existing member the Facebook e-mail makes the sign-up collide with it.
			daniel = api.state.memberByEmail("daniel@example.com");
			daniel.email = FACEBOOK_EMAIL;
		}
		try {
			RegisterActivity form = registerWithFacebook();
			waitFor("error", () -> shows(form, Texts.text("en", "email_taken")));
			// The refused sign-up leaves nobody signed in and creates no connection for the
			// Facebook account.
			assertFalse(Settings.isUserLogin());
			synchronized (api.state) {
				assertNull(UsersConnections.connection(api.state, "facebook", FACEBOOK_USER));
			}
		} finally {
			synchronized (api.state) {
				daniel.email = "daniel@example.com";
			}
		}
	}
}
