/*
 * Binds a list of uploaded files to a RecyclerView as cards, followed by one footer row whose More
 * button asks the owning UploadsFragment for the next page. Rows arrive through updateData, which
 * appends them and records the total that decides whether the footer button shows. Each card picks
 * its controls from the file's lowercase extension: audio gets play and stop buttons on one
 * MediaPlayer shared by all rows, images get a thumbnail that opens a viewer, and video types get
 * a button that hands the URL to an external player. Every card can download its file into the
 * public Downloads directory once any needed storage permissions are granted.
 */
package com.obberix.app.modules.users;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.DownloadFileClass;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Notifications;
import com.obberix.application.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.MemoryPolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class UploadsAdapter extends RecyclerView.Adapter<UploadsAdapter.ViewHolder> implements Observer {
    /**
     * View type codes: getItemViewType returns TYPE_FOOTER only for the position just past the
     * last upload, and TYPE_CARD for every other position.
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;
    /**
     * Uploads in display order; updateData only appends to this list, and only clearData empties
     * it.
     */
    private ArrayList<FileUpload> mFileUploads = new ArrayList<>();
    private Fragment mFragment;
    private ProgressDialog progressDialog;
    /**
     * Total from the last updateData call; the footer's More button shows only while this exceeds
     * the number of uploads held.
     */
    private int count = 0;
    /**
     * Player supplied by the caller and shared by every audio row; the adapter stops, resets and
     * reuses it but does not release it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Buttons and item of the row most recently started; the next play uses them to put that row
     * back into its stopped look.
     */
    private ImageView lastPlayedButton, lastStopButton;
    private FileUpload lastPlaying;
    private LanguagePages languagePages;
    private String[] _videoExtensions = {"mpeg", "mpg", "mov", "avi", "wmv", "flv", "mkv"};
    /**
     * Extensions, already lowercase, that make a card show the play-video button.
     */
    private List<String> videoExtensions = Arrays.asList(_videoExtensions);

    public UploadsAdapter(Fragment fragment, MediaPlayer mP) {
        languagePages = LanguagePages.getInstance();
        mediaPlayer = mP;
        mFragment = fragment;
        progressDialog = new ProgressDialog(mFragment.getContext());

        // Starts with an empty list and a total of zero, so the first bind shows only the footer,
        // with its button hidden.
        FileUpload[] data = new FileUpload[]{};
        int count = 0;

        this.updateData(data, count);
    }

    /**
     * Returns the text after the last dot, lowercased with the root locale; e.g. "Track.MP3" gives
     * "mp3" and "a.b.c" gives "c", while "README" and ".profile" give an empty string. filename
     * must not be null.
     */
    public static String getFileExtension(String filename) {

        if ((filename.lastIndexOf(".") == -1) || (filename.lastIndexOf(".") == 0)) {
            return "";
        } else {
            return filename.substring(filename.lastIndexOf(".") + 1)
                .toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Looks up the MIME type for the extension that MimeTypeMap reads from the URL; the result is
     * null when no mapping is known, and it is logged either way.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        Log.d("Uploads", "Mime Type = " + type);
        return type;
    }

    /**
     * Empties the held uploads; unlike updateData it does not call notifyDataSetChanged.
     */
    public void clearData() {
        mFileUploads.clear();
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty list still reports a count of 1.
        return mFileUploads.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mFileUploads.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_CARD;
    }

    public boolean isFooter(int position) {
        return (position == mFileUploads.size());
    }

    /**
     * Shows the shared dialog with the downloading text from LanguagePages, passing the string
     * resource as the default, or dismisses it when status is false; status must not be null
     * because it is unboxed.
     */
    public void showProgress(Boolean status) {
        if (status) {
            String mText =
                languagePages.get("text_downloading", mFragment.getString(R.string.text_downloading));
            progressDialog.setMessage(mText);
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        this.notifyDataSetChanged();
    }

    /**
     * Appends data after the current rows and replaces the stored total; e.g. 10 held rows plus a
     * page of 5 gives 15 rows, and with count 20 the More button stays visible because 20 > 15.
     */
    public void updateData(FileUpload[] data, int count) {
        this.count = count;

        Collections.addAll(mFileUploads, data);
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        // Footer row: e.g. a total of 5 with 5 held rows hides the More button, and a total of 6
        // shows it.
        if (isFooter(i)) {
            MoreViewHolder holder = (MoreViewHolder) viewHolder;
            if (count > mFileUploads.size()) {
                holder.mButton.setVisibility(View.VISIBLE);
            } else {
                holder.mButton.setVisibility(View.GONE);
            }
            // Forces the row to the parent's full width and to its content's height, whatever
            // params came from inflation.
            holder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            final CardViewHolder finalHolder = (CardViewHolder) viewHolder;
            // Card positions map one to one onto list indexes, because the footer only ever takes
            // the last position.
            final FileUpload fileUpload = mFileUploads.get(i);

            // User and file names are rendered as HTML, so tags and entities in them are
            // interpreted rather than shown as text.
            finalHolder.mUserName.setText(Html.fromHtml(fileUpload.userName));
            finalHolder.mFileName.setText(Html.fromHtml(fileUpload.fileName));
            String dateCreated = BaseActivity.formatDateAndTime(fileUpload.dateCreated);
            finalHolder.mDateCreated.setText(dateCreated);
            // The logo is loaded without Picasso's memory cache and scaled to 70 by 70 pixels, and
            // the dummy logo shows while it loads and if it fails.
            RequestCreator user_logo_request = Picasso.get().load(fileUpload.userLogoUrl);
            user_logo_request.memoryPolicy(MemoryPolicy.NO_CACHE);
            user_logo_request.placeholder(R.drawable.user_logo_dummy);
            user_logo_request.error(R.drawable.user_logo_dummy);
            user_logo_request.resize(70, 70);
            user_logo_request.into(finalHolder.mUserLogo, new Callback() {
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
            finalHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle params = new Bundle();
                    // Opens the profile for the id stored with this upload; the id must be a
                    // decimal integer string, or parseInt throws.
                    params.putInt("id", Integer.parseInt(fileUpload.id));
                    Base.getInstance().startModuleActivity("users", "ProfileActivity", params);
                }
            });
            // The extension decides which controls appear; e.g. "song.WAV" gives "wav" and shows
            // the audio buttons, while "clip.mkv" shows only the video button.
            final String extension = getFileExtension(fileUpload.fileName).toLowerCase(Locale.ROOT);
            if (extension.equals("mp3") || extension.equals("wav")) {
                // Holders are recycled, so every bind restores play or stop visibility from the
                // item's own isPlaying flag.
                if (fileUpload.isPlaying) {
                    finalHolder.mStopBtn.setVisibility(View.VISIBLE);
                    finalHolder.mPlayBtn.setVisibility(View.GONE);
                } else {
                    finalHolder.mPlayBtn.setVisibility(View.VISIBLE);
                    finalHolder.mStopBtn.setVisibility(View.GONE);
                }
            } else {
                finalHolder.mPlayBtn.setVisibility(View.GONE);
                finalHolder.mStopBtn.setVisibility(View.GONE);
            }
            // Image types get a 70 by 70 thumbnail of the upload itself, with the same cache and
            // error handling as the logo.
            if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") || extension.equals("bmp")) {
                finalHolder.mImagePreview.setVisibility(View.VISIBLE);
                RequestCreator thumb_request = Picasso.get().load(fileUpload.uploadUrl);
                thumb_request.memoryPolicy(MemoryPolicy.NO_CACHE);
                thumb_request.placeholder(R.drawable.media_dummy);
                thumb_request.error(R.drawable.media_dummy);
                thumb_request.resize(70, 70);
                thumb_request.into(finalHolder.mImagePreview, new Callback() {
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
            } else {
                finalHolder.mImagePreview.setVisibility(View.GONE);
            }

            if (videoExtensions.contains(extension)) {
                finalHolder.mPlayVideoBtn.setVisibility(View.VISIBLE);
            } else {
                finalHolder.mPlayVideoBtn.setVisibility(View.GONE);
            }

            // Listeners are set on every bind, even on hidden buttons, so a recycled holder always
            // acts on the item it currently shows.
            finalHolder.mPlayVideoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Hands the URL with a video MIME type to whichever installed app handles a
                    // view intent.
                    Uri uri = Uri.parse(fileUpload.uploadUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "video/*");
                    mFragment.startActivity(intent);
                }
            });

            finalHolder.mImagePreview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    // Opens the image viewer with the upload's URL, marked as a gallery image.
                    Bundle params = new Bundle();
                    params.putString("image_url", fileUpload.uploadUrl);
                    params.putString("media_type", "gallery_image");
                    Base.getInstance().startModuleActivity("media", "ViewImageActivity", params);
                }
            });

            finalHolder.mPlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Puts the previously started row back to its play state and clears its flag;
                    // before any row has started, these fields are null and the exception goes to
                    // reportCrash.
                    try {
                        lastPlayedButton.setVisibility(View.VISIBLE);
                        lastStopButton.setVisibility(View.GONE);
                        lastPlaying.isPlaying = false;
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    // Stop followed by reset puts the shared player back in the idle state that
                    // setDataSource needs, whatever it was doing before.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    try {
                        // If the data source cannot be set, the click ends here and the buttons
                        // stay as they were.
                        mediaPlayer.setDataSource(fileUpload.uploadUrl);
                    } catch (IOException e) {
                        Base.reportCrash(e);
                        return;
                    }
                    // Playback begins only when asynchronous preparation completes, but the row
                    // switches to its stop button at once, before any audio plays.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            player.start();
                        }
                    });
                    mediaPlayer.prepareAsync();
                    fileUpload.isPlaying = true;
                    finalHolder.mPlayBtn.setVisibility(View.GONE);
                    finalHolder.mStopBtn.setVisibility(View.VISIBLE);
                    // Remembered so that a play on any other row can reset this one.
                    lastPlayedButton = finalHolder.mPlayBtn;
                    lastStopButton = finalHolder.mStopBtn;
                    lastPlaying = fileUpload;
                }
            });

            finalHolder.mStopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Stop does not check which row started the player: it resets the shared
                    // player and updates only this row.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    fileUpload.isPlaying = false;
                    finalHolder.mPlayBtn.setVisibility(View.VISIBLE);
                    finalHolder.mStopBtn.setVisibility(View.GONE);
                }
            });

            finalHolder.mDownloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Permissions are requested only from API 23 on: read storage when it is
                    // missing, and write storage when it is missing on API 28 or lower; otherwise
                    // the download starts at once.
                    if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(Base.getInstance().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(Base.getInstance().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))) {
                        ArrayList<String> permissions = new ArrayList<>();
                        if (ContextCompat.checkSelfPermission(Base.getInstance().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(Base.getInstance().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        // The host must be a BaseActivity; when the fragment is detached,
                        // getContext returns null and the click does nothing.
                        BaseActivity baseActivity = (BaseActivity) mFragment.getContext();

                        if (baseActivity != null) {
                            // The download runs from the callback handed to getPermissions, in the
                            // same way as the direct branch below.
                            baseActivity.getPermissions(permissions, new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(true);
                                    // Saves the file under its own name in the public Downloads
                                    // directory; the progress dialog stays up until processFinish,
                                    // which toasts the response text.
                                    new DownloadFileClass(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), fileUpload.fileName, new DownloadFileClass.DownloadFileResponse() {
                                        @Override
                                        public void processFinish(String response) {
                                            showProgress(false);
                                            Notifications.getInstance().toast(response);
                                        }
                                    }).execute(fileUpload.uploadUrl);
                                }
                            });
                        }
                    } else {
                        showProgress(true);
                        new DownloadFileClass(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), fileUpload.fileName, new DownloadFileClass.DownloadFileResponse() {
                            @Override
                            public void processFinish(String response) {
                                showProgress(false);
                                Notifications.getInstance().toast(response);
                            }
                        }).execute(fileUpload.uploadUrl);
                    }
                }
            });

            // The separator is hidden under the last card only, so it never sits directly above
            // the footer.
            if (i == mFileUploads.size() - 1) {
                finalHolder.mSeparator.setVisibility(View.GONE);
            } else {
                finalHolder.mSeparator.setVisibility(View.VISIBLE);
            }

            finalHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        // Any view type other than TYPE_FOOTER inflates a card.
        if (viewType != TYPE_FOOTER) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.uploads_card, viewGroup, false);
            return new CardViewHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.uploads_more, viewGroup, false);
            return new MoreViewHolder(v);
        }
    }

    /**
     * Common base type, so one adapter can hold card and footer holders; onBindViewHolder casts to
     * the concrete type by position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Not static, because the click handler needs the adapter's fragment, which must be an
     * UploadsFragment for its cast to succeed.
     */
    public class MoreViewHolder extends ViewHolder {

        private Button mButton;
        private LinearLayout mLayout;

        MoreViewHolder(View v) {
            super(v);
            mButton = (Button) v.findViewById(R.id.btMore);
            // Hidden until a bind finds that more uploads remain to fetch.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ((UploadsFragment) mFragment).nextPage();
                }
            });
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    /**
     * Looks up the card's child views once for each inflated layout, so later binds reuse the
     * references.
     */
    public static class CardViewHolder extends ViewHolder {

        private ImageView mUserLogo;
        private TextView mDateCreated;
        private TextView mUserName;
        private TextView mFileName;
        private TextView mSeparator;
        private ImageView mImagePreview;
        private ImageView mDownloadBtn;
        private ImageView mPlayBtn, mStopBtn, mPlayVideoBtn;
        private LinearLayout mLayout;

        CardViewHolder(View v) {
            super(v);
            mUserLogo = (ImageView) v.findViewById(R.id.userlogo);
            mDateCreated = (TextView) v.findViewById(R.id.tvDate);
            mFileName = (TextView) v.findViewById(R.id.tvFileName);
            mSeparator = (TextView) v.findViewById(R.id.separator);
            mUserName = (TextView) v.findViewById(R.id.tvUserName);
            mDownloadBtn = (ImageView) v.findViewById(R.id.downloadBtn);
            mPlayBtn = (ImageView) v.findViewById(R.id.playBtn);
            mPlayVideoBtn = (ImageView) v.findViewById(R.id.playVideoBtn);
            mStopBtn = (ImageView) v.findViewById(R.id.stopBtn);
            mImagePreview = (ImageView) v.findViewById(R.id.imagePreview);
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }

        @Override
        protected void finalize() throws Throwable {
            mUserLogo.setImageDrawable(null);
            super.finalize();
        }
    }
}
