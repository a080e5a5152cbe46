package com.obberix.api;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.started;
import static com.obberix.app.TestApp.token;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.RequestParams;
import com.obberix.api.handlers.ApiResponseHandler;
import com.obberix.api.models.ApiMessage;
import com.obberix.app.MainActivity;
import com.obberix.app.R;
import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.ConnectActivity;
import com.obberix.application.ErrorActivity;
import com.obberix.stub.DatingApiServer;
import com.obberix.stub.Reply;
import com.obberix.stub.Texts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends AppTestCase {

	private static int memberOf(String token) {
		synchronized (api.state) {
			return api.state.sessions.get(token).userId;
		}
	}

	private static void forgetToken() {
		synchronized (api.state) {
			api.state.sessions.remove(token());
		}
	}

	@Test
	public void forgottenTokenIsRenewedAndTheCallRepeated() {
		signIn("anna@example.com", "secret1");
		String old = token();
		int anna = memberOf(old);
		forgetToken();
		MainActivity main = open(MainActivity.class);
		// Nikolai in the feed means the people call went through after the token was replaced.
		waitFor("people after a new token", () -> shows(main, "Nikolai"));
		assertNotEquals(old, token());
		assertEquals(anna, memberOf(token()));
	}

	@Test
	public void callsMadeWhileTheTokenIsRenewedGoOutWithTheNewOne() {
		signIn("clara@example.com", "secret1");
		forgetToken();
		List<String> pages = new ArrayList<>();
		for (int page = 1; page <= 2; page++) {
			// Both page calls start before any reply is handled, since replies only arrive while
			// waitFor runs the looper.
			UsersApiClient.getInstance().getUsers(new HashMap<>(), page, new UsersResponseHandler() {
				@Override
				public void onSuccess(User[] users, int count) {
					pages.add(users[0].getName());
				}
			});
		}
		waitFor("both pages", () -> pages.size() == 2);
		// Page 1 starts with Nikolai and page 2 with Anna, as in the home feed test; each handler
		// records only the first user.
		assertTrue(pages.contains("Nikolai") && pages.contains("Anna"));
	}

	@Test
	public void replyEnvelopeSplitsIntoErrorsAndMessages() {
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("email", "Wrong email");
		// A test method that needs a token, replying with an error list, a field error map, an
		// info text and a message.
		api.route("test/envelope", DatingApiServer.Access.TOKEN, call -> new Reply()
			.with("error", Arrays.asList("First", "Second"))
			.with("errors", fields)
			.with("info", "Note")
			.messages("Done"));
		started();
		List<String> errors = new ArrayList<>();
		List<String> messages = new ArrayList<>();
		ApiClient.getInstance().post("test/envelope", new RequestParams(), new ApiResponseHandler() {
			@Override
			public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errorList, ArrayList<ApiMessage> messageList) {
				for (ApiMessage error : errorList) {
					errors.add(error.getName() + "=" + error.getText());
				}
				for (ApiMessage message : messageList) {
					messages.add(message.getName() + "=" + message.getText());
				}
			}
		});
		waitFor("the reply", () -> !messages.isEmpty());
		// List entries take their index as name, map entries their key, and info its own key:
		// First at index 0 becomes 0=First, and the email field gives email=Wrong email.
		assertEquals(Arrays.asList("0=First", "1=Second", "email=Wrong email", "info=Note"), errors);
		assertEquals(Arrays.asList("0=Done"), messages);
	}

	@Test
	public void unknownMethodOpensThePageNotFound() {
		started();
		// A bare handler: the error screen checked below opens without any override here.
		ApiClient.getInstance().post("users/no_such_method", new RequestParams(), new ApiResponseHandler());
		ErrorActivity error = opened(ErrorActivity.class);
		assertTrue(shows(error, Texts.app("en").get("text_page_not_found")));
		error.findViewById(R.id.btHome).performClick();
		assertEquals(MainActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
	}

	/** The server's port takes no more connections (its queue is full): the app's connect times out. */
	@Test
	public void unreachableServerOpensTheConnectScreen() throws Exception {
		signIn("elena@example.com", "secret1");
		api.stop();
		ConnectActivity connect;
		List<Socket> queue = new ArrayList<>();
		try (ServerSocket blocked = new ServerSocket(DatingApiServer.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress())) {
			try {
				// Connects until one attempt times out, which means the queue is full; at most
				// five are tried.
				while (queue.size() < 5) {
					queue.add(new Socket());
					queue.get(queue.size() - 1).connect(blocked.getLocalSocketAddress(), 500);
				}
			} catch (SocketTimeoutException full) {
				// the queue is full
			}
			open(MainActivity.class);
			connect = opened(ConnectActivity.class);
		} finally {
			for (Socket socket : queue) {
				socket.close();
			}
			api.start(DatingApiServer.DEFAULT_PORT);
		}
		connect.findViewById(R.id.btConnect).performClick();
		MainActivity main = opened(MainActivity.class);
		waitFor("people", () -> shows(main, "Nikolai"));
	}

	/** Offline, a call opens the no-connection screen, whose button goes on only once the device is online again. */
	@Test
	public void offlineOpensTheConnectScreen() {
		signIn("elena@example.com", "secret1");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network is how the shadow reports the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		open(MainActivity.class);
		ConnectActivity connect = opened(ConnectActivity.class);
		connect.findViewById(R.id.btConnect).performClick();
		// While offline the button starts no screen.
		assertEquals(null, TestApp.nextStarted());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		connect.findViewById(R.id.btConnect).performClick();
		MainActivity main = opened(MainActivity.class);
		waitFor("people", () -> shows(main, "Nikolai"));
	}
}
