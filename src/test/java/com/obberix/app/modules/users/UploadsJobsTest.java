/*
 * Covers files sent between members. One member picks a file from Downloads through the profile's
 * file dialog and sends it to another member. The tests check the stored upload, the refusal of a
 * format the site does not accept, the incoming and outgoing tabs, and downloading a received file
 * into Downloads. Uploads are seeded through FileUploads.send or counted in api.state.fileUploads
 * under its lock.
 */
package com.obberix.app.modules.users;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.row;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static com.obberix.app.modules.Social.member;
import static com.obberix.app.modules.Social.profile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.app.AppTestCase;
import com.obberix.stub.FileUploads;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Files between members: sent from a profile, listed incoming and outgoing, downloaded. */
@RunWith(RobolectricTestRunner.class)
public class UploadsJobsTest extends AppTestCase {

	/**
	 * The same bytes are written, sent and downloaded, so each step can be compared byte for byte.
	 */
	private static final byte[] NOTES = "Tickets for Saturday: row 7, seats 12 and 13.".getBytes(StandardCharsets.UTF_8);

	/**
	 * Runs before each test, so the file dialog and the download both find readable, mounted
	 * external storage.
	 */
	@Before
	public void storage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static int sent() {
		synchronized (api.state) {
			return api.state.fileUploads.size();
		}
	}

	/** Anna opens Boris's profile, the send-file action, Downloads, then taps the file. */
	private static void sendFromDownloads(String name) throws Exception {
		// The file is written to the public Downloads folder before sign-in, so the dialog lists
		// it when it opens.
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		Files.write(new File(downloads, name).toPath(), NOTES);
		signIn("anna@example.com", "secret1");
		ProfileActivity profile = profile("boris@example.com");
		shadowOf(profile).clickMenuItem(R.id.action_send_file);
		// the dialog asks for the site's formats as it opens, and refuses any file until they arrive
		Field field = ProfileActivity.class.getDeclaredField("fileDialog");
		field.setAccessible(true);
		OpenFileDialog dialog = (OpenFileDialog) field.get(profile);
		waitFor("the allowed formats", () -> dialog.allowedExtensions != null);
		// The file list is found by searching the dialog window's view tree.
		ListView files = list(dialog.dialog.getWindow().getDecorView());
		// the root: Gallery, Music, Pictures, Downloads, Movies, DCIM
		shadowOf(files).performItemClick(3);
		// After opening Downloads, its first entry must be the file just written.
		assertEquals(name, ((File) files.getItemAtPosition(0)).getName());
		shadowOf(files).performItemClick(0);
	}

	/**
	 * Searches depth first and returns the first ListView met, or null if there is none. A view
	 * that is not a ViewGroup fails the loop's instanceof test, so its search ends at once.
	 */
	private static ListView list(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = list(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void sendAFileFromAProfile() throws Exception {
		// Uploads may already be stored, so the count is taken first. The new upload is then read
		// at index before.
		int before = sent();
		sendFromDownloads("seats.txt");
		waitFor("the upload", () -> sent() == before + 1);
		FileUploads.Upload upload = api.state.fileUploads.get(before);
		assertEquals(member("anna@example.com").id, upload.senderId);
		assertEquals(member("boris@example.com").id, upload.userId);
		assertEquals("seats.txt", upload.fileName);
		assertArrayEquals(NOTES, upload.bytes);
		// The confirmation toast names the receiver.
		waitFor("the answer", () -> "The file has been sent to Boris".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aFormatTheSiteDoesNotTakeIsNotSent() throws Exception {
		int before = sent();
		sendFromDownloads("seats.exe");
		// The expected refusal text is read from the app's own string resources.
		String refusal = RuntimeEnvironment.getApplication().getString(R.string.error_not_allowed_format);
		waitFor("the refusal", () -> refusal.equals(ShadowToast.getTextOfLatestToast()));
		// The refused file leaves the number of uploads unchanged.
		assertEquals(before, sent());
	}

	@Test
	public void seeFilesReceivedAndSent() {
		// One upload is sent to the signed-in member and one is sent by him, so each tab has
		// exactly one counterpart to show.
		FileUploads.send(api, "anna@example.com", "boris@example.com", "seats.txt", NOTES);
		FileUploads.send(api, "boris@example.com", "clara@example.com", "map.txt", NOTES);
		signIn("boris@example.com", "secret1");
		UploadsActivity screen = open(UploadsActivity.class);
		waitFor("both tabs", () -> screen.getSupportFragmentManager().getFragments().size() == 2);
		// Fragment 0 is taken as the incoming tab and fragment 1 as the outgoing one.
		Fragment incoming = screen.getSupportFragmentManager().getFragments().get(0);
		Fragment outgoing = screen.getSupportFragmentManager().getFragments().get(1);
		waitFor("received", () -> shows(incoming.getView(), "Anna") && shows(incoming.getView(), "seats.txt"));
		waitFor("sent", () -> shows(outgoing.getView(), "Clara") && shows(outgoing.getView(), "map.txt"));
		// Each tab must leave out the other tab's counterpart.
		assertFalse(shows(incoming.getView(), "Clara"));
		assertFalse(shows(outgoing.getView(), "Anna"));
	}

	@Test
	public void downloadAFile() throws Exception {
		FileUploads.send(api, "anna@example.com", "boris@example.com", "ticket.txt", NOTES);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ticket.txt");
		// Checking that no file exists beforehand means the later check can only pass through the
		// download.
		assertFalse(saved.exists());
		signIn("boris@example.com", "secret1");
		UploadsActivity screen = open(UploadsActivity.class);
		// The incoming list is read straight after the screen opens. Its rows are awaited below.
		RecyclerView list = screen.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.uploads_list);
		waitFor("received", () -> shows(list, "ticket.txt"));
		row(list, 0).findViewById(R.id.downloadBtn).performClick();
		// Only the start of the toast is matched, and the null check keeps startsWith from running
		// before any toast has been shown.
		waitFor("the download", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("File has been"));
		assertTrue(saved.exists());
		// The saved file must hold exactly the bytes that were sent.
		assertArrayEquals(NOTES, Files.readAllBytes(saved.toPath()));
	}
}
