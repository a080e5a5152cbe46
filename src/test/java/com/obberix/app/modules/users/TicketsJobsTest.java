/*
 * Checks a member's support-ticket thread. One test seeds an admin message, replies from
 * TicketsActivity and counts the thread. The other sends a first message from SendTicketActivity.
 * Both count messages in api.state.tickets under its lock.
 */
package com.obberix.app.modules.users;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.stub.Tickets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Support tickets: the member reads the thread with the admin and answers it. */
@RunWith(RobolectricTestRunner.class)
public class TicketsJobsTest extends AppTestCase {

	/**
	 * Counts every stored ticket message whose userId is the member's id. The admin's reply is
	 * filed under the member too, so it counts.
	 */
	private static int thread(String email) {
		synchronized (api.state) {
			int id = api.state.memberByEmail(email).id;
			return (int) api.state.tickets.stream().filter(m -> m.userId == id).count();
		}
	}

	@Test
	public void readThreadAndReply() {
		// The admin's message is stored before sign-in, so the thread already holds it when the
		// screen loads.
		Tickets.adminReply(api, "boris@example.com", "How can we help?");
		signIn("boris@example.com", "secret1");
		TicketsActivity tickets = open(TicketsActivity.class);
		waitFor("admin's message", () -> shows(tickets, "How can we help?"));
		((EditText) tickets.findViewById(R.id.message)).setText("My photo is not shown");
		tickets.findViewById(R.id.send).performClick();
		// The reply appearing on screen shows the thread was reloaded or appended after sending.
		waitFor("reply in the thread", () -> shows(tickets, "My photo is not shown"));
		// Two messages: the admin's and the member's reply.
		assertEquals(2, thread("boris@example.com"));
	}

	@Test
	public void sendTicketFromItsForm() {
		signIn("anna@example.com", "secret1");
		SendTicketActivity form = open(SendTicketActivity.class);
		((EditText) form.findViewById(R.id.message)).setText("Hello admin");
		form.findViewById(R.id.send_ticket_button).performClick();
		// A fresh member's thread goes from none to one message once the form is sent.
		waitFor("ticket stored", () -> thread("anna@example.com") == 1);
	}
}
