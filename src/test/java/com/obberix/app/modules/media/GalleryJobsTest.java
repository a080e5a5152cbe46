package com.obberix.app.modules.media;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.TextView;

import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.application.Base;
import com.obberix.stub.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryJobsTest extends AppTestCase {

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
		assertEquals("0", count.getText().toString());
		gallery.findViewById(R.id.like).performClick();
		waitFor("the like", () -> count.getText().toString().equals("1"));
		assertEquals(1, likes(photo));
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
			assertTrue(api.state.photos.contains(first));
		}
	}

	@Test
	public void rotateMyPhotoLeft() {
		Media.Photo photo = Media.addPhoto(api, "daniel@example.com", 40, 30, "Wide");
		signIn("daniel@example.com", "secret1");
		Bundle data = new Bundle();
		data.putInt("id", photo.id);
		Base.getInstance().startModuleActivity("media", "EditImageGalleryActivity", data);
		EditImageGalleryActivity edit = opened(EditImageGalleryActivity.class);
		edit.findViewById(R.id.fabRotateLeft).performClick();
		waitFor("the turned photo", () -> {
			synchronized (api.state) {
				return photo.width == 30;
			}
		});
		assertEquals(40, photo.height);
	}

	@Test
	public void tapAPhotoToViewIt() {
		Media.Photo photo = Media.addPhoto(api, "felix@example.com", 40, 30, "Big");
		signIn("greta@example.com", "secret1");
		GalleryActivity gallery = gallery("felix@example.com", "Felix", photo);
		waitFor("the photo", () -> shows(gallery, "Felix"));
		long now = android.os.SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 160, 250, 0));
		gallery.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 160, 250, 0));
		ViewImageActivity view = opened(ViewImageActivity.class);
		assertTrue(view.findViewById(R.id.lvImage).isShown());
		android.widget.ImageView image = view.findViewById(R.id.touchImageView);
		waitFor("the image", () -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);
	}
}
