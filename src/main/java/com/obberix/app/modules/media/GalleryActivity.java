/*
 * Shows one user's gallery as a swipeable sequence of photos, opened at a requested media item.
 * onCreate reads user_id, media_id and user_name from the intent extras and goes back to the main
 * activity when any of them is missing. It then asks MediaApiClient for the user's gallery, and
 * the success handler builds one GalleryPhoto per Media and finds the index of the requested id.
 * The field position is shared state that showPhoto updates after the first load, after each
 * fade-in and after a delete. Each update redraws the "n of m" title and invalidates the options
 * menu, so the owner or spam actions always match the visible photo. Swipes and taps reach a
 * GestureDetector through dispatchTouchEvent, and a tap outside the likes box and the toolbar
 * opens the photo full screen in ViewImageActivity.
 */
package com.obberix.app.modules.media;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.obberix.app.modules.media.api.MediaApiClient;
import com.obberix.app.modules.media.handlers.MediaResponseHandler;
import com.obberix.app.modules.media.models.GalleryPhoto;
import com.obberix.app.modules.media.models.Media;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

public class GalleryActivity extends BaseActivity {

    /**
     * Total gallery size reported by the server; used as the "m" in the title and decremented
     * after each successful delete.
     */
    private int count = 0;
    private int userId = 0;
    private String userName;
    /**
     * True when the gallery belongs to the signed-in user; chooses the owner menu over the spam
     * menu and is passed to every GalleryPhoto.
     */
    private boolean edit = false;

    private ViewFlipper mPhotos;
    private ArrayList<GalleryPhoto> photos = new ArrayList<>();
    /**
     * Index of the current photo; the code uses the same index for photos and for the child of
     * mPhotos, so both must stay in the same order.
     */
    private int position = 0;

    private GestureDetector detector;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The detector is fed from dispatchTouchEvent, so swipes are seen anywhere on the screen,
        // not only on the flipper.
        detector = new GestureDetector(this, new SwipeGestureDetector());

        mPhotos = (ViewFlipper)findViewById(R.id.photos);
        // The animation listener below is attached to the object returned by getInAnimation(), so
        // the in-animation has to be set before that call.
        mPhotos.setInAnimation(this, android.R.anim.fade_in);
        mPhotos.setOutAnimation(this, android.R.anim.fade_out);

