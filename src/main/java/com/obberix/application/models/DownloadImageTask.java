/*
 * Fetches an image from a link on a background thread, decodes it into a Bitmap, and gives the
 * result to a callback on the UI thread. A null, empty or malformed link, and any read or decode
 * error, all produce null instead of an exception.
 */
package com.obberix.application.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obberix.application.Base;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Bitmap, Bitmap> {
    public interface DownloadImageResponse {
        void processFinish(Bitmap output);
    }

    /**
     * Called from onPostExecute without a null check, so it must be provided.
     */
    private DownloadImageResponse delegate = null;

    public DownloadImageTask(DownloadImageResponse response) {
        delegate = response;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        String link = params[0];
        // A null link skips all work and returns the initial null.
        if (link != null) {
            if (link.isEmpty()) {
                return bitmap;
            }
            // Protocol-relative links get http
            if (link.startsWith("//")) {
                link = "http:" + link;
            }
            URL url = null;
            try {
                url = new URL(link);
            } catch (Exception e) {
                // A malformed link is reported, and then ends the task with null just below.
                Base.reportCrash(e);
            }
            if (url == null) {
                return null;
            }
            InputStream in = null;
            try {
                in = url.openStream();
                // decodeStream returns null when the bytes are not an image it can decode.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closing happens after both catches, so the stream is closed even when decoding
            // fails.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap output) {
        delegate.processFinish(output);
    }
}
