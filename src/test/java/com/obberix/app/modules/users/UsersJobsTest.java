/*
 * Drives the member account screens end to end under Robolectric: sign-up with and without a
 * confirmation code, sign-in, password recovery, e-mail and password changes, sign-out and the
 * search filters. Each test taps through real activities, waits with waitFor for the asynchronous
 * server replies, then checks both what the screens show and what the API server recorded in its
 * shared state. Every read of api.state here holds that object's monitor. The after-hook turns the
 * confirmation switch off and forgets the app, so one test's settings do not carry into the next.
 */
package com.obberix.app.modules.users;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.started;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.MainActivity;
import com.obberix.app.StartActivity;
import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.application.models.Settings;
import com.obberix.stub.State;
import com.obberix.stub.Texts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class UsersJobsTest extends AppTestCase {

	/**
	 * Confirmation is a switch on the shared API server, so it is reset before the app is
	 * forgotten; left on, a later registration would stop at the code screen instead of signing
	 * in.
	 */
	@After
	public void forgetApp() throws Exception {
		api.setConfirmRegistration(false);
		TestApp.forgetApp();
	}

	/**
	 * Looks the member up while holding the state's monitor, the same lock the logout test takes
	 * for its reads.
	 */
	private static State.Member member(String email) {
		synchronized (api.state) {
			return api.state.memberByEmail(email);
		}
	}

	/** From the landing screen: the sign-up form filled in as a woman looking for a man, born 7 May 1990. */
	private static RegisterActivity register(String nickname, String email) {
		// The form is sent at the end, so callers only wait on what follows the sign-up, not on
		// the form itself.
		started();
		Robolectric.buildActivity(StartActivity.class).setup().get().findViewById(R.id.sign_up).performClick();
		RegisterActivity form = opened(RegisterActivity.class);
		form.findViewById(R.id.user_type).findViewWithTag("female").performClick();
		form.findViewById(R.id.looking_for).findViewWithTag("male").performClick();
		((EditText) form.findViewById(R.id.username)).setText(nickname);
		((EditText) form.findViewById(R.id.email)).setText(email);
		((EditText) form.findViewById(R.id.password)).setText("secret2");
		// The picker dialog appears only after the click is handled, so it is waited for before
		// being set and confirmed through its positive button.
		form.findViewById(R.id.ibBirthDay).performClick();
		waitFor("date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 here is the month that the registration test
		// asserts as 5 through LocalDate.
		picker.updateDate(1990, 4, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sending before the birth-date field is filled would submit the form without a birth
		// date.
		waitFor("birth date", () -> ((EditText) form.findViewById(R.id.birth_day)).getText().length() > 0);
		form.findViewById(R.id.sign_up_button).performClick();
		return form;
	}

	@Test
	public void registerSignsInAtOnce() {
		register("Olga", "olga@example.com");
		// With confirmation off, sign-up alone must end signed in; the checks then read the stored
		// member, including the birth date whose month is one higher than the picker argument.
		waitFor("sign-in after registration", Settings::isUserLogin);
		State.Member olga = member("olga@example.com");
		assertEquals("Olga", olga.nickname);
		assertEquals("female", olga.userType);
		assertEquals("male", olga.lookingUserType);
		assertEquals(LocalDate.of(1990, 5, 7), olga.birthDate);
		assertEquals("Olga", Settings.getInstance().getUserData().get("output_name"));
	}

	@Test
	public void registerWithConfirmationCode() {
		// Set before registering; the after-hook turns it off again.
		api.setConfirmRegistration(true);
		register("Vera", "vera@example.com");
		ConfirmActivity confirm = opened(ConfirmActivity.class);
		// The confirm screen names the address the code went to; the code itself is read from the
		// server for that address and typed in.
		assertTrue(shows(confirm, Texts.text("en", "registration_confirm", "email", "vera@example.com")));
		((EditText) confirm.findViewById(R.id.code)).setText(api.confirmationCode("vera@example.com"));
		confirm.findViewById(R.id.confirm_button).performClick();
		MainActivity main = opened(MainActivity.class);
		// A seeded member's name in the home feed shows that the feed loaded after confirmation.
		waitFor("people", () -> shows(main, "Nikolai"));
		assertTrue(member("vera@example.com").confirmed);
		assertEquals("Vera", Settings.getInstance().getUserData().get("output_name"));
	}

	@Test
	public void loginShowsErrorsThenOpensHome() {
		started();
		Robolectric.buildActivity(StartActivity.class).setup().get().findViewById(R.id.sign_in).performClick();
		LoginActivity login = opened(LoginActivity.class);
		EditText email = login.findViewById(R.id.email);
		EditText password = login.findViewById(R.id.password);
		password.setText("secret1");
		login.findViewById(R.id.email_sign_in_button).performClick();
		// Asserted without any wait, so the required-field error on the empty e-mail must be set
		// during the click itself.
		assertEquals(Texts.app("en").get("error_field_required"), String.valueOf(email.getError()));

		email.setText("hugo@example.com");
		password.setText("wrong1");
		login.findViewById(R.id.email_sign_in_button).performClick();
		// A wrong password shows the server's wrong-token text and leaves the app signed out.
		waitFor("wrong password message", () -> shows(login, Texts.text("en", "token_wrong")));
		assertFalse(Settings.isUserLogin());

		// The same screen and fields are reused; the right password then opens the home screen.
		password.setText("secret1");
		login.findViewById(R.id.email_sign_in_button).performClick();
		MainActivity main = opened(MainActivity.class);
		waitFor("people", () -> shows(main, "Nikolai"));
		assertEquals("Hugo", Settings.getInstance().getUserData().get("output_name"));
	}

	@Test
	public void forgotPasswordMailsANewOne() {
		started();
		open(LoginActivity.class).findViewById(R.id.restore).performClick();
		ForgotPasswordActivity forgot = opened(ForgotPasswordActivity.class);
		((EditText) forgot.findViewById(R.id.email)).setText("jonas@example.com");
		forgot.findViewById(R.id.restore).performClick();
		LoginActivity login = opened(LoginActivity.class);
		assertTrue(shows(login, Texts.text("en", "restore_done", "email", "jonas@example.com")));
		// The password stored after recovery must differ from the old one and be contained in the
		// last mail sent to that address.
		String password = member("jonas@example.com").password;
		assertNotEquals("secret1", password);
		assertTrue(api.lastMail("jonas@example.com").contains(password));
	}

	@Test
	public void changeEmail() {
		signIn("leon@example.com", "secret1");
		ChangeEmailActivity change = open(ChangeEmailActivity.class);
		EditText email = change.findViewById(R.id.email);
		// The form arrives prefilled with the signed-in member's current address.
		assertEquals("leon@example.com", email.getText().toString());
		email.setText("leo@example.com");
		change.findViewById(R.id.change_email_button).performClick();
		waitFor("changed message", () -> shows(change, Texts.text("en", "email_changed")));
		// Finding the member by the new address with the old nickname shows the change landed on
		// that member's record.
		assertEquals("Leon", member("leo@example.com").nickname);
	}

	@Test
	public void changePassword() {
		signIn("irina@example.com", "secret1");
		ChangePasswordActivity change = open(ChangePasswordActivity.class);
		((EditText) change.findViewById(R.id.password)).setText("newpass1");
		((EditText) change.findViewById(R.id.rePassword)).setText("newpass1");
		change.findViewById(R.id.change_password_button).performClick();
		waitFor("changed message", () -> shows(change, Texts.text("en", "password_changed")));
		assertEquals("newpass1", member("irina@example.com").password);
	}

	@Test
	public void logout() {
		signIn("felix@example.com", "secret1");
		open(LogoutActivity.class);
		opened(LoginActivity.class);
		// After sign-out the session under the old token still exists but its user id is 0, and
		// the member is no longer online.
		assertFalse(Settings.isUserLogin());
		synchronized (api.state) {
			assertFalse(api.state.isOnline(api.state.memberByEmail("felix@example.com")));
			assertEquals(0, api.state.sessions.get(TestApp.token()).userId);
		}
	}

	@Test
	public void searchFiltersNarrowTheFeed() {
		signIn("boris@example.com", "secret1");
		SearchActivity search = open(SearchActivity.class);
		// Asks only for women aged from 45; the feed must then hold exactly two adapter items,
		// written as 1 + 1, and show the expected member.
		search.findViewById(R.id.looking_for).findViewWithTag("female").performClick();
		((EditText) search.findViewById(R.id.etAgeFrom)).setText("45");
		search.findViewById(R.id.btSearch).performClick();
		MainActivity main = opened(MainActivity.class);
		RecyclerView users = main.findViewById(R.id.users);
		waitFor("found people", () -> users.getAdapter().getItemCount() == 1 + 1);
		assertTrue(shows(main, "Greta"));
	}
}
