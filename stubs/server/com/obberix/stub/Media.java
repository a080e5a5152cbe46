/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): the media module and likes. */
package com.obberix.stub;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The media module (a member's photo gallery) and likes/like. media/save_image stores the uploaded
 * multiUpload image (media/save_image/{id} replaces one's own photo), get_list pages a member's
 * photos newest first as data.media_count and data.media [item], getPhoto answers one item as data,
 * rotate/{id}/{90|-90} and recrop change the stored image, delete_media removes it (data.status 1).
 * A photo's likes are counted per member: likes/like with like_id (the item's likes.id) and action
 * like or unlike. The item's thumbs and file_url name the stored image, served by picture().
 */
public class Media {

	static final int ITEMS_ON_PAGE = 20;
	static final String[] THUMBS = {"small", "middle", "big", "great", "hgreat", "vgreat", "grand"};

	/** A photo of a member's gallery. */
	public static class Photo {
		public int id;
		public int owner;
		public String description = "";
		public int permissions;
		public String fname = "";
		public byte[] image;
		public int width;
		public int height;
		/** bumped by each change of the image, so that its URL changes */
		public int version = 1;
		public LocalDateTime dateAdd = LocalDateTime.now();
		public final Set<Integer> likes = new LinkedHashSet<>();
	}

	static void register(DatingApiServer server) {
		server.route("media/get_list", DatingApiServer.Access.TOKEN, Media::getList);
		server.route("media/save_image", DatingApiServer.Access.MEMBER, Media::saveImage);
		server.route("media/delete_media", DatingApiServer.Access.MEMBER, Media::deleteMedia);
		server.route("media/getPhoto", DatingApiServer.Access.TOKEN, Media::getPhoto);
		server.route("media/rotate", DatingApiServer.Access.MEMBER, Media::rotate);
		server.route("media/recrop", DatingApiServer.Access.MEMBER, Media::recrop);
		server.route("likes/like", DatingApiServer.Access.MEMBER, Media::like);
	}

	/** One page (from 1) of user_id's photos, newest first. */
	static Reply getList(Call call) {
		int owner = Mobile.toInt(call.param("user_id"));
		int page = Math.max(1, Mobile.toInt(call.param("page")));
		List<Photo> found = new ArrayList<>();
		for (Photo photo : call.state.photos) {
			if (photo.owner == owner) {
				found.add(0, photo);
			}
		}
		List<Object> media = new ArrayList<>();
		for (int i = (page - 1) * ITEMS_ON_PAGE; i < found.size() && i < page * ITEMS_ON_PAGE; i++) {
			media.add(item(call, found.get(i)));
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("media_count", String.valueOf(found.size()));
		data.put("media", media);
		return Reply.data(data);
	}

	static Reply saveImage(Call call) {
		Photo photo;
		if (call.arg(0).isEmpty()) {
			photo = new Photo();
			photo.owner = call.user().id;
		} else {
			photo = own(call, Mobile.toInt(call.arg(0)));
			if (photo == null) {
				return Reply.error("id", text(call, "There is no such photo of yours", "Такой вашей фотографии нет"));
			}
		}
		Form.Upload upload = call.form.file("multiUpload");
		if (upload == null && photo.image == null) {
			return Reply.error("multiUpload", text(call, "Choose an image", "Выберите изображение"));
		}
		if (upload != null) {
			BufferedImage image = read(upload.bytes);
			if (image == null) {
				return Reply.error("multiUpload", text(call, "This is not an image", "Это не изображение"));
			}
			store(photo, image);
			photo.fname = upload.fileName;
		}
		photo.description = call.param("description");
		photo.permissions = Mobile.toInt(call.param("permissions"));
		if (photo.id == 0) {
			photo.id = call.state.nextPhotoId++;
			call.state.photos.add(photo);
		}
		return new Reply().messages(text(call, "The photo has been saved", "Фотография сохранена"));
	}

	static Reply deleteMedia(Call call) {
		Photo photo = own(call, Mobile.toInt(call.param("id")));
		if (photo == null) {
			return Reply.error("id", text(call, "There is no such photo of yours", "Такой вашей фотографии нет"));
		}
		call.state.photos.remove(photo);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("status", "1");
		return Reply.data(data);
	}

	static Reply getPhoto(Call call) {
		Photo photo = photo(call.state, Mobile.toInt(call.param("id")));
		if (photo == null) {
			return Reply.error("id", text(call, "There is no such photo", "Такой фотографии нет"));
		}
		return Reply.data(item(call, photo));
	}

	/** media/rotate/{id}/{90|-90}: a quarter turn anticlockwise (90, as the site's image library turns) or clockwise. */
	static Reply rotate(Call call) {
		Photo photo = own(call, Mobile.toInt(call.arg(0)));
		int angle = Mobile.toInt(call.arg(1));
		if (photo == null || (angle != 90 && angle != -90)) {
			return Reply.error("id", text(call, "There is no such photo of yours", "Такой вашей фотографии нет"));
		}
		store(photo, turned(read(photo.image), angle));
		return Reply.data(item(call, photo));
	}

	/** The image a quarter turn anticlockwise (90) or clockwise (-90). */
	static BufferedImage turned(BufferedImage image, int angle) {
		BufferedImage turned = new BufferedImage(image.getHeight(), image.getWidth(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = turned.createGraphics();
		AffineTransform transform = new AffineTransform();
		transform.translate(angle == 90 ? 0 : image.getHeight(), angle == 90 ? image.getWidth() : 0);
		transform.rotate(Math.toRadians(-angle));
		graphics.drawImage(image, transform, null);
		graphics.dispose();
		return turned;
	}

	/** Crops upload_id to data[x1], data[y1], data[width], data[height]; data.errors lists what was wrong. */
	static Reply recrop(Call call) {
		Photo photo = own(call, Mobile.toInt(call.param("upload_id")));
		Map<String, Object> box = call.form.map("data");
		List<String> errors = new ArrayList<>();
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("errors", errors);
		if (photo == null) {
			errors.add(text(call, "There is no such photo of yours", "Такой вашей фотографии нет"));
			return Reply.data(data);
		}
		int x = box == null ? 0 : Mobile.toInt(String.valueOf(box.get("x1")));
		int y = box == null ? 0 : Mobile.toInt(String.valueOf(box.get("y1")));
		int width = box == null ? 0 : Mobile.toInt(String.valueOf(box.get("width")));
		int height = box == null ? 0 : Mobile.toInt(String.valueOf(box.get("height")));
		if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > photo.width || y + height > photo.height) {
			errors.add(text(call, "The crop is outside the photo", "Область выходит за пределы фотографии"));
			return Reply.data(data);
		}
		BufferedImage image = read(photo.image);
		BufferedImage cropped = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = cropped.createGraphics();
		graphics.drawImage(image.getSubimage(x, y, width, height), 0, 0, null);
		graphics.dispose();
		store(photo, cropped);
		return Reply.data(data);
	}

	/** like_id "media<id>", action like or unlike: the caller's like of that photo is added or taken back. */
	static Reply like(Call call) {
		String likeId = call.param("like_id");
		Photo photo = likeId.startsWith("media") ? photo(call.state, Mobile.toInt(likeId.substring(5))) : null;
		if (photo == null) {
			return Reply.error("like_id", text(call, "There is no such photo", "Такой фотографии нет"));
		}
		if (call.param("action").equals("unlike")) {
			photo.likes.remove(call.user().id);
		} else {
			photo.likes.add(call.user().id);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("count", String.valueOf(photo.likes.size()));
		return Reply.data(data);
	}

	/** A photo as Media.load reads it. */
	static Map<String, Object> item(Call call, Photo photo) {
		String base = call.state.siteUrl + "uploads/gallery_image/" + photo.id + "/";
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("id", String.valueOf(photo.id));
		item.put("id_owner", String.valueOf(photo.owner));
		item.put("upload_gid", "gallery_image");
		item.put("fname", photo.fname);
		item.put("description", photo.description);
		item.put("permissions", String.valueOf(photo.permissions));
		item.put("date_add", photo.dateAdd.format(State.DATE_TIME));
		item.put("is_adult", "0");
		item.put("is_spam_marked", "0");
		Map<String, Object> likes = new LinkedHashMap<>();
		likes.put("id", "media" + photo.id);
		likes.put("count", String.valueOf(photo.likes.size()));
		State.Member me = call.user();
		likes.put("has_mine", me != null && photo.likes.contains(me.id) ? "1" : "0");
		item.put("likes", likes);
		Map<String, Object> thumbs = new LinkedHashMap<>();
		for (String thumb : THUMBS) {
			thumbs.put(thumb, base + thumb + "-" + photo.version + ".png");
		}
		Map<String, Object> mediafile = new LinkedHashMap<>();
		mediafile.put("file_url", base + photo.version + ".png");
		mediafile.put("thumbs", thumbs);
		Map<String, Object> media = new LinkedHashMap<>();
		media.put("mediafile", mediafile);
		item.put("media", media);
		return item;
	}

	/** The image of /uploads/gallery_image/{id}/..., every thumb the whole image; null for other paths. */
	static byte[] picture(State state, String path) {
		String prefix = "/uploads/gallery_image/";
		if (!path.startsWith(prefix)) {
			return null;
		}
		synchronized (state) {
			Photo photo = photo(state, Mobile.toInt(path.substring(prefix.length()).split("/")[0]));
			return photo == null ? null : photo.image;
		}
	}

	public static Photo photo(State state, int id) {
		for (Photo photo : state.photos) {
			if (photo.id == id) {
				return photo;
			}
		}
		return null;
	}

	private static Photo own(Call call, int id) {
		Photo photo = photo(call.state, id);
		return photo != null && photo.owner == call.user().id ? photo : null;
	}

	private static void store(Photo photo, BufferedImage image) {
		photo.image = png(image);
		photo.width = image.getWidth();
		photo.height = image.getHeight();
		photo.version++;
	}

	static byte[] png(BufferedImage image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	static BufferedImage read(byte[] bytes) {
		try {
			return ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			return null;
		}
	}

	/** This module's server texts (Texts is shared). */
	private static String text(Call call, String english, String russian) {
		return "ru".equals(call.lang()) ? russian : english;
	}

	/** For runs and tests: a photo of the member with this e-mail, width by height, of one colour. */
	public static Photo addPhoto(DatingApiServer server, String email, int width, int height, String description) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		synchronized (server.state) {
			Photo photo = new Photo();
			photo.owner = server.state.memberByEmail(email).id;
			photo.description = description;
			photo.fname = "photo.png";
			store(photo, image);
			photo.id = server.state.nextPhotoId++;
			server.state.photos.add(photo);
			return photo;
		}
	}
}
