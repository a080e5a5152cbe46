/*
 * The host that runs the app on this machine: Robolectric stands in for the Android device.
 * It starts the stand-in servers, then the app from its launcher (the manifest's Application, then StartActivity), prints
 * what each screen shows, and plays the steps of a script file (-Dhost.script), one a line:
 *   click <text or id name>     type <id name> <text>     wait <seconds>     back
 * Screens the app opens are followed. Run it as the README says (mvn test -Dtest=AppHost).
 */
package com.obberix.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obberix.app.StartActivity;
import com.obberix.stub.DatingApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	private static DatingApiServer api;
	private Activity current;

	/** Before the app's process starts, as on a device whose servers are up. */
	@BeforeClass
	public static void startServers() throws Exception {
		api = new DatingApiServer();
		api.start(DatingApiServer.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServers() {
		api.stop();
	}

	@Test
	public void run() throws Exception {
		current = Robolectric.buildActivity(StartActivity.class).setup().get();
		settle(3);
		print();
		String script = System.getProperty("host.script", "");
		List<String> steps = script.isEmpty() ? new ArrayList<>() : Files.readAllLines(Paths.get(script));
		for (String step : steps) {
			step = step.trim();
			if (step.isEmpty() || step.startsWith("#")) continue;
			System.out.println("> " + step);
			String[] parts = step.split(" ", 3);
			switch (parts[0]) {
				case "click": find(current.getWindow().getDecorView(), step.substring(6)).performClick(); break;
				case "type": ((EditText) find(current.getWindow().getDecorView(), parts[1])).setText(parts.length > 2 ? parts[2] : ""); break;
				case "wait": settle(Double.parseDouble(parts[1])); break;
				case "back": current.onBackPressed(); break;
				default: throw new IllegalArgumentException("unknown step: " + step);
			}
			settle(2);
			print();
		}
	}

	/** Runs the main looper for the given seconds, so replies from other threads arrive, and follows new screens. */
	private void settle(double seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null && current != null) next = Shadows.shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
					current = Robolectric.buildActivity(type, next).setup().get();
				} catch (ClassNotFoundException e) {
					System.out.println("(the app opened " + next.getComponent().getClassName() + ", which is not built)");
				}
				continue;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	private View find(View view, String key) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view.getId() != View.NO_ID && key.equals(name(view))) return view;
		if (view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), key);
				if (found != null) return found;
			}
		}
		if (view == current.getWindow().getDecorView()) throw new IllegalArgumentException("nothing shows " + key);
		return null;
	}

	private String name(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Exception e) {
			return "";
		}
	}

	private void print() {
		System.out.println("== " + current.getClass().getSimpleName() + " ==");
		print(current.getWindow().getDecorView(), "");
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			String hint = view instanceof EditText && ((EditText) view).getHint() != null ? " (" + ((EditText) view).getHint() + ")" : "";
			if (!text.isEmpty() || !hint.isEmpty())
				System.out.println(indent + (view instanceof EditText ? "[" + text + "]" + hint : text) + "  #" + name(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + " ");
		}
	}
}
