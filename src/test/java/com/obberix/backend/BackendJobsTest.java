/*
 * Runs the background polling through Robolectric. A boot broadcast starts BackendService, and the
 * test adds two messages and some money to the test server's state. It then advances the main
 * looper until the menu badge and the account show them. The second test feeds unread counts
 * straight into IndicatorsRequest.handler and counts toasts. The static
 * ApplicationDating.newMessagesCountForNotify carries state between tests, so the second test
 * resets it.
 */
package com.obberix.backend;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obberix.app.AppTestCase;
import com.obberix.app.ApplicationDating;
import com.obberix.app.TestApp;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.application.Base;
import com.obberix.application.models.MainMenu;
import com.obberix.application.models.Settings;
import com.obberix.application.util.Utils;
import com.obberix.stub.Im;
import com.obberix.stub.Texts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest extends AppTestCase {

	@Test
	public void bootStartsTheServiceAndPollingShowsBadgesAndBalance() {
		signIn("maria@example.com", "secret1");
		Application app = RuntimeEnvironment.getApplication();
		// Drains the services already started, so the next started service comes from the boot
		// broadcast.
		while (shadowOf(app).getNextStartedService() != null) {
			// the app's own start of the service
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast to its receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BackendService.class.getName(), started.getComponent().getClassName());
		// Creates the service and runs its start command with that intent.
		Robolectric.buildService(BackendService.class, started).create().startCommand(0, 1);

		// Holds api.state's lock while both messages are added, so the state changes as one step.
		synchronized (api.state) {
			Im.send(api.state, api.state.memberByEmail("nikolai@example.com").id, api.state.memberByEmail("maria@example.com").id, "Hello");
			Im.send(api.state, api.state.memberByEmail("leon@example.com").id, api.state.memberByEmail("maria@example.com").id, "Hi");
		}
		api.addMoney("maria@example.com", 25);

		// time passes (a second a step) until the next round of the 60-second polling
		waitFor("messages badge", () -> {
			// Each check advances the looper clock by one second, which runs the delayed polling
			// posts as they come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// The badge reads 2, one for each of the two messages sent to maria.
			return MainMenu.getInstance().getIndicator("im").equals("2");
		});
		assertEquals(Texts.app("en").get("new_messages"), ShadowToast.getTextOfLatestToast());
		waitFor("balance", () -> AuthUser.getInstance().getAccount() == 25);
		assertEquals(25, Utils.toDouble(Settings.getInstance().getUserData().get("account")), 0);
	}

	/** Unread messages 3, then 1 (two read), then 2: the new one is told again. */
	@Test
	public void aNewMessageAfterSomeWereReadIsToldAgain() {
		signIn("jonas@example.com", "secret1");
		// IndicatorsRequest is an inner class, so it is built on the running ApplicationDating
		// instance.
		ApplicationDating.IndicatorsRequest poll = ((ApplicationDating) Base.getInstance()).new IndicatorsRequest();
		try {
			poll.handler(Collections.singletonMap("newMessages", (Object) 3));
			poll.handler(Collections.singletonMap("newMessages", (Object) 1));
			int toasts = ShadowToast.shownToastCount();
			// The count rises from 1 to 2, so exactly one more toast is expected.
			poll.handler(Collections.singletonMap("newMessages", (Object) 2));
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(Texts.app("en").get("new_messages"), ShadowToast.getTextOfLatestToast());
		} finally {
			// kept across tests (a static): the next test starts from no unread messages
			ApplicationDating.newMessagesCountForNotify = 0;
		}
	}
}
