/*
 * Shows one media item full screen and picks one of four panels by the media_type extra. The
 * panels are a zoomable image loaded with Picasso, a VideoView with standard controls, an audio
 * player with play and pause buttons and a buffering bar, and an HTML embed in a WebView. onCreate
 * reads the extras, hides every panel and both audio buttons, then reveals only the one matching
 * the type; an unknown type leaves everything hidden. The MediaPlayer field is created only for
 * audio and is released in onDestroy. When the screen was opened from the gallery, back goes
 * through History with the user and media ids, so the gallery reopens at the same photo.
 */
package com.obberix.app.modules.media;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.util.Utils;
import com.obberix.application.widgets.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;

public class ViewImageActivity extends BaseActivity {

    private MediaPlayer mediaPlayer;
    private String imageUrl;
    private String mediaType;
    private String mediaName;
    /**
     * Audio position in milliseconds: saved on pause, restored on play and reset to 0 when
     * playback completes.
     */
    private int playbackPosition = 0;
    private int userId;
    private int mediaId;
    private String userName;
    /**
     * Set from the is_gallery extra; decides how back navigation works.
     */
    private Boolean isGallery;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_view_photo;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediaType = getIntent().getStringExtra("media_type");
        imageUrl = getIntent().getStringExtra("image_url");
        mediaName = getIntent().getStringExtra("media_name");
        isGallery = getIntent().getBooleanExtra("is_gallery", false);
        if (isGallery) {
            userName = getIntent().getStringExtra("user_name");
            userId = getIntent().getIntExtra("user_id", 0);
            mediaId = getIntent().getIntExtra("media_id", 0);
            // A gallery launch needs all three values; if any is missing, onCreate returns before
            // any panel is set up.
            if ((mediaId == 0) || (userId == 0) || (userName == null)) return;
        }

        final LinearLayout lvImage = (LinearLayout) findViewById(R.id.lvImage);
        final LinearLayout lvVideo = (LinearLayout) findViewById(R.id.lvVideo);
        final RelativeLayout lvAudio = (RelativeLayout) findViewById(R.id.lvAudio);
        final LinearLayout lvEmbed = (LinearLayout) findViewById(R.id.lvEmbed);

        // All panels start hidden, so only the one chosen below becomes visible.
        lvImage.setVisibility(View.GONE);
        lvVideo.setVisibility(View.GONE);
        lvEmbed.setVisibility(View.GONE);
        lvAudio.setVisibility(View.GONE);

        final TouchImageView touchImageView = (TouchImageView) findViewById(R.id.touchImageView);
        final VideoView videoView = (VideoView) findViewById(R.id.videoView);
        final WebView wvEmbed = (WebView) findViewById(R.id.wvEmbed);
        final ProgressBar pbAudio = (ProgressBar) findViewById(R.id.pbAudio);
        final Button btPlay = (Button) findViewById(R.id.btPlay);
        final Button btPause = (Button) findViewById(R.id.btPause);

        // Both buttons start hidden; the audio branch shows pause once preparation starts, and the
        // listeners swap the two.
        btPlay.setVisibility(View.GONE);
        btPause.setVisibility(View.GONE);

        btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play resumes from the position saved by pause, or from 0 after completion.
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(playbackPosition);
                    mediaPlayer.start();
                    btPlay.setVisibility(View.GONE);
                    btPause.setVisibility(View.VISIBLE);
                }
            }
        });

        btPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // The position is saved before pausing so the next play can seek back to it.
                    playbackPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.pause();
                    btPlay.setVisibility(View.VISIBLE);
                    btPause.setVisibility(View.GONE);
                }
            }
        });

        // Without a type or URL, no panel is shown.
        if (mediaType == null || imageUrl == null) {
            return;
        }

        // Each branch hides the progress indicator right after starting its load, not when loading
        // finishes.
        showProgress(true);

        switch (mediaType) {
            case "gallery_video":
                lvVideo.setVisibility(View.VISIBLE);

                MediaController mediaController = new MediaController(this);
                mediaController.setAnchorView(videoView);

                videoView.setMediaController(mediaController);
                videoView.setVideoURI(Uri.parse(imageUrl));
                videoView.requestFocus();
                videoView.start();
                showProgress(false);
                break;

            case "gallery_embed":
                lvEmbed.setVisibility(View.VISIBLE);

                wvEmbed.getSettings().setJavaScriptEnabled(true);

                // Links tapped inside the embed load in this same WebView; the chrome client is
                // attached at that moment.
                wvEmbed.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        wvEmbed.setWebChromeClient(new WebChromeClient());
                        wvEmbed.loadUrl(url);
                        return true;
                    }
                });

                wvEmbed.getSettings().setAppCacheEnabled(true);
                // Protocol-relative src attributes are rewritten to http so the iframe has a full
                // URL.
                imageUrl = imageUrl.replace("src=\"//", "src=\"http://");
                // The prepended style makes the div and the iframe fill the WebView.
                imageUrl = "<style>div{width:100%;height:100%;}iframe{width:100%;height:100%;border:none;}</style>" + imageUrl;
                wvEmbed.loadData(imageUrl, "text/html", "UTF-8");
                showProgress(false);
                break;

            case "gallery_audio":
                lvAudio.setVisibility(View.VISIBLE);

                mediaPlayer = new MediaPlayer();

                // Buffering progress, from 0 to 100 percent, drives the progress bar.
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        pbAudio.setProgress(percent);
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playbackPosition = 0;
                        btPlay.setVisibility(View.VISIBLE);
                        btPause.setVisibility(View.GONE);
                    }
                });

                btPlay.setText(LanguagePages.getInstance().get("btn_media_play", getString(R.string.btn_play)));
                btPause.setText(LanguagePages.getInstance().get("btn_media_pause", getString(R.string.btn_pause)));

                if (mediaName != null && mediaName.length() > 0) {
                    TextView txName = (TextView) findViewById(R.id.txName);
                    txName.setText(mediaName);
                }

                try {
                    // setDataSource can throw IOException; in that case the bar is set to 100 and
                    // neither button is shown.
                    mediaPlayer.setDataSource(imageUrl);
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Playback starts on its own once preparation finishes; the pause
                            // button is already visible by then.
                            mp.start();
                        }
                    });
                    // prepareAsync returns at once and the prepared listener runs later.
                    mediaPlayer.prepareAsync();

                    pbAudio.setProgress(0);
                    btPause.setVisibility(View.VISIBLE);

                } catch (IOException e) {
                    pbAudio.setProgress(100);
                }

                showProgress(false);

                break;

            case "gallery_image":
                lvImage.setVisibility(View.VISIBLE);
                RequestCreator picassoImage = Picasso.get().load(imageUrl);
                // NO_CACHE skips the memory cache for this load.
                picassoImage.memoryPolicy(MemoryPolicy.NO_CACHE);
                picassoImage.placeholder(R.drawable.media_dummy);
                picassoImage.error(R.drawable.media_dummy);
                picassoImage.into(touchImageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        // On a load error the error drawable stays; the connect screen opens only
                        // when the device is offline.
                        if (!Utils.isConnectedToInternet()) {
                            Base.getInstance().startBaseActivity("ConnectActivity");
                        }
                    }
                });
                showProgress(false);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The player is released and cleared so it is freed only once.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A gallery launch returns through History with the same ids and user name the gallery
        // needs to reopen.
        if (isGallery) {
            Bundle args = new Bundle();
            args.putInt("user_id", this.userId);
            args.putInt("media_id", this.mediaId);
            args.putString("user_name", this.userName);

            History.getInstance().back(args);
        } else {
            super.onBackPressed();
        }
    }
}
