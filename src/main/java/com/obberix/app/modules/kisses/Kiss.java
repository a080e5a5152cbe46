/*
 * Holds one kiss record and loads its three images into views with Picasso. The constructor needs
 * the Base application context to be ready. It builds the base address for kiss files from the
 * site_url resource and makes a scaled placeholder logo. setImage joins that base with fileName,
 * while setUserKiss and setUserLogo load full URLs that the caller assigns to the public fields
 * after construction. On a failed load, each loader opens ConnectActivity only when the device is
 * offline.
 */
package com.obberix.app.modules.kisses;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.obberix.application.Base;
import com.obberix.application.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class Kiss {
    public String comment;
    public String dateCreated;
    public int id;
    public String fileName;
    public int viewed;
    /**
     * Placeholder and error image for setUserLogo, built once per Kiss in the constructor.
     */
    private Drawable bLogo;
    public String userKissUrl;
    public String userLogoUrl;
    public String nickName;
    public int userId;
    private String kissesUrl;

    public Kiss(int id, String fileName) {
        this.comment = "";
        this.dateCreated = "";
        this.userKissUrl = null;
        this.userLogoUrl = null;
        this.userId = 0;
        this.viewed = 0;
        kissesUrl = "";
        this.nickName = "";
        Resources resources = Base.getInstance().getApplicationContext().getResources();
        this.id = id;
        this.fileName = fileName;
        // The file name is appended straight after the trailing "kisses-", so fileName "a.jpg"
        // loads site_url + "/uploads/kisses-file/kisses-a.jpg".
        kissesUrl = resources.getString(R.string.site_url) + "/uploads/kisses-file/kisses-";
        Bitmap bit = BitmapFactory.decodeResource(resources, R.drawable.user_logo_dummy);
        // The dummy logo is decoded and scaled to 60x60 pixels. This happens for every Kiss
        // created, including each entry parsed from a page of results.
        this.bLogo = new BitmapDrawable(resources, Bitmap.createScaledBitmap(bit, 60, 60, true));
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setImage(ImageView ivKiss) {
        // 50 dp is converted to pixels for the current density, and the image is resized to that
        // square.
        int size = Base.dipToPixels(Base.getInstance().getApplicationContext(), 50);
        RequestCreator imageRequest = Picasso.get().load(this.kissesUrl + this.fileName);
        imageRequest.resize(size, size);
        imageRequest.into(ivKiss, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                // Other load errors are ignored here; only a lost connection sends the user to
                // ConnectActivity.
                if (!Utils.isConnectedToInternet()) {
                    Base.getInstance().startBaseActivity("ConnectActivity");
                }
            }
        });
    }

    public void setUserKiss(ImageView ivUserKiss) {
        int size = Base.dipToPixels(Base.getInstance().getApplicationContext(), 50);
        // Loads whatever the caller stored in userKissUrl, which stays null unless it was
        // assigned.
        RequestCreator imageRequest = Picasso.get().load(this.userKissUrl);
        imageRequest.resize(size, size);
        imageRequest.into(ivUserKiss, new Callback() {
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

    public void setUserLogo(ImageView mUserLogo) {
        RequestCreator request = Picasso.get().load(this.userLogoUrl);
        request.placeholder(this.bLogo);
        request.error(this.bLogo);
        // This resize uses fixed pixel sizes, while setImage and setUserKiss size their images
        // from dp.
        request.resize(70, 70);
        request.into(mUserLogo, new Callback() {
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
