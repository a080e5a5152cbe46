/*
 * Holds one gift's data as strings and loads its pictures into ImageViews with Picasso.
 * GetGiftsActivity fills id, imageUrl, price and currency and calls setImage. GiftsAdapter reads
 * the user, comment, date and status fields and writes message after a status change. On a load
 * error while the device is offline, each load method asks Base to start "ConnectActivity".
 */
package com.obberix.app.modules.virtual_gifts;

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

/**
 * Gift.
 */

public class Gift {

    /**
     * No initial value, so it stays null until assigned. GiftsAdapter appends it to the status
     * endpoint path.
     */
    public String          id;

    String                userName = "";
    String                status = null;
    String                userId = null;
    String                imageUrl = null;
    String                price = null;
    String                currency = null;
    String                userLogoUrl = null;
    String                userGiftUrl = null;
    String                comment = "";
    String                dateCreated = "";
    /**
     * Reply text from an approve or decline request; once it is non-null, GiftsAdapter shows it in
     * place of the status buttons.
     */
    String                message = null;


    /**
     * A null or empty imageUrl is passed to Picasso as null, because Picasso rejects an empty path
     * string; the picture is forced into a 100 dp square.
     */
    void setImage(final ImageView imageView) {
        int width = Base.dipToPixels(imageView.getContext(), 100f);

        RequestCreator request = Picasso.get().load(imageUrl == null || imageUrl.isEmpty() ? null : imageUrl);
        request.resize(width, width);
        request.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onError(Exception e) {
                if (!Utils.isConnectedToInternet()) {
                    Base.getInstance().startBaseActivity("ConnectActivity");
                }
            }
        });
    }

    /**
     * userGiftUrl is passed unchanged, so it must not be an empty string here, because Picasso
     * rejects an empty path.
     */
    public void setUserGift(final ImageView userGiftImageView) {
        int width = Base.dipToPixels(userGiftImageView.getContext(), 100f);

        RequestCreator request = Picasso.get().load(userGiftUrl);
        request.resize(width, width);
        request.into(userGiftImageView, new Callback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onError(Exception e) {
                if (!Utils.isConnectedToInternet()) {
                    Base.getInstance().startBaseActivity("ConnectActivity");
                }
            }
        });
    }

    /**
     * A bundled dummy scaled to 70 by 70 pixels is both the placeholder and the error image, and
     * the remote logo is resized to the same size. NO_CACHE skips Picasso's memory cache lookup
     * for this request.
     */
    public void setUserLogo(ImageView imageView) {
        // Create dummy
        Resources resources = imageView.getContext().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.user_logo_dummy);
        bitmap = Bitmap.createScaledBitmap(bitmap, 70, 70, true);
        BitmapDrawable dummy = new BitmapDrawable(resources, bitmap);

        RequestCreator request = Picasso.get().load(userLogoUrl);
        request.memoryPolicy(MemoryPolicy.NO_CACHE);
        request.placeholder(dummy);
        request.error(dummy);
        request.resize(70, 70);
        request.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onError(Exception e) {
                if (!Utils.isConnectedToInternet()) {
                    Base.getInstance().startBaseActivity("ConnectActivity");
                }
            }
        });
    }

}
