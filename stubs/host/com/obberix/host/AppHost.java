/*
 * The host that runs the app on this machine: Robolectric stands in for the Android device.
 * It starts the stand-in servers, then the app from its launcher (the manifest's Application, then StartActivity), prints
 * what each screen shows, and plays the steps of a script file (-Dhost.script), one a line:
 *   click <text or id name>[ #n]   type <id name or hint> <text>   select <list id name> <item text>
 *   date <yyyy-mm-dd> (in the open date picker, then OK)   menu <item id name> (drawer or toolbar)
 *   check <text or id name>[ #n] (ticks or unticks)   item <list or layout id name> <n> (taps its n-th item)
 *   pick <file path> (answers the screen's last request for a picture or file with a copy of that file)
 *   location <latitude> <longitude> (where the device is)   marker <n> (taps the n-th marker of the screen's map)
 *   network off|on (the device loses or regains its connection)   wait <seconds>   back
 *   push <key=value&key=value...> (a push message with those data, as the device's Play services process delivers it)
 *   notification <n> (taps the n-th notification the app has posted)
 * (" #n" picks the n-th view that shows the same text). Time passes on the device as it does here.
 * -Dhost.money=<amount> puts that much into each member's balance; -Dhost.confirm=<code>: registration asks for the
 * mailed confirmation code, which is that code.
 * Screens the app opens are followed (back to the one below when one finishes), an open dialog takes the steps, and
 * the permissions the app asks for are allowed. Run it as the README says (mvn test -Dtest=AppHost).
 */
