/*
 * Builds one gallery page inside a ViewFlipper for a Media: the photo, a caption made of the name
 * and creation date, and a like button with its count. The page registers as an observer of the
 * Media, so every notification from it redraws the like state. Clicking the button calls like or
 * unlike, and when that call succeeds the Media notifies back here. When the Media has no "great"
 * bitmap yet, a GalleryPhotoImage observer waits for one and fills the image view.
 */
package com.obberix.app.modules.media.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.obberix.app.modules.media.R;
import com.obberix.application.Base;
import com.obberix.application.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class GalleryPhoto implements Observer {
	private ImageView mImageView;
	private ViewStub stub;
	private Media mMedia;
	private ImageButton likesView;
	private TextView likesCountView;
	private TextView nameView;
	public LinearLayout likesBox;
	/**
	 * size is the edge in pixels of the square the photo is scaled to, so a non-square photo is
	 * stretched to fit.
	 */
	public GalleryPhoto(ViewFlipper flipper, String name, boolean addLikes, final Media media, final int size) {
		mMedia = media;
		LinearLayout ll = new LinearLayout(flipper.getContext());
		stub = new ViewStub(flipper.getContext());
		flipper.addView(ll);
		LinearLayout.LayoutParams params;
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		stub.setLayoutParams(params);
		// API 21 and up get gallery_item; older releases use the kitkat layout.
		if(Build.VERSION.SDK_INT >= 21) {
			stub.setLayoutResource(R.layout.gallery_item);
		} else {
			stub.setLayoutResource(R.layout.gallery_item_kitkat);
		}
		ll.addView(stub);
		View inflated = stub.inflate();
		mImageView = (ImageView) inflated.findViewById(R.id.photo);
		likesBox = (LinearLayout) inflated.findViewById(R.id.likesBox);
		Context context = Base.getInstance().getApplicationContext();
		SimpleDateFormat df = new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault());
		String text = name+context.getString(R.string.separator)+" "+df.format(media.getDateCreated());
		Spannable span = new SpannableStringBuilder( Html.fromHtml(text));
		// everything after the name (separator and date) gets the main text color
		span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_main)), name.length(), span.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		nameView = (TextView)inflated.findViewById( R.id.name);
		nameView.setText(span);
		likesView = (ImageButton)inflated.findViewById( R.id.like);
		likesCountView = (TextView)inflated.findViewById( R.id.likesCount);
		likesView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The like state is read at click time. The icon and count change only after the
				// server call succeeds and the Media notifies its observers.
				if(media.isLikesAdded()) {
					media.unlike();
				} else {
					media.like();
				}
			}
		});
		if(addLikes) {
			inflated.findViewById( R.id.likesBox).setVisibility( View.GONE);
		}
		setLikes(media);
		media.addObserver(this);
		
		Bitmap bitmap = media.getPhoto().get("great");
		if(bitmap != null) {
			mImageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, size, size, true));
		} else {
			// The instance is not stored here; the Media's observer list keeps it reachable until
			// the bitmap arrives.
			new GalleryPhotoImage(media, mImageView, size);
		}
		
	}
	private void setLikes(Media m) {
		// Below API 21 the heart icon is left as the layout sets it; only the count text changes.
		if(Build.VERSION.SDK_INT >= 21) {
			if(m.isLikesAdded()) {
				likesView.setImageResource(R.drawable.ic_heart_white);
			}else
				likesView.setImageResource(R.drawable.ic_heart_o_white);
		}
		likesCountView.setText(Utils.toString(Integer.valueOf(m.getLikesCount())));
	}
	@Override
	protected void finalize() throws Throwable {
		// Clearing the drawable when the page is collected drops the view's hold on the scaled
		// bitmap.
		mImageView.setImageDrawable(null);
		super.finalize();
	}
	class GalleryPhotoImage implements Observer {
		private ImageView mImageView;
		private int mSize;
		public GalleryPhotoImage(Media media, ImageView view, int size) {
			mImageView = view;
			mSize = size; 
			media.addObserver(this);
		}
		@Override
		protected void finalize() throws Throwable {
			mImageView.setImageDrawable(null);
			super.finalize();
		}
		@Override
		public void update(Observable observable, Object data) {
			// Every notification from the Media retries this, and nothing happens until the
			// "great" bitmap is non-null.
			Bitmap bitmap =  ((Media)observable).getPhoto().get("great");
			if(bitmap!=null)
				mImageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, mSize, mSize, true));
		}
	}
	
	public Media getMedia() {
		return mMedia;
	}
	@Override
	public void update(Observable observable, Object data) {
		// Called for every notification of the Media, including those forwarded from its photo, so
		// the like icon and count are redrawn each time.
		Media m = (Media)observable;
		setLikes(m);
		
	}
}
