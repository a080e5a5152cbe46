/*
 * Builds one page of a like-me ViewFlipper for a User and adds it to the flipper as a side effect
 * of construction. A ViewStub is placed in a new LinearLayout and inflated into the like_me_item
 * layout. The name view gets the name, a separator and the age, with the part after the name
 * coloured. The photo is the User's "big" icon scaled to a square of the given size. If that icon
 * is not there yet, a UserLogo observer waits for the User to report it. getUser and getView
 * expose the User and the inflated view.
 */
package com.obberix.app.modules.like_me.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.obberix.app.modules.like_me.R;
import com.obberix.app.modules.users.models.User;

import java.util.Observable;
import java.util.Observer;

public class LikeMeUser {
    private User mUser;
    private ViewStub stub;
    private View view;
    private TextView nameView;

    /**
     * Each instance adds one more page to the flipper; size is the side, in pixels, of the square
     * photo.
     */
    public LikeMeUser(ViewFlipper viewFlipper, User mUser, int size) {
        Context context = viewFlipper.getContext();
        this.mUser = mUser;

        LinearLayout l = new LinearLayout(context);

        stub = new ViewStub(context);

        viewFlipper.addView(l);

        // The stub fills its wrapper, and ViewStub hands these layout params on to the view it
        // inflates.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        stub.setLayoutParams(layoutParams);

        stub.setLayoutResource(R.layout.like_me_item);

        l.addView(stub);

        // Inflating needs the stub to have a parent, which is why it was added to the wrapper
        // first; the stub is then replaced by the like_me_item view.
        view = stub.inflate();

        ImageView imageView = view.findViewById(R.id.photo);

        String name = mUser.getName();

        // The combined string is parsed as HTML, so the span below starts where the rendered name
        // ends.
        SpannableStringBuilder ssb = new SpannableStringBuilder(Html.fromHtml(name + context.getString(R.string.separator) + " " + mUser.getAge()));
        // Example: a name of <b>Ann</b> renders as Ann, so the colour runs from index 3 to the end
        // and covers the separator, space and age.
        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_main)), Html.fromHtml(name).length(), ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        nameView = view.findViewById(R.id.name);
        nameView.setText(ssb);

        Bitmap bitmap = mUser.getIcon().get("big");

        // When the big icon is already present it is scaled to size by size here; otherwise the
        // image is filled in later.
        if (bitmap != null) {
            Bitmap bmp = Bitmap.createScaledBitmap(bitmap, size, size, true);
            imageView.setImageBitmap(bmp);
        } else {
            // The observer is not kept in a field; the User's observer list holds it until it
            // removes itself.
            new UserLogo(mUser, imageView, size);
        }
    }

    public User getUser() {
        return mUser;
    }

    public View getView() {
        return view;
    }

    /**
     * Observer that fills the image view once the User later reports a big icon, scaling it to the
     * square size passed in; it registers itself on the User when built, and when collected it
     * clears the view's image.
     */
    class UserLogo implements Observer {
        private ImageView mImageView;
        private int mSize;

        public UserLogo(User user, ImageView imageView, int size) {
            mImageView = imageView;
            mSize = size;

            user.addObserver(this);
        }

        @Override
        protected void finalize() throws Throwable {
            mImageView.setImageDrawable(null);
            super.finalize();
        }

        /**
         * Runs on every notice until the "big" icon has been set, then stops listening. A notice
         * with no "big" icon leaves the current image as it is. The cast assumes the observable is
         * a User.
         */
        @Override
        public void update(Observable observable, Object o) {
            User user = (User) observable;

            Bitmap bitmap = user.getIcon().get("big");

            if (bitmap != null) {
                Bitmap bmp = Bitmap.createScaledBitmap(bitmap, mSize, mSize, true);
                mImageView.setImageBitmap(bmp);
                user.deleteObserver(this);
            }
        }
    }
}
