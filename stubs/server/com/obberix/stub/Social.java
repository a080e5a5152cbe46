/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): favourites, blacklist, spam, kisses and virtual gifts. */
package com.obberix.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * What members do to each other: favourites, blacklist, spam reports, kisses and virtual gifts.
 * Records live in State (favourites, blacklists, spamReports, kisses, gifts). Kiss and gift pictures
 * are plain one-colour PNGs made here and served under /uploads/ (picture()). A gift is paid from the
 * sender's account balance; its price is sent as cents ("500" = 5.00), which GetGiftsActivity shows
 * without the last two digits.
 */
public class Social {

	static final int ITEMS_ON_PAGE = 10;
	static final String CURRENCY = "USD";
	/** The kinds of kiss a member can send: their ids are their pictures' numbers. */
	public static final int KISS_KINDS = 6;
	/** The gift catalogue: id, price in cents. */
	public static final int[][] GIFTS = {{1, 100}, {2, 250}, {3, 500}, {4, 1000}};
	static final String[] SPAM_TYPES = {"users_object", "media_object"};
	/** Spam reasons: id, English, Russian. */
	public static final String[][] REASONS = {
		{"1", "Advertising or spam", "Реклама или спам"},
		{"2", "Offensive content", "Оскорбительное содержание"},
		{"3", "Fake profile", "Поддельный профиль"},
		{"4", "Other", "Другое"},
	};
	/** Texts: key, English, Russian; {name} is replaced. */
	static final String[][] TEXTS = {
		{"user_unknown", "No such member", "Нет такого пользователя"},
		{"self", "This is you", "Это вы"},
		{"favourite_exists", "The member is already in your favourites", "Пользователь уже в избранном"},
		{"favourite_added", "Added to favourites", "Добавлено в избранное"},
		{"favourite_missing", "The member is not in your favourites", "Пользователя нет в избранном"},
		{"favourite_removed", "Removed from favourites", "Удалено из избранного"},
		{"blacklist_exists", "The member is already in your blacklist", "Пользователь уже в черном списке"},
		{"blacklist_added", "{name} is in your blacklist now", "{name} теперь в черном списке"},
		{"blacklist_missing", "The member is not in your blacklist", "Пользователя нет в черном списке"},
		{"blacklist_removed", "Removed from your blacklist", "Удалено из черного списка"},
		{"blacklist_nothing", "Choose members to remove", "Выберите пользователей"},
		{"spam_type", "Unknown object type", "Неизвестный тип объекта"},
		{"spam_object", "Nothing to report", "Не найден объект жалобы"},
		{"spam_reason", "Choose a reason", "Выберите причину"},
		{"spam_again", "You have reported this already", "Вы уже пожаловались на это"},
		{"spam_done", "Thank you, your report was sent", "Спасибо, жалоба отправлена"},
		{"kiss_unknown", "Choose a kiss", "Выберите поцелуй"},
		{"kiss_sent", "Your kiss was sent to {name}", "Поцелуй отправлен: {name}"},
		{"kisses_type", "Unknown folder", "Неизвестная папка"},
		{"gift_unknown", "No such gift", "Нет такого подарка"},
		{"gift_money", "Not enough money on your account: the gift costs {price}, you have {account}",
			"Недостаточно средств: подарок стоит {price}, на счете {account}"},
		{"gift_sent", "Your gift was sent to {name}", "Подарок отправлен: {name}"},
		{"gift_status", "Unknown status", "Неизвестный статус"},
		{"gift_done", "This gift is answered already", "Подарок уже обработан"},
		{"gift_approved", "Gift approved", "Подарок принят"},
		{"gift_declined", "Gift declined", "Подарок отклонен"},
	};

	/** A spam report. */
	public static class SpamReport {
		public int reporterId;
		public String typeGid;
		public int objectId;
		public int reasonId;
		public String message;
		public LocalDateTime date = LocalDateTime.now();
	}

	/** A kiss sent; viewed once its receiver has seen it in the inbox. */
	public static class Kiss {
		public int id;
		public int fromId;
		public int toId;
		public int kind;
		public String message;
		public boolean viewed;
		public LocalDateTime date = LocalDateTime.now();
	}

