/*
 * Holds an image for upload along with its id, description and permissions. Each setter returns
 * this so calls can chain, as Media.uploadImage does with setBitmap.
 */
package com.obberix.app.modules.media.models;

import android.graphics.Bitmap;

public class GalleryImage {
	private Bitmap bitmap;
	private int id = 0;
	private String description = "";
	/**
	 * Defaults to Media.PERM_ALL, the highest of the permission levels 0 to 4.
	 */
	private int permissions = Media.PERM_ALL;
	public Bitmap getBitmap() {
		return bitmap;
	}
	public String getDescription() {
		return description;
	}
	public int getId() {
		return id;
	}
	public int getPermissions() {
		return permissions;
	}
	public GalleryImage setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		
		return this;
	}
	public GalleryImage setDescription(String description) {
		this.description = description;
		
		return this;
	}
	public GalleryImage setId(int id) {
		this.id = id;
		
		return this;
	}
	public GalleryImage setPermissions(int permissions) {
		this.permissions = permissions;
		
		return this;
	}
	
	
}
