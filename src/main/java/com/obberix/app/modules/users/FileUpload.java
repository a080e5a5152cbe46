/*
 * Holds the data for one uploaded file and its uploader, and loads that file's images into
 * ImageViews with Picasso. The three loaders each build a Picasso request, and on a load error
 * they ask Base to start "ConnectActivity" only when Utils reports no internet connection.
 * setImagePreview reads the current uploadUrl field, so that field must be set first, either
 * directly or by setImageView, which overwrites uploadUrl and width before loading. setUserLogo
 * loads userLogoUrl with a scaled bundled drawable as its placeholder and error image, and
 * bypasses Picasso's memory cache.
 */
package com.obberix.app.modules.users;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.obberix.application.Base;
import com.obberix.application.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class FileUpload {

    /**
     * Reference fields start null while userName and dateCreated start as empty strings, so
     * callers must fill in the URLs before calling a loader.
     */
    public String id = null;
    public String userName = "";
    public String fileName = null;
    public String userLogoUrl = null;
    public String uploadUrl = null;
    public String dateCreated = "";
    /**
     * isPlaying is a boxed Boolean that starts false; width is written by setImageView.
     */
    public Boolean isPlaying = false;
    public int width = 0;

    public FileUpload() {}

    public void setImagePreview(final ImageView imgView) {

        // Loads whatever uploadUrl holds at call time, resized to a 70x70 thumbnail.
        RequestCreator requestCreator = Picasso.get().load(uploadUrl);

        // Resize Image
        requestCreator.resize(70, 70);

        requestCreator.into(imgView, new Callback() {
            @Override
            public void onSuccess() {}

            @Override
            public void onError(Exception e) {
                // Only a load failure while offline redirects; any other failure, and every
                // success, leaves the view as Picasso left it.
                if (!Utils.isConnectedToInternet()) {
                    Base.getInstance().startBaseActivity("ConnectActivity");
                }
            }
        });

    }

    public void setImageView(final ImageView imgView, String uploadUrl, final int imgSize) {

        // Storing the arguments means a later setImagePreview on this object loads the same URL.
        this.uploadUrl = uploadUrl;
        this.width = imgSize;

        RequestCreator requestCreator = Picasso.get().load(uploadUrl);

        // fit() sizes the image to the ImageView's own bounds and waits until the view has been
        // measured, so imgSize does not set the size here.
        requestCreator.fit();

        requestCreator.into(imgView, new Callback() {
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

        // The dummy logo is decoded and scaled to 70x70 with filtering on every call, so the
        // placeholder matches the 70x70 size of the loaded logo.
        BitmapDrawable image = new BitmapDrawable(res, Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(res, R.drawable.user_logo_dummy),
                70,
                70,
                true)
        );

        RequestCreator requestCreator = Picasso.get().load(this.userLogoUrl);

        // NO_CACHE skips both reading and writing Picasso's memory cache, so each call fetches the
        // logo again instead of reusing a memory-cached bitmap.
        requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);

        requestCreator.placeholder(image);
        // The same dummy image serves as placeholder and error image, so a failed load leaves the
        // dummy logo in place.
        requestCreator.error(image);

        // Resize Image
        requestCreator.resize(70, 70);

        requestCreator.into(imgView, new Callback() {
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