        mPhotos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (photos.size() == 0) return false;
                return false;
            }
        });

        // showNext and showPrevious change the displayed child without touching position, so
        // position is re-synced from the flipper when the fade-in ends.
        mPhotos.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}

            // The fade-in has finished, so the displayed child is now the current photo.
            public void onAnimationEnd(Animation animation) {
                showPhoto(mPhotos.getDisplayedChild());
            }

            public void onAnimationRepeat(Animation animation) {}
        });

        Bundle args = this.getIntent().getExtras();

        // Without extras there is nothing to load, so the app returns to its main screen and the
        // rest of setup is skipped.
        if (args == null) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        userId = args.getInt("user_id", 0);
        int mediaId = args.getInt("media_id", 0);
        userName = args.getString("user_name");
        if (userName == null) userName = "";

        // getInt returns the default 0 for a missing key, so a missing user_id or media_id also
        // lands here.
        if (userId == 0 || mediaId == 0) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        // Only the owner of the gallery gets the edit and delete actions.
        if (userId == AuthUser.getInstance().load().getId()) edit = true;

        populateData(userId, mediaId);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_gallery;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource is chosen once, from edit; onPrepareOptionsMenu then only toggles
        // visibility and titles.
        if (edit) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.media_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.spam_menu, menu);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        photos.clear();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Loads the whole gallery of userId asynchronously; mediaId only picks the starting photo, and
     * if no item matches, position keeps its current value (0 on the first load).
     */
    private void populateData(int userId, final int mediaId) {

        MediaApiClient mediaApiClient = MediaApiClient.getInstance();

        MediaResponseHandler mediaResponseHandler = new MediaResponseHandler() {

            @Override
            public void onSuccess(Media[] medias, int total) {

                GalleryActivity.this.count = total;

                if (total == 0) return;

                // The thumbnail size follows the flipper's width in landscape and its height
                // otherwise, capped at 300; a 1080 px high flipper in portrait gives 300, a 250 px
                // one gives 250.
                int thumbSize = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                        mPhotos.getWidth() :
                        mPhotos.getHeight();

                if (thumbSize > 300) thumbSize = 300;

                for (Media media : medias) {
                    addPhoto(media, thumbSize);
                    // Read right after the add, photos.size() - 1 is the index of this media; if
                    // the match is the third item returned, position becomes 2.
                    if (media.getId() == mediaId) GalleryActivity.this.position = photos.size() - 1;
                }

                mPhotos.setDisplayedChild(position);
                // showPhoto is also called directly, so the title and menu are right without
                // relying on the animation listener.
                showPhoto(GalleryActivity.this.position);
            }

            @Override
            public void onFailure(String[] errors) {
                showMessages(errors);
            }
        };

        mediaApiClient.getUserGallery(userId, mediaResponseHandler);
    }

    /**
     * Runs after each invalidateOptionsMenu. The photos.size() > position check hides the photo
     * actions while the list is empty, for example before the gallery has loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (edit) {
            // Delete and edit appear only when the current media's owner id equals the gallery's
            // userId.
            if ((photos.size() > position) && (userId == photos.get(position).getMedia().getOwnerId())) {
                menu.findItem(R.id.action_photo_delete)
                        .setVisible(true)
                        .setTitle(LanguagePages.getInstance().get("gallery_btn_delete", getString(R.string.action_photo_delete)));

                menu.findItem(R.id.action_photo_edit)
                        .setVisible(true)
                        .setTitle(LanguagePages.getInstance().get("text_edit_photo", getString(R.string.action_photo_edit)));
            } else {
                menu.findItem(R.id.action_photo_delete).setVisible(false);
                menu.findItem(R.id.action_photo_edit).setVisible(false);
            }
        } else {
            // Mark appears only for media not yet spam-marked; unmark is hidden in both branches.
            if ((photos.size() > position) && !photos.get(position).getMedia().isSpamMarked()) {
                menu.findItem(R.id.action_spam_mark)
                        .setVisible(true)
                        .setTitle(LanguagePages.getInstance().get("action_spam_mark", getString(R.string.action_spam_mark)));
                menu.findItem(R.id.action_spam_unmark).setVisible(false);
            } else {
                menu.findItem(R.id.action_spam_mark).setVisible(false);
                menu.findItem(R.id.action_spam_unmark).setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // With no photo at position, no action can run: the menu is refreshed and the selection is
        // consumed.
        if (position >= photos.size()) {
            invalidateOptionsMenu();
            return true;
        }

        int id = item.getItemId();

        if (id == R.id.action_photo_delete) {
            MediaApiClient mediaApiClient = MediaApiClient.getInstance();

            MediaResponseHandler mediaResponseHandler = new MediaResponseHandler() {

                @Override
                public void onFailure(String[] errors) {
                    showMessages(errors);
                }

                @Override
                public void onSuccess(String[] messages) {
                    // The list entry and the flipper child are removed at the same index, which
                    // keeps the two aligned.
                    photos.remove(position);
                    mPhotos.removeViewAt(position);

                    count--;

                    // Leaves the screen when either the server total or the local list runs out.
                    if (count == 0 || photos.isEmpty()) {
                        History.getInstance().back();
                    } else {
                        // After the last photo is deleted, the position steps back one; deleting
                        // index 4 of 5 leaves 4 photos and moves position to 3.
                        if (position >= photos.size()) position = photos.size() - 1;
                        mPhotos.setDisplayedChild(position);
                        showPhoto(position);
                        showMessages(messages);
                    }

                }
            };

            // The reply arrives later, and the handler above acts on position as it stands at that
            // time.
            mediaApiClient.deleteImage(photos.get(position).getMedia(), mediaResponseHandler);

        }

        if (id == R.id.action_photo_edit) {
            Bundle bundle = new Bundle();
            // The edit screen gets the media id and user name; the menu is refreshed at once.
            bundle.putInt("id", photos.get(position).getMedia().getId());
            bundle.putString("user_name", this.userName);
            Base.getInstance().startModuleActivity("media", "EditImageGalleryActivity", bundle);
            invalidateOptionsMenu();
            return true;
        }

        if (id == R.id.action_spam_mark) {
            Bundle bundle = new Bundle();
            // The spam screen gets the object type, the media id and the gallery's owner.
            bundle.putString("type_gid", "media_object");
            bundle.putInt("object_id", photos.get(position).getMedia().getId());
            bundle.putInt("user_id", this.userId);
            bundle.putString("user_name", this.userName);

            Base.getInstance().startModuleActivity("spam", "SpamActivity", bundle);
            invalidateOptionsMenu();
            return true;
        }

        if (id == R.id.action_spam_unmark) {
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the base language setup, then rewrites the action bar title from the loaded strings.
     */
    @Override
    protected LanguagePages setLanguages() {
        LanguagePages lang = super.setLanguages();
        return setHeader(lang);
    }

    private LanguagePages setHeader(LanguagePages lang) {
        // Builds a two-argument format string. If n_of_m is "[n] of [m]" it becomes "%d of %d", so
        // header "Photo" at position 1 with count 5 gives "Photo 2 of 5". When either key is
        // empty, the resource string photo_of is formatted with the same two numbers.
        String header = lang.get("header_file");
        String n_of_m = lang.get("n_of_m")
                .replace("[n]", "%d")
                .replace("[m]", "%d");

        if ((header.isEmpty()) || (n_of_m.isEmpty())) {
            header = getString(R.string.photo_of);
        } else {
            header = header + " " + n_of_m;
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // position is zero-based, hence the + 1.
            actionBar.setTitle(String.format(header, position + 1, count));
        }

        return lang;
    }



    /**
     * Opens the current photo in ViewImageActivity. For gallery_embed media the embed markup
     * replaces the file URL, because that screen loads the markup as HTML. is_gallery together
     * with the ids lets its back action return here.
     */
    private void onPhotoClick() {
        if (position >= photos.size()) return;

        GalleryPhoto photo = photos.get(position);

        String imageUrl = photo.getMedia().getFileUrl();
        String mediaName = photo.getMedia().getName();
        int mediaId = photo.getMedia().getId();
        String mediaType = photo.getMedia().getType();
        if (mediaType.equals("gallery_embed")) imageUrl = photo.getMedia().getEmbed();

        Bundle bundle = new Bundle();
        bundle.putInt("user_id", this.userId);
        bundle.putInt("media_id", mediaId);
        bundle.putString("media_type", mediaType);
        bundle.putString("image_url", imageUrl);
        bundle.putString("media_name", mediaName);
        bundle.putString("user_name", this.userName);
        bundle.putBoolean("is_gallery", true);

        Base.getInstance().startModuleActivity("media", "ViewImageActivity", bundle);
    }

    /**
     * Sets position, then refreshes the title and the options menu to match it.
     */
    private void showPhoto(int offset) {
        this.position = offset;
        LanguagePages lang = LanguagePages.getInstance();
        setHeader(lang);
        invalidateOptionsMenu();
    }



    // Get a MotionEvent and check if could be a swipe
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Views still get the event through super first; the activity then reports the detector's
        // result instead.
        super.dispatchTouchEvent(ev);
        return detector.onTouchEvent(ev);
    }

    // Private class for gestures
    private final class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Thresholds compared with pixel distances and velocities in pixels per second.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            // A fling counts as a swipe only when it is mostly horizontal and both distance and
            // speed exceed 100. Moving 150 px right and 40 px down at 500 px/s shows the previous
            // photo, and a leftward fling shows the next.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (distanceX > 0)
                    mPhotos.showPrevious();
                else
                    mPhotos.showNext();
                return true;
            }
            return false;
        }

        @Override
        public boolean  onDown(MotionEvent event) {
            // Returning true for the down event makes dispatchTouchEvent report the gesture as
            // handled from its start.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // A tap opens the photo only when one is current and the tap is outside its likes box
            // and outside the toolbar.
            if ((photos.size() == 0) || (position >= photos.size())) return false;
            if (isPointInsideView(e.getRawX(), e.getRawY() , photos.get(position).likesBox)) return false;
            if (isPointInsideView(e.getRawX(), e.getRawY(), toolbar)) return false;
            onPhotoClick();
            return false;
        }

    }

    /**
     * Compares raw screen coordinates with the view's on-screen rectangle, excluding the edges; a
     * view at x 0 with width 100 contains x 50 but not 0 or 100.
     */
    public static boolean isPointInsideView(float x, float y, View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        // point is inside view bounds
        return ((x > viewX && x < (viewX + view.getWidth())) &&
                (y > viewY && y < (viewY + view.getHeight())));
    }

    private void addPhoto(Media media, int thumbSize) {
        // The entry is appended, so indexes in photos follow the order the server returned.
        GalleryPhoto photo = new GalleryPhoto(mPhotos, this.userName, edit, media, thumbSize);
        photos.add(photo);
    }

}
