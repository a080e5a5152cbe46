/*
 * The host that runs the app on this machine: Robolectric stands in for the Android device.
 * It starts the stand-in servers, then the app from its launcher (the manifest's Application, then StartActivity), prints
 * what each screen shows, and plays the steps of a script file (-Dhost.script), one a line:
 *   click <text or id name>[ #n]   type <id name> <text>   select <list id name> <item text>
 *   date <yyyy-mm-dd> (in the open date picker, then OK)   menu <item id name> (drawer or toolbar)
 *   wait <seconds>   back
 * (" #n" picks the n-th view that shows the same text).
 * Screens the app opens are followed. Run it as the README says (mvn test -Dtest=AppHost).
 */
package com.obberix.host;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	private static DatingApiServer api;
	private Activity current;
	private int skip;
	private String lastToast;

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
				case "click":
					String key = step.substring(6);
					skip = key.matches(".* #\\d+") ? Integer.parseInt(key.substring(key.lastIndexOf('#') + 1)) - 1 : 0;
					click(find(current.getWindow().getDecorView(), skip > 0 ? key.substring(0, key.lastIndexOf(" #")) : key));
					break;
				case "type": ((EditText) view(parts[1])).setText(parts.length > 2 ? parts[2] : ""); break;
				case "select": select((AdapterView<?>) view(parts[1]), parts[2]); break;
				case "date":
					String[] ymd = parts[1].split("-");
					DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
					picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
					picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					break;
				case "menu":
					int item = id(parts[1]);
					NavigationView drawer = (NavigationView) view("nav_view");
					if (drawer != null && drawer.getMenu().findItem(item) != null) drawer.getMenu().performIdentifierAction(item, 0);
					else if (!Shadows.shadowOf(current).clickMenuItem(item)) throw new IllegalArgumentException("no menu item " + parts[1]);
					break;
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

	private int id(String name) {
		return current.getResources().getIdentifier(name, "id", current.getPackageName());
	}

	private View view(String idName) {
		return current.findViewById(id(idName));
	}

	/** Picks the item that reads the given text, as a tap on it in the open list would. */
	private void select(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
				list.setSelection(i);
				return;
			}
		}
		throw new IllegalArgumentException(text + " is not in the list");
	}

	/** A tap lands on the text's row or button: the nearest view that takes clicks. */
	private void click(View view) {
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
		view.performClick();
	}

	private View find(View view, String key) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if ((view.getId() != View.NO_ID && key.equals(name(view)))
				|| (view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString()))) {
			if (skip-- == 0) return view;
		}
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
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) System.out.println("(toast) " + toast);
		lastToast = toast;
		print(current.getWindow().getDecorView(), "");
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			String hint = view instanceof EditText && ((EditText) view).getHint() != null ? " (" + ((EditText) view).getHint() + ")" : "";
			if (((TextView) view).getError() != null) hint += " ! " + ((TextView) view).getError();
			if (!text.isEmpty() || view instanceof EditText)
				System.out.println(indent + (view instanceof EditText ? "[" + text + "]" + hint : text) + "  #" + name(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + " ");
		}
	}
}