	/** A gift sent; status pending, approved or declined. */
	public static class Gift {
		public int id;
		public int fromId;
		public int toId;
		public int giftId;
		public String comment;
		public boolean isPrivate;
		public String status = "pending";
		public LocalDateTime date = LocalDateTime.now();
	}

	static void register(DatingApiServer server) {
		DatingApiServer.Access member = DatingApiServer.Access.MEMBER;
		server.route("favourites/add", member, Social::favouriteAdd);
		server.route("favourites/remove", member, Social::favouriteRemove);
		server.route("favourites/count", member, Social::favouriteCount);
		server.route("favourites/index", member, Social::favouriteIndex);
		server.route("favourites/get_status", member, Social::favouriteStatus);
		server.route("blacklist/index", member, Social::blacklistIndex);
		server.route("blacklist/add", member, Social::blacklistAdd);
		server.route("blacklist/remove", member, Social::blacklistRemove);
		server.route("spam/get_reasons", member, Social::spamReasons);
		server.route("spam/mark_as_spam", member, Social::markAsSpam);
		server.route("kisses/getKisses", member, Social::getKisses);
		server.route("kisses/setKisses", member, Social::setKisses);
		server.route("kisses/index", member, Social::kissesIndex);
		server.route("virtual_gifts/getGifts", member, Social::getGifts);
		server.route("virtual_gifts/sendGiftPayment", member, Social::sendGift);
		server.route("virtual_gifts/getUserGifts", member, Social::userGifts);
		server.route("virtual_gifts/userGiftStatus", member, Social::giftStatus);
		server.backend.indicator("new_kisses", user -> {
			int count = 0;
			for (Kiss kiss : server.state.kisses) {
				count += kiss.toId == user.id && !kiss.viewed ? 1 : 0;
			}
			return count;
		});
		server.backend.indicator("new_gifts", user -> {
			int count = 0;
			for (Gift gift : server.state.gifts) {
				count += gift.toId == user.id && gift.status.equals("pending") ? 1 : 0;
			}
			return count;
		});
	}

	// ---- favourites ----

	/** id_dest_user joins the caller's favourites; errors only. */
	static Reply favouriteAdd(Call call) {
		State.Member other = call.state.member(Mobile.toInt(call.param("id_dest_user")));
		Reply error = otherError(call, other, "id_dest_user");
		if (error != null) {
			return error;
		}
		Map<Integer, LocalDateTime> favourites = list(call.state.favourites, call.user());
		if (favourites.containsKey(other.id)) {
			return Reply.error("id_dest_user", text(call, "favourite_exists"));
		}
		favourites.put(other.id, LocalDateTime.now());
		return new Reply().messages(text(call, "favourite_added"));
	}

	/** favourites/remove/{id}; errors only. */
	static Reply favouriteRemove(Call call) {
		if (list(call.state.favourites, call.user()).remove(Mobile.toInt(call.arg(0))) == null) {
			return Reply.error("id_dest_user", text(call, "favourite_missing"));
		}
		return new Reply().messages(text(call, "favourite_removed"));
	}

	/** data: the number of the caller's favourites. */
	static Reply favouriteCount(Call call) {
		return Reply.data(list(call.state.favourites, call.user()).size());
	}

