package com.obberix.app.modules.users;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.obberix.application.Base;
import com.obberix.application.util.Utils;
import com.squareup.picasso.e_2;
import com.squareup.picasso.q;
import com.squareup.picasso.t;
import com.squareup.picasso.x;

/**
 * Holds one uploaded file's display data. Callers set the public fields directly, and the defaults
 * are null or an empty string.
 */
public class FileUpload {

    public String id = null;
    public String userName = "";
    public String fileName = null;
    public String userLogoUrl = null;
    public String uploadUrl = null;
    public String dateCreated = "";
    public Boolean isPlaying = false;
    public int width = 0;

    public FileUpload() {}

    public void setImagePreview(final ImageView imgView) {

        x requestCreator = t.g().l(uploadUrl);

        // Resize Image
        requestCreator.l(70, 70);

        requestCreator.h(imgView, new e_2() {
            @Override
            public void onSuccess() {}

            @Override
            public void onError(Exception e) {
                // A failed load is ignored while the device is online. Only a failure while
                // offline sends the user to ConnectActivity.
                if (!Utils.isConnectedToInternet()) {
                    Base.getInstance().startBaseActivity("ConnectActivity");
                }
            }
        });

    }

    public void setImageView(final ImageView imgView, String uploadUrl, final int imgSize) {

        // The URL and size are stored on this object before loading, so a later setImagePreview
        // call reuses this URL.
        this.uploadUrl = uploadUrl;
        this.width = imgSize;

        x requestCreator = t.g().l(uploadUrl);

        requestCreator.e();

        requestCreator.h(imgView, new e_2() {
            @Override
            public void onSuccess() {}

            @Override
            public void onError(Exception e) {
                if (!Utils.isConnectedToInternet()) {
                    Base.getInstance().startBaseActivity("ConnectActivity");
                }
            }
        });

    }

    public void setUserLogo(final ImageView imgView) {

        Resources res = imgView.getContext().getResources();

        // The placeholder is decoded from the bundled dummy logo and scaled to 70x70 on every
        // call, not cached.
        BitmapDrawable image = new BitmapDrawable(res, Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(res, R.drawable.user_logo_dummy),
                70,
                70,
                true)
        );

        x requestCreator = t.g().l(this.userLogoUrl);

        requestCreator.i(q.NO_CACHE);

        requestCreator.k(image);
        requestCreator.d(image);

        // Resize Image
        requestCreator.l(70, 70);

        requestCreator.h(imgView, new e_2() {
            @Override
            public void onSuccess() {}

            @Override
            public void onError(Exception e) {
                if (!Utils.isConnectedToInternet()) {
                    Base.getInstance().startBaseActivity("ConnectActivity");
                }
            }
        });

    }
}
