/*
 * Works the photo gallery, the image viewer, the photo upload and the crop editor against the stub
 * server's photos in api.state. Each test adds photos with Media.addPhoto at a known size, opens a
 * screen through the module launcher or the own profile, acts on it and then checks the stub's
 * likes, photo list or stored dimensions. The known sizes, such as 40x30 and 50x20, are how the
 * checks recognise the right bitmap or stored photo.
 */
package com.obberix.app.modules.media;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.app.modules.users.MyProfileActivity;
import com.obberix.application.Base;
import com.obberix.application.models.Messages;
import com.obberix.stub.Media;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GalleryJobsTest extends AppTestCase {

	/**
	 * GalleryActivity takes the owner's id, the photo's id as media_id and the name it shows.
	 */
	private static GalleryActivity gallery(String email, String name, Media.Photo photo) {
		Bundle data = new Bundle();
		synchronized (api.state) {
			data.putInt("user_id", api.state.memberByEmail(email).id);
		}
		data.putInt("media_id", photo.id);
		data.putString("user_name", name);
		Base.getInstance().startModuleActivity("media", "GalleryActivity", data);
		return opened(GalleryActivity.class);
	}

	private static int likes(Media.Photo photo) {
		synchronized (api.state) {
			return photo.likes.size();
		}
	}

	@Test
	public void likeAndUnlikeAPhoto() {
		Media.Photo photo = Media.addPhoto(api, "boris@example.com", 40, 30, "At the lake");
		signIn("anna@example.com", "secret1");
		GalleryActivity gallery = gallery("boris@example.com", "Boris", photo);
		waitFor("the photo", () -> shows(gallery, "Boris"));
		TextView count = gallery.findViewById(R.id.likesCount);
		// A new photo starts with no likes.
		assertEquals("0", count.getText().toString());
		gallery.findViewById(R.id.like).performClick();
		waitFor("the like", () -> count.getText().toString().equals("1"));
		assertEquals(1, likes(photo));
		// A second click on the same button removes the like.
		gallery.findViewById(R.id.like).performClick();
		waitFor("the unlike", () -> count.getText().toString().equals("0"));
		assertEquals(0, likes(photo));
	}

	@Test
	public void deleteMyPhoto() {
		Media.Photo first = Media.addPhoto(api, "clara@example.com", 40, 30, "First");
		Media.Photo second = Media.addPhoto(api, "clara@example.com", 40, 30, "Second");
		signIn("clara@example.com", "secret1");
		GalleryActivity gallery = gallery("clara@example.com", "Clara", second);
		waitFor("the photo", () -> shows(gallery, "Clara"));
		shadowOf(gallery).clickMenuItem(R.id.action_photo_delete);
		waitFor("deleted", () -> {
			synchronized (api.state) {
				return Media.photo(api.state, second.id) == null;
			}
		});
		synchronized (api.state) {
			// Only the photo that was shown is deleted; the other photo stays.
			assertTrue(api.state.photos.contains(first));
		}
	}

	@Test
	public void tapAPhotoToViewIt() {
		Media.Photo photo = Media.addPhoto(api, "felix@example.com", 40, 30, "Big");
		signIn("greta@example.com", "secret1");
		GalleryActivity gallery = gallery("felix@example.com", "Felix", photo);
		waitFor("the photo", () -> shows(gallery, "Felix"));
		long now = android.os.SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap on the photo, which opens
		// the full-size viewer.
		gallery.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 160, 250, 0));
		gallery.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 160, 250, 0));
		ViewImageActivity view = opened(ViewImageActivity.class);
		assertTrue(view.findViewById(R.id.lvImage).isShown());
		android.widget.ImageView image = view.findViewById(R.id.touchImageView);
		// A width of 40 shows the viewer loaded the photo's own 40x30 bitmap.
		waitFor("the image", () -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);
	}

	@Test
	public void uploadAPhotoFromMyProfile() throws Exception {
		signIn("hugo@example.com", "secret1");
		MyProfileActivity profile = open(MyProfileActivity.class);
		File file = new File(profile.getCacheDir(), "picked.png");
		// Writes a real 50x20 PNG into the cache so the picker result points at an existing file.
		ImageIO.write(new BufferedImage(50, 20, BufferedImage.TYPE_INT_RGB), "png", file);
		// Robolectric's MediaStore gives a blank bitmap of the size hinted for the Uri
		ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(file), 50, 20);
		profile.uploadPhoto();
		waitFor("the source dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult picker = shadowOf(profile).getNextStartedActivityForResult();
		shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		waitFor("the saved message", () -> shows(profile, "Image saved"));
		synchronized (api.state) {
			int hugo = api.state.memberByEmail("hugo@example.com").id;
			// The uploaded photo is stored for Hugo with the picked image's 50x20 size.
			assertTrue(api.state.photos.stream().anyMatch(photo -> photo.owner == hugo && photo.width == 50 && photo.height == 20));
		}
	}

	/** The crop window, the middle square of the turned photo, is sent in the turned photo's pixels. */
	@Test
	public void recropMyPhotoAfterATurn() {
		Media.Photo photo = Media.addPhoto(api, "elena@example.com", 40, 30, "Wide");
		signIn("elena@example.com", "secret1");
		Bundle data = new Bundle();
		data.putInt("id", photo.id);
		Base.getInstance().startModuleActivity("media", "EditImageGalleryActivity", data);
		EditImageGalleryActivity edit = opened(EditImageGalleryActivity.class);
		waitFor("the photo", () -> edit.findViewById(R.id.fabContainer).isShown());
		edit.findViewById(R.id.fabRotateLeft).performClick();
		// A left turn is reported by the crop view as 270 degrees.
		waitFor("the turn", () -> ((CropImageView) edit.findViewById(R.id.photoImageView)).getRotatedDegrees() == 270);
		synchronized (api.state) {
			// After the turn the stub already stores the photo as 30 wide by 40 high.
			assertEquals(Arrays.asList(30, 40), Arrays.asList(photo.width, photo.height));
		}
		edit.findViewById(R.id.fabSaveImage).performClick();
		waitFor("the saved message", () -> Arrays.asList(Messages.getInstance().get()).contains("Image saved"));
		// The saved crop is the middle square of the turned 30x40 photo, so 30 by 30.
		assertEquals(Arrays.asList(30, 30), Arrays.asList(photo.width, photo.height));
	}
}