package com.obberix.host;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;
import com.obberix.app.StartActivity;
import com.obberix.stub.DatingApiServer;
import com.obberix.stub.chat.ChatServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	private static DatingApiServer api;
	private static ChatServer chat;
	private Activity current;
	/** The screens not finished, the current one last, as the system's task keeps them. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private int skip;
	private int toastsPrinted;
	/** The snackbars shown since the last print (a step prints them even when they have gone), and those printed. */
	private final Set<TextView> messages = new LinkedHashSet<>(), printed = new HashSet<>();
	/** The device's and this machine's time when the step began: the device's clock follows this one from there. */
	private long stepBegan = SystemClock.uptimeMillis(), stepBeganHere = System.currentTimeMillis();
	private String lastNotifications = "";
	/** The last screen the app asked for without naming it (a gallery, file chooser or camera). */
	private Intent asked;
	private ShadowActivity.PermissionsRequest allowed;

	/** Before the app's process starts, as on a device whose servers are up. */
	@BeforeClass
	public static void startServers() throws Exception {
		api = new DatingApiServer();
		// -Dhost.money=<amount>: the site puts that much into each member's balance, to try what costs money
		double money = Double.parseDouble(System.getProperty("host.money", "0"));
		api.state.members.values().forEach(member -> api.addMoney(member.email, money));
		api.state.confirmCode = System.getProperty("host.confirm");
		api.setConfirmRegistration(api.state.confirmCode != null);
		api.start(DatingApiServer.DEFAULT_PORT);
		chat = new ChatServer();
		chat.start();
	}

	@AfterClass
	public static void stopServers() {
		chat.stop();
		api.stop();
	}

	@Test
	public void run() throws Exception {
		screens.add(show(Robolectric.buildActivity(StartActivity.class)));
		current = screens.get(0).get();
		settle(3);
		print();
		String script = System.getProperty("host.script", "");
		List<String> steps = script.isEmpty() ? new ArrayList<>() : Files.readAllLines(Paths.get(script));
		for (String step : steps) {
			step = step.trim();
			if (step.isEmpty() || step.startsWith("#")) continue;
			System.out.println("> " + step);
			stepBegan = SystemClock.uptimeMillis();
			stepBeganHere = System.currentTimeMillis();
			String[] parts = step.split(" ", 3);
			switch (parts[0]) {
				case "click":
				case "check":
					String key = step.substring(6).replaceAll(" #\\d+$", "");
					skip = key.length() < step.length() - 6 ? Integer.parseInt(step.substring(step.lastIndexOf('#') + 1)) - 1 : 0;
					View found = find(root(), key);
					if (parts[0].equals("check")) ((CompoundButton) found).performClick();
					else click(found);
					break;
				case "item": item(view(parts[1]), Integer.parseInt(parts[2]) - 1); break;
				case "pick": pick(new File(step.substring(5))); break;
				case "type":
					EditText field = view(parts[1]) != null ? (EditText) view(parts[1]) : hinted(root(), step.substring(5));
					String label = view(parts[1]) != null ? parts[1] : field.getHint().toString();
					field.setText(step.length() > 6 + label.length() ? step.substring(6 + label.length()) : "");
					break;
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
					else if (!Shadows.shadowOf(current).clickMenuItem(item)) System.out.println("(the screen did not take " + parts[1] + ")");
					break;
				case "wait": settle(Double.parseDouble(parts[1])); break;
				case "network":
					ConnectivityManager connectivity = (ConnectivityManager) current.getSystemService(Context.CONNECTIVITY_SERVICE);
					Shadows.shadowOf(connectivity).setActiveNetworkInfo(parts[1].equals("on")
							? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
					break;
				case "push":
					Map<String, String> data = new LinkedHashMap<>();
					for (String pair : step.substring(5).split("&")) data.put(pair.split("=", 2)[0], URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
					push(data);
					break;
				case "notification":
					NotificationManager notifications = (NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE);
					Shadows.shadowOf(notifications).getAllNotifications().get(Integer.parseInt(parts[1]) - 1).contentIntent.send();
					break;
				case "back": current.onBackPressed(); break;
				case "location":
					Location here = new Location(LocationManager.GPS_PROVIDER);
					here.setLatitude(Double.parseDouble(parts[1]));
					here.setLongitude(Double.parseDouble(parts[2]));
					here.setTime(System.currentTimeMillis());
					LocationManager locations = (LocationManager) current.getSystemService(Context.LOCATION_SERVICE);
					Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
					Shadows.shadowOf(locations).simulateLocation(here);
					break;
				case "marker":
					int marker = Integer.parseInt(parts[1]) - 1;
					map(((FragmentActivity) current).getSupportFragmentManager()).getMapAsync(map -> map.clickMarker(map.getMarkers().get(marker)));
					break;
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
			// the device's clock runs as this one does, never ahead, so what the app posts for later comes due on time (BackendManager's polling)
			long behind = stepBegan + System.currentTimeMillis() - stepBeganHere - SystemClock.uptimeMillis();
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
			snackbars(current.getWindow().getDecorView(), messages);
			Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null && current != null) next = Shadows.shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() == null) asked = next;
			if (next != null && next.getComponent() != null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
					if (!current.isFinishing()) screens.get(screens.size() - 1).pause();
					screens.add(show(Robolectric.buildActivity(type, next)));
					current = screens.get(screens.size() - 1).get();
				} catch (ClassNotFoundException e) {
					System.out.println("(the app opened " + next.getComponent().getClassName() + ", which is not built)");
				}
				continue;
			}
			ShadowActivity.PermissionsRequest asking = Shadows.shadowOf(current).getLastRequestedPermission();
			if (asking != null && asking != allowed) {
				System.out.println("(allowed) " + String.join(", ", asking.requestedPermissions));
				allowed = asking;
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asking.requestedPermissions);
				current.onRequestPermissionsResult(asking.requestCode, asking.requestedPermissions, new int[asking.requestedPermissions.length]);
			}
			screens.removeIf(screen -> screen.get().isFinishing());
			if (current.isFinishing() && !screens.isEmpty()) {
				Activity finished = current;
				current = screens.get(screens.size() - 1).resume().get();
				try {
					Shadows.shadowOf(current).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
				} catch (RuntimeException notStartedForResult) {
				}
				continue;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	/** As the system shows a screen: one that finishes in its onCreate is neither started nor resumed (the tests' too). */
	public static <T extends Activity> ActivityController<T> show(ActivityController<T> screen) {
		return screen.create().get().isFinishing() ? screen : screen.start().postCreate(null).resume().visible().topActivityResumed(true);
	}

	/**
	 * A push as the device's Play services process delivers it: a broadcast to the app's receiver (firebase-messaging's),
	 * which has the system start the app's messaging service; the system's part, running that service, is here. Returns
	 * once the service has handled the push (tests deliver theirs with it too).
	 */
	public static void push(Map<String, String> data) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		data.forEach(push::putExtra);
		app.sendOrderedBroadcast(push, null);
		long end = System.currentTimeMillis() + 10000;
		Intent started;
		while ((started = Shadows.shadowOf(app).getNextStartedService()) == null || !"com.google.firebase.MESSAGING_EVENT".equals(started.getAction())) {
			if (System.currentTimeMillis() > end) throw new IllegalStateException("the app's receiver started no messaging service");
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Service service = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().startCommand(0, 1).get();
		while (!Shadows.shadowOf(service).isStoppedBySelf()) Thread.sleep(20);
	}

	/** The map fragment of the screen, within its fragments. */
	private SupportMapFragment map(FragmentManager fragments) {
		for (Fragment fragment : fragments.getFragments()) {
			SupportMapFragment map = fragment instanceof SupportMapFragment ? (SupportMapFragment) fragment : map(fragment.getChildFragmentManager());
			if (map != null) return map;
		}
		return null;
	}

	private int id(String name) {
		return current.getResources().getIdentifier(name, "id", current.getPackageName());
	}

	private View view(String idName) {
		return root().findViewById(id(idName));
	}

	/** Where taps land: the open dialog, else the screen. */
	private View root() {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
	}

	/** The field (one without an id, such as a card widget's) whose hint the step's words start with. */
	private EditText hinted(View view, String words) {
		if (view instanceof EditText && ((EditText) view).getHint() != null && words.startsWith(((EditText) view).getHint() + " ")) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = hinted(((ViewGroup) view).getChildAt(i), words);
			if (found != null) return found;
		}
		return null;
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

	/** A tap on the n-th item of a list (AdapterView, RecyclerView), or on the n-th view that takes taps in a layout. */
	private void item(View list, int n) {
		if (list instanceof AdapterView) {
			AdapterView<?> items = (AdapterView<?>) list;
			View row = items.getChildAt(n - items.getFirstVisiblePosition());
			items.performItemClick(row != null ? row : items.getAdapter().getView(n, null, items), n, items.getItemIdAtPosition(n));
		} else if (list instanceof RecyclerView) {
			((RecyclerView) list).scrollToPosition(n);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			tappable(((RecyclerView) list).getLayoutManager().findViewByPosition(n), new ArrayList<>()).get(0).performClick();
		} else {
			tappable(list, new ArrayList<>()).get(n).performClick();
		}
	}

	/** The views that take taps, in screen order, without those inside another. */
	private List<View> tappable(View view, List<View> found) {
		if (view.getVisibility() != View.VISIBLE) return found;
		if (view.hasOnClickListeners()) found.add(view);
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tappable(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	/**
	 * As a gallery or file manager would: the file, copied into the app's storage, comes back as a content Uri (its path
	 * in the DATA column that MediaStore's rows have); a camera writes it where the app told it to and answers with no data.
	 */
	private void pick(File file) throws Exception {
		File copy = new File(current.getFilesDir(), file.getName());
		Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		byte[] bytes = Files.readAllBytes(copy.toPath());
		Uri picked = Uri.parse("content://com.obberix.host.gallery/" + copy.getName());
		Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ShadowContentResolver resolver = Shadows.shadowOf(current.getContentResolver());
		resolver.registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));
		// Robolectric decodes any picture as 100x100 unless told its size
		BufferedImage image = ImageIO.read(copy);
		if (image != null) ShadowBitmapFactory.provideWidthAndHeightHints(picked, image.getWidth(), image.getHeight());
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
		row.setResults(new Object[][] {{copy.getAbsolutePath()}});
		resolver.setCursor(picked, row);
		if (output != null) {
			try (OutputStream out = current.getContentResolver().openOutputStream(output)) {
				out.write(bytes);
			}
		}
		Shadows.shadowOf(current).receiveResult(asked, Activity.RESULT_OK, output != null ? null : new Intent().setData(picked));
	}

	/** A tap lands on the text's row or button: the nearest view that takes clicks, or the row of a list. */
	private void click(View view) {
		while (!view.hasOnClickListeners() && !(view instanceof CompoundButton) && view.getParent() instanceof View) {
			if (view.getParent() instanceof AdapterView && !(view.getParent() instanceof android.widget.Spinner)) {
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				item(list, list.getPositionForView(view));
				return;
			}
			view = (View) view.getParent();
		}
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
		if (view == view.getRootView()) throw new IllegalArgumentException("nothing shows " + key);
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
		List<Toast> toasts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsPrinted < toasts.size(); toastsPrinted++)
			System.out.println("(toast) " + ReflectionHelpers.getField(Shadows.shadowOf(toasts.get(toastsPrinted)), "text"));
		Set<TextView> onScreen = snackbars(current.getWindow().getDecorView(), new LinkedHashSet<>());
		messages.removeAll(onScreen);
		for (TextView message : messages) System.out.println("(message) " + message.getText());
		messages.clear();
		printed.addAll(onScreen);
		StringBuilder notified = new StringBuilder();
		List<Notification> posted = Shadows.shadowOf((NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (int i = 0; i < posted.size(); i++)
			notified.append("(notification ").append(i + 1).append(") ").append(posted.get(i).extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(posted.get(i).extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		if (!notified.toString().equals(lastNotifications)) System.out.print(notified);
		lastNotifications = notified.toString();
		print(current.getWindow().getDecorView(), "");
		if (root() != current.getWindow().getDecorView()) {
			System.out.println("-- dialog --");
			print(root(), "");
		}
	}

	/** Adds the snackbars on screen that no step has printed yet. */
	private Set<TextView> snackbars(View view, Set<TextView> found) {
		if (view.getVisibility() == View.VISIBLE && view.getId() == com.google.android.material.R.id.snackbar_text && !printed.contains(view)) found.add((TextView) view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) snackbars(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			if (view instanceof CompoundButton) text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
			String hint = view instanceof EditText && ((EditText) view).getHint() != null ? " (" + ((EditText) view).getHint() + ")" : "";
			if (((TextView) view).getError() != null) hint += " ! " + ((TextView) view).getError();
			if (!text.isEmpty() || view instanceof EditText)
				System.out.println(indent + (view instanceof EditText ? "[" + text + "]" + hint : text) + "  #" + name(view));
		}
		if (view instanceof Toolbar) {
			Menu menu = ((Toolbar) view).getMenu();
			List<String> items = new ArrayList<>();
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible()) items.add(menu.getItem(i).getTitle() + " #" + current.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
			}
			if (!items.isEmpty()) System.out.println(indent + "(menu) " + String.join(", ", items));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + " ");
		}
	}
}
