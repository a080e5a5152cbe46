/*
 * Models one gallery item loaded from a server map, and offers static helpers that turn camera
 * results, content URIs and bitmaps into images and uploads. Media is both Observable and an
 * Observer of its own photo, an Upload: setPhoto registers it, and update forwards each photo
 * notification to Media's observers, such as gallery pages and sliders. like and unlike call the
 * likes API and, only on success, change likesAdded and likesCount and notify observers. saveImage
 * sends a GalleryImage through MediaApiClient and passes the result on to the caller's handler.
 */
package com.obberix.app.modules.media.models;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.obberix.app.modules.media.api.LikesApiClient;
import com.obberix.app.modules.media.api.MediaApiClient;
import com.obberix.app.modules.media.handlers.LikesResponseHandler;
import com.obberix.app.modules.media.handlers.MediaResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.handlers.GeneralResponseHandler;
import com.obberix.application.models.Upload;
import com.obberix.application.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class Media extends Observable  implements Observer {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Permission levels run from 0 (omit) to 4 (all). load stores whatever integer the server
	 * sends, without a range check.
	 */
	public static final int PERM_OMIT = 0;
	public static final int PERM_NONE = 1;
	public static final int PERM_FRIENDS = 2;
	public static final int PERM_REGISTERED = 3;
	public static final int PERM_ALL = 4;
	private int likesCount, permissions, id, ownerId;
	private Date created;
	private Upload photo;
	private String name, type, description, embed, fileUrl, likesId;
	private Map<String, Object> data;
	private boolean spamMarked, adult, likesAdded;
	/**
	 * Compresses at quality 100 into memory, in the format passed in, and wraps the resulting
	 * bytes for reading.
	 */
	public static ByteArrayInputStream asByteArray(Bitmap bitmap,
			Bitmap.CompressFormat jpeg) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(jpeg, 100, bos);
        return  new ByteArrayInputStream(bos.toByteArray());
	}

	/**
	 * Reads a bitmap from the intent extra named key, writes a compressed copy to a new file in
	 * external storage, and returns the bitmap. Returns null for a null intent, a missing or null
	 * extra, or a file that could not be created.
	 */
	public static Bitmap getBitmap(Intent data, String key, Bitmap.CompressFormat jpeg) {
		if(data == null) {
			return null;
		}
		Bundle extras = data.getExtras();
		if (extras != null && extras.containsKey(key)) {
			Bitmap imageBitmap = (Bitmap) extras.get(key);
			if(imageBitmap == null) return null;
			ByteArrayOutputStream compressed = new ByteArrayOutputStream();
			imageBitmap.compress(jpeg, 100, compressed);
			// The millisecond timestamp names the file. createNewFile returns false if that file
			// already exists.
			File file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis()+".png");
			boolean created = false;
			try {
				created = file.createNewFile();
			} catch (IOException e) {
				Base.reportCrash(e);
			}

			if(!created) return null;
			FileOutputStream fo = null;
			try {
				fo = new FileOutputStream(file);
				fo.write(compressed.toByteArray());
				fo.close();

			} catch (IOException e) {
				Base.reportCrash(e);
			} finally {
				if (fo != null) {
					try {
						fo.close();
					} catch (IOException ignored) {
					}
				}
			}
			// The bitmap from the extra is returned, not the bytes written. A write error is
			// reported but the bitmap is still returned.
			return imageBitmap;
		} 
		return null;
	}

	public static void uploadImage(Bitmap bitmap,
			GeneralResponseHandler responseHandler) {
		// A fresh Media serves only as the sender, so its empty Upload is the one whose cache is
		// cleared on success.
		GalleryImage galleryImage = new GalleryImage().setBitmap(bitmap);
		Media media = new Media();
		media.saveImage(galleryImage, responseHandler);
	}
	public Map<String, Object> getData() {
		return data;
	}
	public Date getDateCreated() {
		return created;
	}
	public String getDescription() {
		return description;
	}
	public String getEmbed() {
		return embed;
	}
	public String getFileUrl() {
		return fileUrl;
	}
	public int getId() {
		return id;
	}
	public int getLikesCount() {
		return likesCount;
	}
	public String getLikesId() {
		return likesId;
	}
	public String getName() {
		return name;
	}
	public int getOwnerId() {
		return ownerId;
	}
	public int getPermissions() {
		return permissions;
	}
	public Upload getPhoto() {
		return photo;
	}
	public String getType() {
		return type;
	}
	public boolean isAdult() {
		return adult;
	}
	public boolean isLikesAdded() {
		return likesAdded;
	}
	public boolean isSpamMarked() {
		return spamMarked;
	}
	/**
	 * The request uses the likesId that load sets from likes.id. On failure nothing changes and no
	 * observer is told.
	 */
	public Media like() {
		LikesApiClient.getInstance().like(getLikesId(), new LikesResponseHandler() {

			@Override
			public void onSuccess() {
				likesAdded = true;
				likesCount++;
				setChanged();
				notifyObservers();
			}

			@Override
			public void onFailure(String[] errors) {
			}
		});
		return this;
	}
	/**
	 * Every key is optional: an absent key leaves its field as it was, so load can also refresh an
	 * existing Media. Casts on nested maps other than video_content throw out of load when a value
	 * has the wrong type.
	 */
	public Media load(Map<String, Object> data) throws Exception  {
		if(data.containsKey("id")) {
			setId(Utils.toInt(data.get("id")));
		}
		if(data.containsKey("id_owner")) {
			setOwnerId(Utils.toInt(data.get("id_owner")));
		}

		if(data.containsKey("upload_gid")) {
			setType(Utils.toString(data.get("upload_gid")));
		}

		// Runs after upload_gid is read, so an embed item that has media_video gets its type
		// overridden with gallery_embed.
		if(data.containsKey("media_video") && Utils.toString(data.get("upload_gid")).equals("embed")) {
			setType("gallery_embed");
		}
		if(data.containsKey("video_content")) {
			Map<String, Object> videoInfo;
			try {
				// Unlike the other nested maps, a bad video_content is ignored and leaves embed
				// unchanged.
				videoInfo = (Map<String, Object>) data.get("video_content");
			} catch(Exception e) {
				videoInfo = null;
			}
			if(videoInfo != null && videoInfo.containsKey("embed")) {
				setEmbed(Utils.toString(videoInfo.get("embed")));
			}
		}

		if(data.containsKey("fname")) {
			setName(Utils.toString(data.get("fname")));
		}
		
		if(data.containsKey("description")) {
			setDescription(Utils.toString(data.get("description")));
		} 
		
		if (data.containsKey("permissions")) {
			setPermissions(Utils.toInt(data.get("permissions")));
		} 
		
		if (data.containsKey("date_add")) {
			try {
				// A value that does not match the yyyy-MM-dd HH:mm:ss pattern is reported and
				// leaves the creation date unchanged.
				setDateCreated(dateFormat.parse(Utils.toString(data.get("date_add"))));
			} catch (Exception e) {
				Base.reportCrash(e);
			}
		} 
		
		if (data.containsKey("is_adult")) {
			setAdult(Utils.toBoolean(data.get("is_adult")));
		}
		
		if (data.containsKey("is_spam_marked")) {
			setSpamMarked(Utils.toBoolean(data.get("is_spam_marked")));
		}
		
		if (data.containsKey("likes")) {
			Map<String, Object> likesInfo = (Map<String, Object>) data.get("likes");
			if(likesInfo.containsKey("id")) {
				setLikesId(Utils.toString(likesInfo.get("id")));
			}
			if(likesInfo.containsKey("count")) {
				setLikesCount(Utils.toInt(likesInfo.get("count")));
			}
			if(likesInfo.containsKey("has_mine")) {
				setLikesAdded(Utils.toBoolean(likesInfo.get("has_mine")));
			} 
		}

		// Each thumbnail size is stored in the Upload under its key; GalleryPhoto reads "great"
		// and MediaSlider reads "big". Once media is present, media, mediafile and thumbs must all
		// be present too.
		if (data.containsKey("media")) {
			Map<String, Object> media = (Map<String, Object>) data.get("media");
			Map<String, Object> mediafile = (Map<String, Object>) media.get("mediafile");
			Map<String, Object> thumbs = (Map<String, Object>) mediafile.get("thumbs");
			setPhoto("small", Utils.toString(thumbs.get("small")));
			setPhoto("middle", Utils.toString(thumbs.get("middle")));
			setPhoto("big", Utils.toString(thumbs.get("big")));
			setPhoto("great", Utils.toString(thumbs.get("great")));
			setPhoto("hgreat", Utils.toString(thumbs.get("hgreat")));
			setPhoto("vgreat", Utils.toString(thumbs.get("vgreat")));
			setPhoto("grand", Utils.toString(thumbs.get("grand")));
		} 
		
		if (data.containsKey("media")) {
			Map<String, Object> media = (Map<String, Object>) data.get("media");
			Map<String, Object> mediafile = (Map<String, Object>) media.get("mediafile");
			setFileUrl(Utils.toString(mediafile.get("file_url")));
			}
		
		return this;
	}
	public void saveImage(GalleryImage galleryImage) {
		// The anonymous handler overrides nothing, so the outcome goes to GeneralResponseHandler's
		// own methods.
		this.saveImage(galleryImage, new GeneralResponseHandler() {});
	}
	public Media setAdult(boolean adult) {
		this.adult = adult;
		
		return this;
	}
	public Media setData(Map<String, Object> data) {
		this.data = data;
		
		return this;
	}
	public Media setDateCreated(Date created) {
		this.created = created;
		
		return this;
	}
	public Media setDescription(String description) {
		this.description = description;
		
		return this;
	}
	public Media setEmbed(String embed) {
		this.embed = embed;
		
		return this;
	}
	public Media setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
		
		return this;
	}
	public Media setId(int id) {
		this.id = id;
		
		return this;
	}
	public Media setLikesAdded(boolean likesAdded) {
		this.likesAdded = likesAdded;
		
		return this;
	}
	public Media setLikesCount(int likesCount) {
		this.likesCount = likesCount;
		
		return this;
	}
	public Media setLikesId(String likesId) {
		this.likesId = likesId;
		
		return this;
	}
	public Media setName(String name) {
		this.name = name;
		
		return this;
	}
	public Media setOwnerId(int ownerId) {
		this.ownerId = ownerId;
		
		return this;
	}
	public Media setPermissions(int permissions) {
		this.permissions = permissions;
		
		return this;
	}
	public Media setPhoto(String key,String value) {
		// Each call also registers this Media on the Upload. java.util.Observable ignores an
		// observer that is already added, so repeated calls register it only once.
		this.photo.set(key, value);
		this.photo.addObserver(this);
		
		
		return this;
	}
	public Media setSpamMarked(boolean spamMarked) {
		this.spamMarked = spamMarked;
		
		return this;
	}
	public Media setType(String type) {
		this.type = type;
		
		return this;
	}
	

	public Media() {
		// photo is created here and never replaced, so setPhoto and getPhoto always have an Upload
		// to work on.
		photo = new Upload();
		data = null;
	}
	public Media unlike() {
		// Mirrors like: on success likesAdded becomes false and the count drops by one before
		// observers are notified.
		LikesApiClient.getInstance().unlike(getLikesId(), new LikesResponseHandler() {
			
			@Override
			public void onSuccess() {
				likesAdded = false;
				likesCount--;
				setChanged();
				notifyObservers();
			}
		});
		return this;
	}

	@Override
	public void update(Observable observable, Object data) {
		// setChanged must come first, since notifyObservers does nothing unless the object is
		// marked changed.
		setChanged();
		notifyObservers();
	}
	public void saveImage(GalleryImage galleryImage, final GeneralResponseHandler responseHandler) {
			

		MediaApiClient.getInstance().saveImage(galleryImage, new MediaResponseHandler() {
			
			@Override
			public void onFailure(String[] errors) {
				responseHandler.onFailure(errors);
				
			}
			@Override
			public void onSuccess(String[] outputInfo) {
				// The cache of this Media's Upload is cleared before the caller hears of success.
				Media.this.getPhoto().clearCache();
				responseHandler.onSuccess(outputInfo);
			}
		});
	}

	/**
	 * Resolves the URI to a file path through the MediaStore DATA column, then decodes the file
	 * downsampled. Returns null when the query fails, the column is missing or the cursor is
	 * empty.
	 */
	public static Bitmap getBitmap(Context context, Uri uri) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor imageCursor = context.getContentResolver().query(uri,
				filePathColumn, null, null, null);
		if(imageCursor == null) return null;
		String imagePath;
		try {
			int columnIndex = imageCursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (columnIndex < 0 || !imageCursor.moveToFirst()) return null;
			imagePath = imageCursor.getString(columnIndex);
		} finally {
			imageCursor.close();
		}

		final int REQUIRED_SIZE = 200;
		int scale = 1;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		// Doubles scale as long as halving once more still leaves both sides at least 200. For a
		// 1600 by 1200 image, scale goes to 2 (800 by 600), then 4 (400 by 300), then stops
		// because 200 by 150 fails, so the bitmap decodes at 400 by 300.
		while (options.outWidth / scale / 2 >= REQUIRED_SIZE
				&& options.outHeight / scale / 2 >= REQUIRED_SIZE)
			scale *= 2;
		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imagePath, options);
	}
}
