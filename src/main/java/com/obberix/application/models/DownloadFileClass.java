/*
 * Downloads one URL into a named file on a background thread and hands a status string to a
 * callback on the UI thread. doInBackground makes the target directory if it is missing, opens the
 * URL, copies the stream to the file in 4096-byte chunks and returns either a success or an error
 * message. onPostExecute passes that string to the delegate. No step throws to the caller: each
 * failure point maps to its own message.
 */
package com.obberix.application.models;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class DownloadFileClass extends AsyncTask<String, Void, String> {
    public interface DownloadFileResponse {
        void processFinish(String output);
    }

    /**
     * Receives the result string. onPostExecute calls it without a null check, so it must be set.
     */
    private DownloadFileResponse delegate = null;
    private String fileName;
    private String filePath;

    public DownloadFileClass(String path, String file, DownloadFileResponse response) {
        filePath = path;
        fileName = file;
        delegate = response;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        // Only the first argument passed to execute() is used. Calling with no arguments throws
        // ArrayIndexOutOfBoundsException.
        String url = sUrl[0];
        File dir = new File(filePath);
        // mkdirs runs only when the directory is missing. If it also fails, the task returns the
        // directory error from the else branch.
        if (dir.exists() || dir.mkdirs()) {
            URL uri;
            try {
                uri = new URL(url);
            } catch (Exception e) {
                // Invalid URL
                return "Invalid URL";
            }
            File file = new File(dir, fileName);
            BufferedInputStream inputStream;
            try {
                inputStream = new BufferedInputStream(uri.openConnection().getInputStream());
            } catch (Exception e) {
                // Cannot open file
                return "Cannot open file";
            }
            FileOutputStream output;
            try {
                output = new FileOutputStream(file);
            } catch (Exception e) {
                // The input stream is already open at this point, so it is closed before the early
                // return.
                try {
                    inputStream.close();
                } catch (IOException ignored) {}
                // Cannot create file
                return "Cannot create file";
            }
            byte[] data = new byte[4096];
            try {
                int count;
                // read returns -1 at the end of the stream. A chunk may be shorter than 4096
                // bytes, so only count bytes are written.
                while ((count = inputStream.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
            } catch (IOException e) {
                // Cannot read file
                return "Cannot read file";
            } finally {
                // Runs on both success and read failure, so both streams are always closed. Errors
                // from close are ignored.
                try {
                    inputStream.close();
                } catch (IOException ignored) {}
                try {
                    output.close();
                } catch (IOException ignored) {}
            }
        } else {
            // Cannot create directory
            return "Cannot create directory";
        }
        // The success message names the directory, not the file inside it.
        return "File has been successfully saved to " + filePath;
    }

    @Override
    protected void onPostExecute(String output) {
        delegate.processFinish(output);
    }
}
