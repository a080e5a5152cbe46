/*
 * Exercises a member's own profile screens under Robolectric: section and personal-data edits, the
 * country/region/city pickers in search, picture upload with turn and crop, activation in search,
 * and the field editor's JSON parsing. Each test seeds or reads api.state under its lock and
 * drives the real activities. Dialogs are reached through ShadowDialog, and waitFor is used
 * wherever results arrive asynchronously. The picture checks rely on a striped PNG whose blue band
 * shows where each turn and crop moves its pixels.
 */
package com.obberix.app.modules.users;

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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.AppTestCase;
import com.obberix.app.MainActivity;
import com.obberix.app.modules.services.PaymentActivity;
import com.obberix.application.fieldeditor.BaseField;
import com.obberix.application.fieldeditor.FieldFabric;
import com.obberix.application.fieldeditor.types.CheckboxField;
import com.obberix.application.fieldeditor.types.MultiselectField;
import com.obberix.application.fieldeditor.types.SelectField;
import com.obberix.application.models.LanguagePages;
import com.obberix.stub.Money;
import com.obberix.stub.State;
import com.obberix.stub.Users;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

/** One's own profile: edit, picture, activation in search, location picker. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends AppTestCase {

	/**
	 * Sets moderateLogos back to false after each test, so a test that turned it on does not
	 * change how the next one's logo is stored.
	 */
	@After
	public void settings() {
		synchronized (api.state) {
			api.state.moderateLogos = false;
		}
	}

	/**
	 * Looks a member up by email under the state lock.
	 */
	private static State.Member member(String email) {
		synchronized (api.state) {
			return api.state.memberByEmail(email);
		}
	}

	/** My profile with its sections loaded. */
	private static MyProfileActivity myProfile() {
		MyProfileActivity profile = open(MyProfileActivity.class);
		RecyclerView rows = profile.findViewById(R.id.rvProfile);
		// Waits for more than five adapter items, taken here as the sections having loaded.
		waitFor("the sections", () -> rows.getAdapter().getItemCount() > 5);
		return profile;
	}

	/** An 80x40 picture, white but for a blue strip at x 20-29: the left edge of its middle square. */
	private static byte[] picture() throws Exception {
		// With the strip at x 20 to 29 in an 80 by 40 image, the centred 40 by 40 square spans x
		// 20 to 59. The strip is therefore that square's left ten columns.
		BufferedImage image = new BufferedImage(80, 40, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 80; x++) {
			for (int y = 0; y < 40; y++) {
				// setRGB takes ARGB ints, and android.graphics.Color constants are ARGB ints, so
				// the same BLUE value can be compared after decoding.
				image.setRGB(x, y, x >= 20 && x < 30 ? Color.BLUE : Color.WHITE);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The avatar dialog's row. */
	private static void avatarChoice(MyProfileActivity profile, int item) {
		// The avatar dialog is opened by calling the activity's method directly, with no button
		// click.
		profile.changeAvatarDialog();
		// Waits until the latest dialog is a showing AlertDialog whose list has more rows than
		// item, so the click below hits an existing row.
		waitFor("the avatar dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() > item);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
	}

	private static BufferedImage logo(State.Member member) throws Exception {
		synchronized (api.state) {
			// Decodes the stored bytes of the member's logo. It expects a logo to exist for the
			// member.
			return ImageIO.read(new ByteArrayInputStream(api.state.logos.get(member.id).image));
		}
	}

	private static int logoVersion(State.Member member) {
		synchronized (api.state) {
			Users.Logo logo = api.state.logos.get(member.id);
			// A member with no logo counts as version 0. The picture test expects versions 1, 2
			// and 3 after the upload, the turn and the crop.
			return logo == null ? 0 : logo.version;
		}
	}

	/** Chooses the spinner's entry with this text once the spinner shows it. */
	private static void pick(Spinner spinner, String name) {
		// Returns false while the spinner is hidden or has no adapter, and keeps polling until an
		// item equals the name. Items are compared with String.equals, so the adapter must hold
		// strings.
		waitFor(name, () -> {
			if (!spinner.isShown() || spinner.getAdapter() == null) {
				return false;
			}
			for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
				if (spinner.getAdapter().getItem(i).equals(name)) {
					spinner.setSelection(i);
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void editASection() {
		signIn("clara@example.com", "secret1");
		RecyclerView rows = myProfile().findViewById(R.id.rvProfile);
		// the last section's edit button, above the message row
		row(rows, rows.getAdapter().getItemCount() - 2).findViewById(R.id.bt_edit).performClick();
		EditActivity edit = opened(EditActivity.class);
		RecyclerView fields = edit.findViewById(R.id.sections);
		// Five rows: the four fields filled below and the save row at index 4.
		waitFor("the fields", () -> fields.getAdapter().getItemCount() == 5);
		((EditText) row(fields, 0).findViewById(R.id.textarea)).setText("I like long walks");
		((Spinner) row(fields, 1).findViewById(R.id.select)).setSelection(2);
		row(fields, 2).findViewById(R.id.multiselect).performClick();
		waitFor("the choices", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		// Positions 0 and 2 are ticked and confirmed with the positive button. They are stored as
		// "1,3", each position plus one.
		choices.getListView().performItemClick(null, 0, 0);
		choices.getListView().performItemClick(null, 2, 0);
		choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Switch) row(fields, 3).findViewById(R.id.checkbox)).setChecked(true);
		row(fields, 4).findViewById(R.id.save).performClick();

		// Returning to MyProfileActivity marks the save as done, so the answers can be read
		// straight away.
		opened(MyProfileActivity.class);
		synchronized (api.state) {
			Map<String, String> answers = api.state.profileFields.get(member("clara@example.com").id);
			assertEquals("I like long walks", answers.get("about_me"));
			assertEquals("2", answers.get("relationship"));
			assertEquals("1,3", answers.get("interests"));
			assertEquals("1", answers.get("smoker"));
		}
	}

	@Test
	public void editPersonalData() {
		signIn("daniel@example.com", "secret1");
		RecyclerView rows = myProfile().findViewById(R.id.rvProfile);
		// Row 1's edit button opens the personal-data form with username, first name, age range
		// and location.
		row(rows, 1).findViewById(R.id.bt_edit).performClick();
		EditActivity edit = opened(EditActivity.class);
		((EditText) edit.findViewById(R.id.username)).setText("Danny");
		((EditText) edit.findViewById(R.id.fname)).setText("Daniel");
		((EditText) edit.findViewById(R.id.etAgeTo)).setText("40");
		// Saving waits until the city spinner is shown, so the location fields are loaded and sent
		// back with the rest.
		waitFor("the location", () -> ((Spinner) edit.findViewById(R.id.spCity)).isShown());
		edit.findViewById(R.id.bt_save).performClick();
		// The nickname is polled because the save is asynchronous. The other fields are read only
		// once it has changed.
		waitFor("the saved data", () -> {
			synchronized (api.state) {
				return member("daniel@example.com").nickname.equals("Danny");
			}
		});
		State.Member daniel = member("daniel@example.com");
		assertEquals("Daniel", daniel.fname);
		assertEquals(40, daniel.ageMax);
		// the picker sent the location back as it was: Berlin
		assertEquals("DE", daniel.idCountry);
		assertTrue(daniel.idCity > 0);
	}

	@Test
	public void chooseCountryRegionAndCityInSearch() {
		signIn("anna@example.com", "secret1");
		SearchActivity search = open(SearchActivity.class);
		// Each pick waits until its spinner is shown and lists the name, so country, region and
		// city are chosen in this order.
		pick(search.findViewById(R.id.spCountry), "Germany");
		pick(search.findViewById(R.id.spRegion), "Bavaria");
		pick(search.findViewById(R.id.spCity), "Munich");
		search.findViewById(R.id.btSearch).performClick();
		MainActivity main = opened(MainActivity.class);
		RecyclerView users = main.findViewById(R.id.users);
		// Two found members plus one extra adapter item.
		waitFor("found people", () -> users.getAdapter().getItemCount() == 2 + 1);
		assertTrue(shows(main, "Boris"));
		assertTrue(shows(main, "Leon"));
	}

	@Test
	public void changeCropAndTurnMyPicture() throws Exception {
		signIn("boris@example.com", "secret1");
		State.Member boris = member("boris@example.com");
		MyProfileActivity profile = myProfile();
		avatarChoice(profile, 0);
		// Choosing row 0 starts an activity for result, and its intent is captured so the result
		// can be delivered to it.
		ShadowActivity.IntentForResult picker = shadowOf(profile).getNextStartedActivityForResult();
		File file = new File(profile.getCacheDir(), "picked.png");
		Files.write(file.toPath(), picture());
		// Robolectric's MediaStore gives a blank bitmap of the size hinted for the Uri
		ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(file), 80, 40);
		// Delivers RESULT_OK with the file's Uri to the profile, as if a picker had returned it.
		shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Version 1 is the first upload. Its width of 80 shows it was stored at full size.
		waitFor("the uploaded picture", () -> logoVersion(boris) == 1);
		assertEquals(80, logo(boris).getWidth());
		synchronized (api.state) {
			// Replaces the stored image with the striped picture, so the turn and crop below act
			// on known pixels.
			api.state.logos.get(boris.id).image = picture();
		}

		// left turns it anticlockwise, on the screen and on the server: the blue strip runs along the bottom
		avatarChoice(profile, 2);
		EditPhotoActivity edit = opened(EditPhotoActivity.class);
		waitFor("the picture", () -> edit.findViewById(R.id.fabContainer).isShown());
		edit.findViewById(R.id.fabRotateLeft).performClick();
		waitFor("the turn", () -> logoVersion(boris) == 2);
		BufferedImage turned = logo(boris);
		// Turning an 80 by 40 image a quarter anticlockwise gives 40 by 80.
		assertEquals(Arrays.asList(40, 80), Arrays.asList(turned.getWidth(), turned.getHeight()));
		// An anticlockwise turn maps (x, y) to (y, 79 - x). Strip columns 20 to 29 become rows 59
		// down to 50, and (20, 55) lies inside them.
		assertEquals(Color.BLUE, turned.getRGB(20, 55));
		// The view reports a left quarter turn as 270 degrees.
		assertEquals(270, ((CropImageView) edit.findViewById(R.id.avatarImageView)).getRotatedDegrees());

		// the crop window, the largest square in the middle of the turned picture, is cut from it
		edit.findViewById(R.id.fabSaveImage).performClick();
		waitFor("the crop", () -> logoVersion(boris) == 3);
		BufferedImage cropped = logo(boris);
		// The largest square of a 40 by 80 image is 40 by 40, centred at rows 20 to 59.
		assertEquals(Arrays.asList(40, 40), Arrays.asList(cropped.getWidth(), cropped.getHeight()));
		// The strip at rows 50 to 59 moves to rows 30 to 39 of the crop, so y 35 is blue and y 5
		// is white.
		assertEquals(Color.BLUE, cropped.getRGB(20, 35));
		assertEquals(Color.WHITE, cropped.getRGB(20, 5));
	}

	/** Anna, out of search, with a picture: the activate button on her profile. */
	private static View activateButton() throws Exception {
		// Takes the member out of search and stores a 20 by 20 PNG as her logo. The logo's
		// moderation flag copies moderateLogos at the moment of the call, so a test must set that
		// flag before calling this.
		State.Member anna = member("anna@example.com");
		synchronized (api.state) {
			anna.activity = false;
			Users.Logo logo = new Users.Logo();
			BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			logo.image = out.toByteArray();
			logo.onModeration = api.state.moderateLogos;
			api.state.logos.put(anna.id, logo);
		}
		signIn("anna@example.com", "secret1");
		RecyclerView rows = myProfile().findViewById(R.id.rvProfile);
		// The activate button is in row 0. It must be shown before any test clicks it.
		View button = row(rows, 0).findViewById(R.id.activate_user);
		assertTrue(button.isShown());
		return button;
	}

	@Test
	public void activateWithABoughtService() throws Exception {
		synchronized (api.state) {
			// A bought service with the gid user_activate_in_search is what lets the click
			// activate without paying.
			Money.UserService bought = new Money.UserService();
			bought.serviceGid = "user_activate_in_search";
			Money.owned(api.state, member("anna@example.com")).services.add(bought);
		}
		View button = activateButton();
		button.performClick();
		// the profile shown again may have put another row in the button's place: the stand-in's state is waited for
		waitFor("activation", () -> {
			synchronized (api.state) {
				return member("anna@example.com").activity;
			}
		});
		waitFor("button hidden", () -> !button.isShown());
	}

	@Test
	public void activateWithoutTheServiceOpensItsPayment() throws Exception {
		// Without the service, the click opens PaymentActivity for that same service gid.
		activateButton().performClick();
		PaymentActivity payment = opened(PaymentActivity.class);
		assertEquals("user_activate_in_search", payment.getIntent().getStringExtra("service_gid"));
		synchronized (api.state) {
			// Opening the payment screen alone leaves the member inactive.
			assertFalse(member("anna@example.com").activity);
		}
	}

	@Test
	public void aPictureOnModerationKeepsMeOutOfSearch() throws Exception {
		synchronized (api.state) {
			// Set before activateButton, so the logo stored there is on moderation.
			api.state.moderateLogos = true;
		}
		View button = activateButton();
		button.performClick();
		// The button's context is the profile activity that shows the snackbar.
		Activity profile = (Activity) button.getContext();
		waitFor("the moderation notice", () -> profile.findViewById(com.google.android.material.R.id.snackbar_text) != null);
		// The expected text is looked up through LanguagePages, with the bundled string resource
		// as the default, as the screen would show it.
		assertEquals(LanguagePages.getInstance().get("text_logo_on_moderation", profile.getString(R.string.text_logo_on_moderation)),
				((TextView) profile.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
		synchronized (api.state) {
			assertFalse(member("anna@example.com").activity);
		}
	}

	/** The field editor's values as the server sends them, through JSON as the app reads it. */
	@Test
	public void fieldFabricReadsEachTypesValue() throws Exception {
		// Gson turns the JSON into a LinkedTreeMap, whose strings stay strings. The select's
		// value_int is the string "2", yet getCodeValue returns the number 2.
		Map<String, Object> select = new Gson().fromJson("{\"field_type\":\"select\",\"field_name\":\"relationship\",\"value\":\"Divorced\","
				+ "\"value_int\":\"2\",\"options\":{\"option\":{\"1\":\"Single\",\"2\":\"Divorced\"}}}", LinkedTreeMap.class);
		SelectField relationship = (SelectField) FieldFabric.loadField(select);
		assertEquals(2, relationship.getCodeValue());
		assertEquals("Divorced", relationship.getStringValue());
		assertEquals("relationship", relationship.getField());

		// Gson parses the numbers in value_array as doubles. The multiselect's code value still
		// comes out as the strings "1" and "3".
		Map<String, Object> multiselect = new Gson().fromJson("{\"field_type\":\"multiselect\",\"value_array\":[1,3],"
				+ "\"value\":{\"1\":\"Travel\",\"3\":\"Sport\"},\"options\":{\"option\":{\"1\":\"Travel\",\"2\":\"Music\",\"3\":\"Sport\"}}}", LinkedTreeMap.class);
		MultiselectField interests = (MultiselectField) FieldFabric.loadField(multiselect);
		assertEquals(Arrays.asList("1", "3"), Arrays.asList((String[]) interests.getCodeValue()));
		// The chosen labels are joined with ", " in the order of the value map.
		assertEquals("Travel, Sport", interests.getStringValue());

		// A checkbox with value "1" reads as true and shows "Yes".
		BaseField smoker = FieldFabric.loadField(new Gson().fromJson("{\"field_type\":\"checkbox\",\"value\":\"1\"}", LinkedTreeMap.class));
		assertEquals(Boolean.TRUE, ((CheckboxField) smoker).getValue());
		assertEquals("Yes", smoker.getStringValue());
	}
}
