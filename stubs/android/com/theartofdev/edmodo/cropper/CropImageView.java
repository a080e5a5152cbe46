/*
 * Stand-in for CropImageView of android-image-cropper (com.theartofdev.edmodo), which is not
 * served by Maven Central. It keeps the library's package and class name and holds only what the
 * app calls: the (Context, AttributeSet) constructor that the edit_photo and edit_gallery_photo
 * layouts inflate, and the members EditPhotoActivity and EditImageGalleryActivity use. It shows the
 * image fitted and centred with a crop window over it, which is moved by dragging and resized by
 * pinching; rotateImage turns the image itself. getCroppedImage is the part of the image as it is
 * shown (turned); getCropRect, as the library's, is in pixels of the image as it was given, before
 * its turn (the callers map it onto the turned image).
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class CropImageView extends ImageView {
	/** The crop window is never made smaller than this many pixels of the image on a side. */
	private static final int MIN_CROP_SIZE = 40;

	private Bitmap mBitmap;
	/** mBitmap turned by mDegrees: the image shown and cropped. */
	private Bitmap mRotatedBitmap;
	private int mDegrees;

	private int mAspectRatioX = 1;
	private int mAspectRatioY = 1;
	private boolean mFixedAspectRatio;

	/** The crop window in pixels of mRotatedBitmap. */
	private final Rect mCropRect = new Rect();

	private final ScaleGestureDetector mScaleDetector;
	private float mLastX;
	private float mLastY;

	private final Paint mShadePaint = new Paint();
	private final Paint mBorderPaint = new Paint();

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);

		mShadePaint.setColor(Color.argb(0x99, 0, 0, 0));
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);

		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				resizeCropWindow(detector.getScaleFactor());
				return true;
			}
		});
	}

	/**
	 * A new image starts unturned, with the default crop window.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mDegrees = 0;
		showRotatedBitmap();
	}

	/**
	 * Turns the image clockwise by degrees (counter-clockwise when negative) on top of the turn it
	 * already has; the crop window goes back to its default place on the turned image.
	 */
	public void rotateImage(int degrees) {
		mDegrees = ((mDegrees + degrees) % 360 + 360) % 360;
		showRotatedBitmap();
	}

	/**
	 * The image's turn, from 0 to 359.
	 */
	public int getRotatedDegrees() {
		return mDegrees;
	}

	/**
	 * The width to height ratio the crop window keeps while the aspect ratio is fixed.
	 */
	public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
		mAspectRatioX = aspectRatioX;
		mAspectRatioY = aspectRatioY;
		resetCropRect();
	}

	public void setFixedAspectRatio(boolean fixedAspectRatio) {
		mFixedAspectRatio = fixedAspectRatio;
		resetCropRect();
	}

	/**
	 * The crop window in pixels of the image before its turn; empty while there is no image. For
	 * example, a 400x300 image turned 90 with the window at (0, 50)-(300, 350) gives (50, 0)-(350, 300).
	 */
	public Rect getCropRect() {
		if (mBitmap == null) {
			return new Rect(mCropRect);
		}
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		Rect crop = mCropRect;
		switch (mDegrees) {
			case 90:
				return new Rect(crop.top, height - crop.right, crop.bottom, height - crop.left);
			case 180:
				return new Rect(width - crop.right, height - crop.bottom, width - crop.left, height - crop.top);
			case 270:
				return new Rect(width - crop.bottom, crop.left, width - crop.top, crop.right);
			default:
				return new Rect(crop);
		}
	}

	/**
	 * The part of the turned image inside the crop window, or null while there is no image.
	 */
	public Bitmap getCroppedImage() {
		if (mRotatedBitmap == null) {
			return null;
		}
		return Bitmap.createBitmap(mRotatedBitmap, mCropRect.left, mCropRect.top, mCropRect.width(), mCropRect.height());
	}

	private void showRotatedBitmap() {
		if (mBitmap == null || mDegrees == 0) {
			mRotatedBitmap = mBitmap;
		} else {
			Matrix matrix = new Matrix();
			matrix.postRotate(mDegrees);
			mRotatedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
		}
		super.setImageBitmap(mRotatedBitmap);
		resetCropRect();
	}

	/**
	 * The default crop window: with a fixed aspect ratio the largest window of that ratio, centred;
	 * otherwise the whole image.
	 */
	private void resetCropRect() {
		if (mRotatedBitmap == null) {
			mCropRect.setEmpty();
			invalidate();
			return;
		}

		int width = mRotatedBitmap.getWidth();
		int height = mRotatedBitmap.getHeight();
		if (mFixedAspectRatio) {
			// For example 400x300 with a 1:1 ratio gives a 300x300 window at (50, 0).
			if ((long) width * mAspectRatioY > (long) height * mAspectRatioX) {
				width = height * mAspectRatioX / mAspectRatioY;
			} else {
				height = width * mAspectRatioY / mAspectRatioX;
			}
		}
		int left = (mRotatedBitmap.getWidth() - width) / 2;
		int top = (mRotatedBitmap.getHeight() - height) / 2;
		mCropRect.set(left, top, left + width, top + height);
		invalidate();
	}

	/**
	 * Scales the crop window about its centre, keeping its ratio, between MIN_CROP_SIZE (or the
	 * image, if smaller) and the largest size that fits into the image.
	 */
	private void resizeCropWindow(float factor) {
		if (mRotatedBitmap == null) {
			return;
		}

		float max = Math.min((float) mRotatedBitmap.getWidth() / mCropRect.width(),
			(float) mRotatedBitmap.getHeight() / mCropRect.height());
		float min = Math.min(1f, (float) MIN_CROP_SIZE / Math.min(mCropRect.width(), mCropRect.height()));
		factor = Math.max(min, Math.min(max, factor));

		int width = Math.round(mCropRect.width() * factor);
		int height = mFixedAspectRatio
			? width * mAspectRatioY / mAspectRatioX
			: Math.round(mCropRect.height() * factor);
		int left = mCropRect.centerX() - width / 2;
		int top = mCropRect.centerY() - height / 2;
		mCropRect.set(left, top, left + width, top + height);
		moveCropWindow(0, 0);
	}

	/**
	 * Moves the crop window by dx, dy pixels of the image, stopping at the image's edges.
	 */
	private void moveCropWindow(int dx, int dy) {
		dx = Math.max(-mCropRect.left, Math.min(mRotatedBitmap.getWidth() - mCropRect.right, dx));
		dy = Math.max(-mCropRect.top, Math.min(mRotatedBitmap.getHeight() - mCropRect.bottom, dy));
		mCropRect.offset(dx, dy);
		invalidate();
	}

	/**
	 * Where the image is drawn: the image matrix plus the padding.
	 */
	private Matrix getDrawMatrix() {
		Matrix matrix = new Matrix(getImageMatrix());
		matrix.postTranslate(getPaddingLeft(), getPaddingTop());
		return matrix;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRotatedBitmap == null) {
			return super.onTouchEvent(event);
		}

		mScaleDetector.onTouchEvent(event);

		// A finger going up or down restarts the drag from where the first finger still down is.
		int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
		float[] point = {event.getX(index), event.getY(index)};
		Matrix toImage = new Matrix();
		getDrawMatrix().invert(toImage);
		toImage.mapPoints(point);

		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress()) {
			// Whole pixels are moved and the rest carried over, so a slow drag still moves.
			int dx = Math.round(point[0] - mLastX);
			int dy = Math.round(point[1] - mLastY);
			moveCropWindow(dx, dy);
			mLastX += dx;
			mLastY += dy;
		} else {
			mLastX = point[0];
			mLastY = point[1];
		}
		return true;
	}

	/**
	 * Shades the image outside the crop window and outlines the window.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mRotatedBitmap == null) {
			return;
		}

		Matrix matrix = getDrawMatrix();
		RectF image = new RectF(0, 0, mRotatedBitmap.getWidth(), mRotatedBitmap.getHeight());
		RectF crop = new RectF(mCropRect);
		matrix.mapRect(image);
		matrix.mapRect(crop);

		canvas.drawRect(image.left, image.top, image.right, crop.top, mShadePaint);
		canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, mShadePaint);
		canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, mShadePaint);
		canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, mShadePaint);
		canvas.drawRect(crop, mBorderPaint);
	}
}