	/** One page (from 1), newest first: data [{id, date_add, id_dest_user, user}]. */
	static Reply favouriteIndex(Call call) {
		List<Map.Entry<Integer, LocalDateTime>> entries = newestFirst(list(call.state.favourites, call.user()));
		List<Object> items = new ArrayList<>();
		for (Map.Entry<Integer, LocalDateTime> entry : page(entries, Mobile.toInt(call.param("page")))) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", String.valueOf(entry.getKey()));
			item.put("date_add", entry.getValue().format(State.DATE_TIME));
			item.put("id_dest_user", String.valueOf(entry.getKey()));
			item.put("user", Users.user(call, call.state.member(entry.getKey()), false));
			items.add(item);
		}
		return Reply.data(items);
	}

	/** favourites/get_status/{id}: top-level status, whether the member is a favourite. */
	static Reply favouriteStatus(Call call) {
		return new Reply().with("status", list(call.state.favourites, call.user()).containsKey(Mobile.toInt(call.arg(0))));
	}

	// ---- blacklist ----

	/** One page (from 1), newest first: data.count (a number) and data.list [{user}]. */
	static Reply blacklistIndex(Call call) {
		List<Map.Entry<Integer, LocalDateTime>> entries = newestFirst(list(call.state.blacklists, call.user()));
		List<Object> items = new ArrayList<>();
		for (Map.Entry<Integer, LocalDateTime> entry : page(entries, Mobile.toInt(call.param("page")))) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id_dest_user", String.valueOf(entry.getKey()));
			item.put("date_add", entry.getValue().format(State.DATE_TIME));
			item.put("user", Users.user(call, call.state.member(entry.getKey()), false));
			items.add(item);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("count", entries.size());
		data.put("list", items);
		return Reply.data(data);
	}

	/** blacklist/add/{id}: top-level messages, a text. */
	static Reply blacklistAdd(Call call) {
		State.Member other = call.state.member(Mobile.toInt(call.arg(0)));
		Reply error = otherError(call, other, "id_dest_user");
		if (error != null) {
			return error;
		}
		Map<Integer, LocalDateTime> blacklist = list(call.state.blacklists, call.user());
		if (blacklist.containsKey(other.id)) {
			return Reply.error("id_dest_user", text(call, "blacklist_exists"));
		}
		blacklist.put(other.id, LocalDateTime.now());
		return new Reply().with("messages", text(call, "blacklist_added", "name", other.nickname));
	}

	/** blacklist/remove/{id}, or blacklist/remove with id_dest_user[]: top-level messages, a text. */
	static Reply blacklistRemove(Call call) {
		List<String> ids = call.args.isEmpty() ? Form.list(call.form.fields().get("id_dest_user")) : call.args.subList(0, 1);
		if (ids.isEmpty()) {
			return Reply.error("id_dest_user", text(call, "blacklist_nothing"));
		}
		Map<Integer, LocalDateTime> blacklist = list(call.state.blacklists, call.user());
		for (String id : ids) {
			if (!blacklist.containsKey(Mobile.toInt(id))) {
				return Reply.error("id_dest_user", text(call, "blacklist_missing"));
			}
		}
		for (String id : ids) {
			blacklist.remove(Mobile.toInt(id));
		}
		return new Reply().with("messages", text(call, "blacklist_removed"));
	}

	/** Whether owner has put member in their blacklist (users/view's is_blocked, you_in_blacklist). */
	static boolean blocked(State state, State.Member owner, State.Member member) {
		return owner != null && member != null && state.blacklists.containsKey(owner.id)
				&& state.blacklists.get(owner.id).containsKey(member.id);
	}

	// ---- spam ----

	/** Top-level reasons.option {id: name}. */
	static Reply spamReasons(Call call) {
		Map<String, Object> options = new LinkedHashMap<>();
		for (String[] reason : REASONS) {
			options.put(reason[0], "ru".equals(call.lang()) ? reason[2] : reason[1]);
		}
		Map<String, Object> reasons = new LinkedHashMap<>();
		reasons.put("option", options);
		return new Reply().with("reasons", reasons);
	}

	/**
	 * type_gid (users_object or media_object), object_id, data[id_reason], data[message]: top-level
	 * data (the report's id) and messages, a text. One report per member and object.
	 */
	static Reply markAsSpam(Call call) {
		String type = call.param("type_gid");
		int objectId = Mobile.toInt(call.param("object_id"));
		Map<String, Object> data = call.form.map("data");
		int reasonId = data == null ? 0 : Mobile.toInt(String.valueOf(data.get("id_reason")));
		String message = data == null || data.get("message") == null ? "" : String.valueOf(data.get("message"));
		if (!List.of(SPAM_TYPES).contains(type)) {
			return Reply.error("type_gid", text(call, "spam_type"));
		}
		if (objectId <= 0 || (type.equals("users_object") && call.state.member(objectId) == null)) {
			return Reply.error("object_id", text(call, "spam_object"));
		}
		if (reasonId < 1 || reasonId > REASONS.length) {
			return Reply.error("id_reason", text(call, "spam_reason"));
		}
		for (SpamReport report : call.state.spamReports) {
			if (report.reporterId == call.user().id && report.typeGid.equals(type) && report.objectId == objectId) {
				return Reply.error("object_id", text(call, "spam_again"));
			}
		}
		SpamReport report = new SpamReport();
		report.reporterId = call.user().id;
		report.typeGid = type;
		report.objectId = objectId;
		report.reasonId = reasonId;
		report.message = message;
		call.state.spamReports.add(report);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("id", String.valueOf(call.state.spamReports.size()));
		return Reply.data(result).with("messages", text(call, "spam_done"));
	}

	// ---- kisses ----

	/** kisses/getKisses/{user_id}: data.kisses [{id, image}], image being a bare file name. */
	static Reply getKisses(Call call) {
		List<Object> kisses = new ArrayList<>();
		for (int kind = 1; kind <= KISS_KINDS; kind++) {
			Map<String, Object> kiss = new LinkedHashMap<>();
			kiss.put("id", String.valueOf(kind));
			kiss.put("image", kind + ".png");
			kisses.add(kiss);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("kisses", kisses);
		return Reply.data(data);
	}

	/** kiss, object_id, message (kept as sent): top-level message, a text. */
	static Reply setKisses(Call call) {
		State.Member other = call.state.member(Mobile.toInt(call.param("object_id")));
		Reply error = otherError(call, other, "object_id");
		if (error != null) {
			return error;
		}
		int kind = Mobile.toInt(call.param("kiss"));
		if (kind < 1 || kind > KISS_KINDS) {
			return Reply.error("kiss", text(call, "kiss_unknown"));
		}
		Kiss kiss = new Kiss();
		kiss.id = call.state.kisses.size() + 1;
		kiss.fromId = call.user().id;
		kiss.toId = other.id;
		kiss.kind = kind;
		kiss.message = call.param("message");
		call.state.kisses.add(kiss);
		return new Reply().with("message", text(call, "kiss_sent", "name", other.nickname));
	}

	/**
	 * kisses/index/{inbox|outbox}/{page}, newest first: data.count (a text) and data.list [{id, image,
	 * mark, name, user_from|user_to, user_logo.small, date_created, message, images.file_url}]. The
	 * inbox kisses shown become viewed (their mark is sent as it was before).
	 */
	static Reply kissesIndex(Call call) {
		String folder = call.arg(0);
		boolean inbox = folder.equals("inbox");
		if (!inbox && !folder.equals("outbox")) {
			return new Reply().with("info", List.of(text(call, "kisses_type")));
		}
		int me = call.user().id;
		List<Kiss> found = new ArrayList<>();
		for (Kiss kiss : call.state.kisses) {
			if ((inbox ? kiss.toId : kiss.fromId) == me) {
				found.add(0, kiss);
			}
		}
		List<Object> items = new ArrayList<>();
		for (Kiss kiss : page(found, Mobile.toInt(call.arg(1)))) {
			State.Member other = call.state.member(inbox ? kiss.fromId : kiss.toId);
			Map<String, Object> logo = new LinkedHashMap<>();
			logo.put("small", "");
			Map<String, Object> images = new LinkedHashMap<>();
			images.put("file_url", call.state.siteUrl + "uploads/kisses-file/kisses-" + kiss.kind + ".png");
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", String.valueOf(kiss.id));
			item.put("image", kiss.kind + ".png");
			item.put("mark", kiss.viewed || !inbox ? "1" : "0");
			item.put("name", other.nickname);
			item.put(inbox ? "user_from" : "user_to", String.valueOf(other.id));
			item.put("user_logo", logo);
			item.put("date_created", kiss.date.format(State.DATE_TIME));
			item.put("message", kiss.message);
			item.put("images", images);
			items.add(item);
			if (inbox) {
				kiss.viewed = true;
			}
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("count", String.valueOf(found.size()));
		data.put("list", items);
		return Reply.data(data);
	}

	// ---- virtual gifts ----

	/** virtual_gifts/getGifts/{user_id}: data.gifts [{id, mediafile.file_url, price, fk_currency_gid}]. */
	static Reply getGifts(Call call) {
		List<Object> gifts = new ArrayList<>();
		for (int[] gift : GIFTS) {
			Map<String, Object> mediafile = new LinkedHashMap<>();
			mediafile.put("file_url", giftUrl(call, gift[0]));
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", String.valueOf(gift[0]));
			item.put("mediafile", mediafile);
			item.put("price", String.valueOf(gift[1]));
			item.put("fk_currency_gid", CURRENCY);
			gifts.add(item);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("gifts", gifts);
		return Reply.data(data);
	}

	/**
	 * virtual_gifts/sendGiftPayment/{user_id}/{gift_id} with comment (kept as sent) and is_private:
	 * the price comes off the sender's account, refused when the balance is too low. Top-level
	 * message, a text, either way (the app shows it and closes); a refusal also carries an error.
	 */
	static Reply sendGift(Call call) {
		State.Member other = call.state.member(Mobile.toInt(call.arg(0)));
		Reply error = otherError(call, other, "user_id");
		if (error != null) {
			return error.with("message", first(error));
		}
		int[] kind = null;
		for (int[] gift : GIFTS) {
			if (gift[0] == Mobile.toInt(call.arg(1))) {
				kind = gift;
			}
		}
		if (kind == null) {
			String text = text(call, "gift_unknown");
			return Reply.error("gift_id", text).with("message", text);
		}
		State.Member me = call.user();
		double price = kind[1] / 100.0;
		if (me.account < price) {
			String text = text(call, "gift_money", "price", Users.money(price) + " " + CURRENCY, "account", Users.money(me.account) + " " + CURRENCY);
			return Reply.error("account", text).with("message", text);
		}
		me.account -= price;
		Gift gift = new Gift();
		gift.id = call.state.gifts.size() + 1;
		gift.fromId = me.id;
		gift.toId = other.id;
		gift.giftId = kind[0];
		gift.comment = call.param("comment");
		gift.isPrivate = call.param("is_private").equals("1");
		call.state.gifts.add(gift);
		return new Reply().with("message", text(call, "gift_sent", "name", other.nickname));
	}

	/**
	 * virtual_gifts/getUserGifts/{page}: the caller's received gifts, newest first: data.count and
	 * data.gifts [{id, status, fk_sender_id, img_thumb, comment, receipt_date, sender{name, logo}}].
	 */
	static Reply userGifts(Call call) {
		List<Gift> found = new ArrayList<>();
		for (Gift gift : call.state.gifts) {
			if (gift.toId == call.user().id) {
				found.add(0, gift);
			}
		}
		List<Object> gifts = new ArrayList<>();
		for (Gift gift : page(found, Mobile.toInt(call.arg(0)))) {
			State.Member sender = call.state.member(gift.fromId);
			Map<String, Object> from = new LinkedHashMap<>();
			from.put("name", sender.nickname);
			from.put("logo", "");
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", String.valueOf(gift.id));
			item.put("status", gift.status);
			item.put("fk_sender_id", String.valueOf(sender.id));
			item.put("img_thumb", giftUrl(call, gift.giftId));
			item.put("comment", gift.comment);
			item.put("receipt_date", gift.date.format(State.DATE_TIME));
			item.put("sender", from);
			gifts.add(item);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("count", String.valueOf(found.size()));
		data.put("gifts", gifts);
		return Reply.data(data);
	}

	/** virtual_gifts/userGiftStatus/{id}/{approved|decline}, for a pending gift of the caller: top-level message. */
	static Reply giftStatus(Call call) {
		int id = Mobile.toInt(call.arg(0));
		Gift gift = id < 1 || id > call.state.gifts.size() ? null : call.state.gifts.get(id - 1);
		if (gift == null || gift.toId != call.user().id) {
			String text = text(call, "gift_unknown");
			return Reply.error("id", text).with("message", text);
		}
		String status = call.arg(1);
		if (!status.equals("approved") && !status.equals("decline")) {
			String text = text(call, "gift_status");
			return Reply.error("status", text).with("message", text);
		}
		if (!gift.status.equals("pending")) {
			String text = text(call, "gift_done");
			return Reply.error("status", text).with("message", text);
		}
		gift.status = status.equals("approved") ? "approved" : "declined";
		return new Reply().with("message", text(call, status.equals("approved") ? "gift_approved" : "gift_declined"));
	}

	// ---- pictures ----

	/**
	 * Kiss's URLs double the slash after site_url ("8765//uploads/..."), which the JDK's server reads
	 * as an authority "uploads" and a path "/kisses-file/...": both forms are served.
	 */
	private static final Pattern PICTURE = Pattern.compile("^(/uploads)?/(kisses-file/kisses-|virtual-gifts/gift-)(\\d+)\\.png$");

	/** The PNG a path under /uploads/ names, or null. */
	static byte[] picture(String path) {
		Matcher matcher = PICTURE.matcher(path.replaceAll("/+", "/"));
		if (!matcher.matches()) {
			return null;
		}
		int number = Integer.parseInt(matcher.group(3));
		boolean kiss = matcher.group(2).startsWith("kisses");
		if (number < 1 || number > (kiss ? KISS_KINDS : GIFTS.length)) {
			return null;
		}
		// kisses in reds, gifts in greens
		int shade = 255 - number * 30;
		return png(16, 16, kiss ? 255 : shade, kiss ? shade : 255, 120);
	}

	/** A one-colour PNG of width x height. */
	static byte[] png(int width, int height, int red, int green, int blue) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(0);
			for (int x = 0; x < width; x++) {
				raw.write(red);
				raw.write(green);
				raw.write(blue);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			packed.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		// 8 bits per channel, colour type 2 (RGB), no interlace
		chunk(out, "IHDR", new byte[] {
			(byte) (width >>> 24), (byte) (width >>> 16), (byte) (width >>> 8), (byte) width,
			(byte) (height >>> 24), (byte) (height >>> 16), (byte) (height >>> 8), (byte) height,
			8, 2, 0, 0, 0,
		});
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.writeBytes(name);
		out.writeBytes(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	// ---- helpers ----

	private static String giftUrl(Call call, int giftId) {
		return call.state.siteUrl + "uploads/virtual-gifts/gift-" + giftId + ".png";
	}

	/** An error when the other member is missing or is the caller. */
	private static Reply otherError(Call call, State.Member other, String field) {
		if (other == null || !other.confirmed) {
			return Reply.error(field, text(call, "user_unknown"));
		}
		if (other == call.user()) {
			return Reply.error(field, text(call, "self"));
		}
		return null;
	}

	private static String first(Reply error) {
		@SuppressWarnings("unchecked")
		Map<String, String> errors = (Map<String, String>) error.get("error");
		return errors.values().iterator().next();
	}

	/** The caller's own record of who -> when in records, made when missing. */
	private static Map<Integer, LocalDateTime> list(Map<Integer, Map<Integer, LocalDateTime>> records, State.Member user) {
		return records.computeIfAbsent(user.id, id -> new LinkedHashMap<>());
	}

	private static List<Map.Entry<Integer, LocalDateTime>> newestFirst(Map<Integer, LocalDateTime> records) {
		List<Map.Entry<Integer, LocalDateTime>> entries = new ArrayList<>(records.entrySet());
		java.util.Collections.reverse(entries);
		return entries;
	}

	/** Page (from 1; 0 counts as 1) of ITEMS_ON_PAGE items. */
	private static <T> List<T> page(List<T> items, int page) {
		int from = (Math.max(1, page) - 1) * ITEMS_ON_PAGE;
		return from >= items.size() ? new ArrayList<>() : items.subList(from, Math.min(items.size(), from + ITEMS_ON_PAGE));
	}

	/** A text of TEXTS in the caller's language, with {name} replaced by each name/value pair. */
	private static String text(Call call, String key, String... replacements) {
		for (String[] text : TEXTS) {
			if (text[0].equals(key)) {
				String result = "ru".equals(call.lang()) ? text[2] : text[1];
				for (int i = 0; i + 1 < replacements.length; i += 2) {
					result = result.replace("{" + replacements[i] + "}", replacements[i + 1]);
				}
				return result;
			}
		}
		return key;
	}
}
