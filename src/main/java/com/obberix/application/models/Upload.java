/*
 * Keeps image URLs and loaded bitmaps keyed by thumbnail name, plus one separate image, and
 * notifies observers whenever a bitmap is stored. get() returns a cached bitmap or starts a
 * DownloadImageTask and returns null; the task's callback stores the bitmap, or a placeholder when
 * none arrives, through setUpload, and its notification tells observers to call get() again. set()
 * records a URL and starts loading the "big" thumbnail at once.
 */
package com.obberix.application.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obberix.application.Base;
import com.obberix.application.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class Upload extends Observable {

    private Bitmap image;
    /**
     * URLs by thumbnail name; images holds the bitmaps loaded from them under the same names.
     */
    private HashMap<String, String> urls = new HashMap<>();
    private HashMap<String, Bitmap> images = new HashMap<>();
    private HashMap<String, Boolean> needInvalidate = new HashMap<>();

    /**
     * Drops decoded bitmaps and evicts every known URL from Picasso's cache, keeping the URLs so
     * the images can be fetched again.
     */
    public Upload clearCache() {
        images.clear();

        Picasso picasso = Picasso.get();
        for (Map.Entry<String, String> entry: urls.entrySet()) {
            picasso.invalidate(entry.getValue());
        }

        return this;
    }

    public void clearImages() {
        this.image = null;
        this.urls.clear();
        this.images.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        this.image = null;
        this.urls.clear();
        this.images.clear();
        super.finalize();
    }

    /**
     * A null result means not ready: either no URL is known for thumb, or a download has just been
     * started.
     */
    public Bitmap get(final String thumb) {
        if (images.containsKey(thumb))
            return images.get(thumb);
        if (urls.containsKey(thumb)) {
            DownloadImageTask task = new DownloadImageTask(new DownloadImageTask.DownloadImageResponse() {
                @Override
                public void processFinish(Bitmap bitmap) {
                    if (bitmap != null)
                        setUpload(thumb, bitmap);
                    else {
                        Context context = Base.getInstance().getApplicationContext();
                        // A null result from the task is replaced by the dummy user logo, so
                        // observers still receive an image.
                        Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_logo_dummy);
                        setUpload(thumb, placeholder);
                    }
                }
            });
            task.execute(urls.get(thumb));

        }
        return null;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getImagePath(String path) {
        if (urls.containsKey(path)) {
            String value = this.urls.get(path);
            if (value.startsWith("//")) {
                value = "http:"+ value;
            }
            return value;
        }

        return null;
    }

    /**
     * Unlike clearImages, this keeps the URLs and notifies observers so they reload.
     */
    public Upload reset() {
        images = new HashMap<>();
        setChanged();
        notifyObservers();
        return this;
    }

    public Upload set(String thumb, String url)
    {
        urls.put(thumb, url);
        if (thumb.equals("big")) {
            get("big");
        }
        return this;
    }

    public Upload setUpload(Bitmap image)
    {
        this.image = image;
        setChanged();
        notifyObservers();
        return this;
    }

    public Upload setUpload(String thumb, Bitmap bitmap)
    {
        images.put(thumb, bitmap);
        setChanged();
        notifyObservers();
        return this;
    }

}
