/*
 * Shows a horizontal strip of a user's gallery thumbnails, and a tap on one opens the gallery
 * screen. The constructor requests the user's gallery, sets the count and registers the slider on
 * each Media. Thumbnails are then added one by one from update as each Media notifies.
 */
package com.obberix.app.modules.media.models;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obberix.app.modules.media.R;
import com.obberix.app.modules.media.api.MediaApiClient;
import com.obberix.app.modules.media.handlers.MediaResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.models.Slider;

import java.util.Observable;
import java.util.Observer;

public class MediaSlider extends Slider implements Observer {
	private LinearLayout mLayout;
	private int mUserId;
	private String mUserName;

	public MediaSlider(int userId, String userName, View view) {
		super(view);
		mLayout = (LinearLayout) view.findViewById(R.id.slider_content);
		mUserId = userId;
		mUserName = userName;
		MediaApiClient.getInstance().getUserGallery(userId, new MediaResponseHandler() {
			@Override
			public void onSuccess(Media[] media, int count) {
				for (Media mediaItem : media) {
					mediaItem.addObserver(MediaSlider.this);
				}
				MediaSlider.this.setCount(count);
			}

			@Override
			public void onFailure(String[] errors) {
			}
		});

	}
	public void addImage(final Media mediaItem) {

		Bitmap photo = mediaItem.getPhoto().get("big");
		// A Media whose "big" bitmap is not loaded yet gets no thumbnail for now; a later
		// notification calls this again.
		if(photo == null) return;
		ImageView view = new ImageView(mLayout.getContext());
		view.setPadding(0, 0, 4, 0);
		// Every thumbnail is scaled to a 150 by 150 square, with 4 pixels of right padding as
		// spacing.
		photo = Bitmap.createScaledBitmap(photo, 150, 150, true);
		view.setImageBitmap(photo);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showGallery(mediaItem);
				
			}
		});
		mLayout.addView(view);
	}

	@Override
	protected void finalize() throws Throwable {
		// Clears each thumbnail's drawable when the slider is collected, which releases the scaled
		// bitmaps.
		int count = mLayout.getChildCount();
		for(int i = 0; i < count; i++) {
			ImageView view = (ImageView) mLayout.getChildAt(i);
			view.setImageDrawable(null);
		}
		super.finalize();
	}

	public void showGallery(Media currentMedia) {
		Bundle params = new Bundle();
		params.putInt("user_id", mUserId);
		params.putInt("media_id", currentMedia.getId());
		params.putString("user_name", mUserName);
		Base.getInstance().startModuleActivity("media", "GalleryActivity", params);
	}

	@Override
	public void update(Observable observable, Object data) {
		Media m = (Media) observable;
		Log.d("Upload image1", "Upload image");
		// Every notification from a registered Media tries to add its thumbnail.
		addImage(m);
	}




}
