/*
 * Checks that a member can report another member for spam and that a second report of the same
 * member is refused. The helper walks the real screens: profile, then the spam menu item, then
 * SpamActivity's form and its send button. The test then reads the stored report from api.state
 * under its lock.
 */
package com.obberix.app.modules.spam;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static com.obberix.app.modules.Social.member;
import static com.obberix.app.modules.Social.profile;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.app.modules.users.ProfileActivity;
import com.obberix.stub.Social;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpamJobsTest extends AppTestCase {

	/**
	 * Opens the target's profile through Social.profile, chooses the spam action, fills the reason
	 * spinner and the message, and sends. It returns the form without waiting for any answer, so
	 * each caller waits for its own outcome.
	 */
	private static SpamActivity report(String about, int reason, String message) {
		ProfileActivity profile = profile(about);
		shadowOf(profile).clickMenuItem(R.id.action_spam_mark);
		SpamActivity form = opened(SpamActivity.class);
		Spinner reasons = form.findViewById(R.id.reason);
		// The selection is set only after the spinner holds every entry of Social.REASONS, so the
		// index passed in is in range.
		waitFor("reasons", () -> reasons.getCount() == Social.REASONS.length);
		reasons.setSelection(reason);
		((EditText) form.findViewById(R.id.message)).setText(message);
		form.findViewById(R.id.send_report_button).performClick();
		return form;
	}

	@Test
	public void reportAUserWithAReason() {
		signIn("jonas@example.com", "secret1");
		report("maria@example.com", 2, "Photos of someone else");
		// The report is stored asynchronously, so its count is polled under the state lock until
		// it reaches one.
		waitFor("report", () -> {
			synchronized (api.state) {
				return api.state.spamReports.size() == 1;
			}
		});
		Social.SpamReport report = api.state.spamReports.get(0);
		// "users_object" is the type stored for a report about a member.
		assertEquals("users_object", report.typeGid);
		assertEquals(member("maria@example.com").id, report.objectId);
		// The reason is picked by spinner position 2 and stored as id 3, i.e. position plus one.
		assertEquals(3, report.reasonId);
		assertEquals("Photos of someone else", report.message);
		assertEquals(member("jonas@example.com").id, report.reporterId);

		// a second report of the same member is refused, and the form says so
		SpamActivity again = report("maria@example.com", 0, "again");
		waitFor("refusal", () -> shows(again, "You have reported this already"));
		// The refusal leaves the single earlier report as the only one stored.
		assertEquals(1, api.state.spamReports.size());
	}
}
