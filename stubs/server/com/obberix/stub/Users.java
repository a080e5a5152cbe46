/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): the users module. */
package com.obberix.stub;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The users module: registration and its confirmation, password restore, e-mail and password
 * change, logout, the paged search, a member's page (users/view), the fields of the own profile's
 * sections (users/profile) and their saving (users/save), the profile picture (saved with the
 * personal data, turned and cut by EditPhotoActivity, served by picture()), activation in search
 * with a bought Money service, and the guests who viewed one's page (users/my_guests); user() is
 * the user object every reply carries (userData, search results, users/view).
 */
public class Users {

	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
	/** RegisterActivity sends yyyy-MM-dd from its picker, d-M-yyyy when the picker fails. */
	private static final DateTimeFormatter[] BIRTH_DATE = {
		DateTimeFormatter.ofPattern("yyyy-MM-dd"), DateTimeFormatter.ofPattern("d-M-yyyy"),
	};
	private static final int ITEMS_ON_PAGE = 12;
	/** The profile's personal section: its gid and id. */
	private static final String PERSONAL = "personal";
	private static final int PERSONAL_ID = 1;
	/** The profile's section filled in through the field editor: its gid and id. */
	private static final String ABOUT = "about";
	private static final int ABOUT_ID = 2;
	/**
	 * The about section's fields: type, field name, English and Russian name, then a choice's options
	 * as English and Russian label pairs (their codes count from 1).
	 */
	private static final String[][] ABOUT_FIELDS = {
		{"textarea", "about_me", "About me", "О себе"},
		{"select", "relationship", "Relationship", "Семейное положение", "Single", "Свободен(на)", "Divorced", "В разводе", "Widowed", "Вдовец (вдова)"},
		{"multiselect", "interests", "Interests", "Интересы", "Travel", "Путешествия", "Music", "Музыка", "Sport", "Спорт", "Cooking", "Кулинария"},
		{"checkbox", "smoker", "Smoker", "Курю"},
	};
	/** A page of users/my_guests. */
	private static final int GUESTS_ON_PAGE = 20;
	private static final String[] THUMBS = {"small", "middle", "big", "great", "grand"};
	private static final String ACTIVATE_IN_SEARCH = "user_activate_in_search";

	/** A member's profile picture; onModeration: it waits for the site's moderation. */
	public static class Logo {
		public byte[] image;
		public int width;
		public int height;
		/** bumped by each change of the image, so that its URL changes */
		public int version;
		public boolean onModeration;
	}

	static void register(DatingApiServer server) {
		server.route("users/registration", DatingApiServer.Access.TOKEN, Users::registration);
		server.route("users/confirm", DatingApiServer.Access.TOKEN, Users::confirm);
		server.route("users/restore", DatingApiServer.Access.TOKEN, Users::restore);
		server.route("users/settings", DatingApiServer.Access.MEMBER, Users::settings);
		server.route("users/logout", DatingApiServer.Access.TOKEN, Users::logout);
		server.route("users/search", DatingApiServer.Access.TOKEN, Users::search);
		server.route("users/view", DatingApiServer.Access.TOKEN, Users::view);
		server.route("users/profile", DatingApiServer.Access.MEMBER, Users::profile);
		server.route("users/save", DatingApiServer.Access.MEMBER, Users::save);
		server.route("users/load_avatar", DatingApiServer.Access.MEMBER, Users::loadAvatar);
		server.route("users/photoRotate", DatingApiServer.Access.MEMBER, Users::photoRotate);
		server.route("users/recropAvatar", DatingApiServer.Access.MEMBER, Users::recropAvatar);
		server.route("users/available_user_activate_in_search", DatingApiServer.Access.MEMBER, Users::availableActivation);
		server.route("users/checkAvailableUserActivation", DatingApiServer.Access.MEMBER, Users::checkActivation);
		server.route("users/isActiveService", DatingApiServer.Access.MEMBER, Users::activateService);
		server.route("users/my_guests", DatingApiServer.Access.MEMBER, Users::myGuests);
		server.backend.indicator("new_guests", member -> server.state.newGuests.getOrDefault(member.id, Set.of()).size());
	}

	/**
	 * Answers top-level `code`: "" when the account can be used at once (the app then signs in),
	 * "confirm" when a code was mailed (the app opens ConfirmActivity), and `messages`.
	 */
	static Reply registration(Call call) {
		State state = call.state;
		Map<String, String> errors = new LinkedHashMap<>();
		String userType = call.param("user_type");
		String lookingUserType = call.param("looking_user_type");
		String nickname = call.param("nickname").trim();
		String email = call.param("email").trim();
		String password = call.param("password");
		if (!isUserType(userType)) {
			errors.put("user_type", call.text("user_type_empty"));
		}
		if (!isUserType(lookingUserType)) {
			errors.put("looking_user_type", call.text("looking_user_type_empty"));
		}
		String nicknameError = nicknameError(call, nickname, null);
		if (nicknameError != null) {
			errors.put("nickname", nicknameError);
		}
		String emailError = emailError(call, email, null);
		if (emailError != null) {
			errors.put("email", emailError);
		}
		String passwordError = passwordError(call, password, call.param("repassword"));
		if (passwordError != null) {
			errors.put("password", passwordError);
		}
		LocalDate birthDate = birthDate(call.param("birth_date"));
		String birthDateError = birthDateError(call, birthDate);
		if (birthDateError != null) {
			errors.put("birth_date", birthDateError);
		}
		if (!isTrue(call.param("confirmation"))) {
			errors.put("confirmation", call.text("terms_not_accepted"));
		}
		if (!errors.isEmpty()) {
			return Reply.errors(errors);
		}

		State.Member member = new State.Member();
		member.userType = userType;
		member.lookingUserType = lookingUserType;
		member.nickname = nickname;
		member.email = email;
		member.password = password;
		member.birthDate = birthDate;
		member.ageMin = ageOr(call.param("age_min"), State.AGE_MIN);
		member.ageMax = ageOr(call.param("age_max"), State.AGE_MAX);
		member.idCountry = call.param("id_country");
		member.idRegion = Mobile.toInt(call.param("id_region"));
		member.idCity = Mobile.toInt(call.param("id_city"));
		member.langId = call.session.langId;
		member.confirmed = !state.confirmRegistration;
		state.addMember(member);

		Map<String, Object> data = new LinkedHashMap<>();
		data.put("id", String.valueOf(member.id));
		if (member.confirmed) {
			return Reply.data(data).with("code", "").messages(call.text("registration_done"));
		}
		member.confirmCode = state.confirmCode != null ? state.confirmCode : state.randomDigits(6);
		state.sendMail(member.email, call.text("mail_confirm", "code", member.confirmCode));
		return Reply.data(data).with("code", "confirm").messages(call.text("registration_confirm", "email", member.email));
	}

	/** A right code confirms the registration and signs the calling token in as that member. */
	static Reply confirm(Call call) {
		String code = call.param("code").trim();
		for (State.Member member : call.state.members.values()) {
			if (!member.confirmed && !code.isEmpty() && member.confirmCode.equals(code)) {
				member.confirmed = true;
				member.confirmCode = "";
				call.session.userId = member.id;
				return new Reply().messages(call.text("confirm_done"));
			}
		}
		return Reply.error("code", call.text("confirm_wrong"));
	}

	/** Mails the member a new password. */
	static Reply restore(Call call) {
		String email = call.param("email").trim();
		State.Member member = email.isEmpty() ? null : call.state.memberByEmail(email);
		if (member == null) {
			return Reply.error("email", call.text("restore_unknown"));
		}
		member.password = call.state.randomHex(4);
		call.state.sendMail(member.email, Texts.text(Texts.language(member.langId).code, "mail_restore", "password", member.password));
		return new Reply().messages(call.text("restore_done", "email", member.email));
	}

	/** contact_save: change the e-mail; password_save: change the password. */
	static Reply settings(Call call) {
		State.Member user = call.user();
		if (isTrue(call.param("contact_save"))) {
			String email = call.param("email").trim();
			String error = emailError(call, email, user);
			if (error != null) {
				return Reply.error("email", error);
			}
			user.email = email;
			return new Reply().messages(call.text("email_changed"));
		}
		if (isTrue(call.param("password_save"))) {
			String error = passwordError(call, call.param("password"), call.param("repassword"));
			if (error != null) {
				return Reply.error("password", error);
			}
			user.password = call.param("password");
			return new Reply().messages(call.text("password_changed"));
		}
		return Reply.error("settings", call.text("settings_nothing"));
	}

	/** The token goes back to being a guest's. */
	static Reply logout(Call call) {
		call.session.userId = 0;
		return new Reply().messages(call.text("logout_done"));
	}

	/**
	 * Filters as SearchActivity sends them: user_type ("" = all), age_min, age_max, id_country,
	 * id_region, id_city (""/0 = any), online_status (1 = online only); page from 1, items_on_page.
	 * Newest members first; the caller is left out.
	 */
	static Reply search(Call call) {
		String userType = call.param("user_type");
		int ageMin = Mobile.toInt(call.param("age_min"));
		int ageMax = Mobile.toInt(call.param("age_max"));
		String country = call.param("id_country");
		int region = Mobile.toInt(call.param("id_region"));
		int city = Mobile.toInt(call.param("id_city"));
		boolean online = isTrue(call.param("online_status"));
		int page = Math.max(1, Mobile.toInt(call.param("page")));
		int perPage = Mobile.toInt(call.param("items_on_page"));
		if (perPage <= 0) {
			perPage = ITEMS_ON_PAGE;
		}
		State.Member me = call.user();

		List<State.Member> found = new ArrayList<>();
		for (State.Member member : call.state.members.values()) {
			if (!member.confirmed || !member.activity || member == me) {
				continue;
			}
			if (!userType.isEmpty() && !member.userType.equals(userType)) {
				continue;
			}
			if ((ageMin > 0 && member.age() < ageMin) || (ageMax > 0 && member.age() > ageMax)) {
				continue;
			}
			if ((!country.isEmpty() && !member.idCountry.equals(country)) || (region > 0 && member.idRegion != region) || (city > 0 && member.idCity != city)) {
				continue;
			}
			if (online && !call.state.isOnline(member)) {
				continue;
			}
			found.add(member);
		}
		found.sort(Comparator.comparing((State.Member m) -> m.dateCreated).thenComparing(m -> m.id).reversed());

		List<Object> users = new ArrayList<>();
		for (int i = (page - 1) * perPage; i < found.size() && i < page * perPage; i++) {
			users.add(user(call, found.get(i), false));
		}
		Map<String, Object> pageData = new LinkedHashMap<>();
		pageData.put("total_rows", String.valueOf(found.size()));
		pageData.put("cur_page", String.valueOf(page));
		pageData.put("items_on_page", String.valueOf(perPage));
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("page_data", pageData);
		data.put("users", users);
		return Reply.data(data);
	}

	/**
	 * The member with `id`: data.user and data.sections {gid: {id, gid, name, editor_type_gid, sorter,
	 * fields}}, the personal section and the about section (visitors see only its filled-in fields). A
	 * signed-in viewer other than the member is noted as the member's guest.
	 */
	static Reply view(Call call) {
		State.Member member = call.state.member(Mobile.toInt(call.param("id")));
		if (member == null || !member.confirmed) {
			return Reply.error("id", call.text("user_unknown"));
		}
		State.Member me = call.user();
		boolean own = member == me;
		if (me != null && !own) {
			call.state.guests.computeIfAbsent(member.id, id -> new LinkedHashMap<>()).put(me.id, LocalDateTime.now());
			call.state.newGuests.computeIfAbsent(member.id, id -> new LinkedHashSet<>()).add(me.id);
		}
		Map<String, Object> sections = new LinkedHashMap<>();
		sections.put(PERSONAL, section(PERSONAL_ID, PERSONAL, call.text("section_personal"), personalFields(call, member, own)));
		sections.put(ABOUT, section(ABOUT_ID, ABOUT, text(call, "About me", "Обо мне"), aboutFields(call, member, own)));
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("user", user(call, member, own));
		data.put("sections", sections);
		return Reply.data(data);
	}

	/** The caller's own fields of `section` for the field editor: data.fields_data {gid: field}. */
	static Reply profile(Call call) {
		String section = call.param("section");
		if (!section.equals(PERSONAL) && !section.equals(ABOUT)) {
			return Reply.error("section", call.text("section_unknown"));
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("fields_data", section.equals(PERSONAL) ? personalFields(call, call.user(), true) : aboutFields(call, call.user(), true));
		return Reply.data(data);
	}

	private static Map<String, Object> section(int id, String gid, String name, Map<String, Object> fields) {
		Map<String, Object> section = new LinkedHashMap<>();
		section.put("id", String.valueOf(id));
		section.put("gid", gid);
		section.put("name", name);
		section.put("editor_type_gid", "users");
		section.put("sorter", String.valueOf(id));
		section.put("fields", fields);
		return section;
	}

	/**
	 * The about section as FieldFabric reads it, from what the member filled in (State.profileFields):
	 * a select's value is the label and value_int the code, a multiselect's value_array its codes (as
	 * numbers) and value code -> label, a checkbox's value 1 or 0; options.option code -> label.
	 */
	private static Map<String, Object> aboutFields(Call call, State.Member member, boolean own) {
		Map<String, String> values = call.state.profileFields.getOrDefault(member.id, new LinkedHashMap<>());
		Map<String, Object> fields = new LinkedHashMap<>();
		for (String[] definition : ABOUT_FIELDS) {
			String value = values.getOrDefault(definition[1], "");
			if (!own && value.isEmpty()) {
				continue;
			}
			Map<String, String> option = options(call, definition);
			Map<String, Object> field = field(definition[0], "ru".equals(call.lang()) ? definition[3] : definition[2], definition[1], value);
			if (definition[0].equals("select")) {
				field.put("value", option.getOrDefault(value, ""));
				field.put("value_int", value.isEmpty() ? "0" : value);
			} else if (definition[0].equals("multiselect")) {
				List<Integer> codes = new ArrayList<>();
				Map<String, String> labels = new LinkedHashMap<>();
				for (String code : value.split(",")) {
					if (option.containsKey(code)) {
						codes.add(Integer.valueOf(code));
						labels.put(code, option.get(code));
					}
				}
				field.put("value_array", codes);
				field.put("value", labels);
			} else if (definition[0].equals("checkbox")) {
				field.put("value", value.equals("1") ? "1" : "0");
			}
			if (!option.isEmpty()) {
				Map<String, Object> options = new LinkedHashMap<>();
				options.put("option", option);
				field.put("options", options);
			}
			putField(fields, field);
		}
		return fields;
	}

	/** A choice field's options in the caller's language, code (from 1) -> label; empty for others. */
	private static Map<String, String> options(Call call, String[] definition) {
		int column = "ru".equals(call.lang()) ? 1 : 0;
		Map<String, String> option = new LinkedHashMap<>();
		for (int i = 4; i + 1 < definition.length; i += 2) {
			option.put(String.valueOf((i - 4) / 2 + 1), definition[i + column]);
		}
		return option;
	}

	/**
	 * The personal section as FieldFabric reads it: nickname, names, birth date (own) or age, who
	 * the member is and looks for (select: value the label, value_int the code, options.option
	 * code -> label), location.
	 */
	private static Map<String, Object> personalFields(Call call, State.Member member, boolean own) {
		Map<String, String> labels = Texts.app(call.lang());
		Map<String, Object> fields = new LinkedHashMap<>();
		putField(fields, field("text", labels.get("field_nickname"), "nickname", member.nickname));
		putField(fields, field("text", labels.get("field_fname"), "fname", member.fname));
		putField(fields, field("text", labels.get("field_sname"), "sname", member.sname));
		if (own) {
			putField(fields, field("text", labels.get("field_bd"), "birth_date", member.birthDate == null ? "" : member.birthDate.toString()));
		} else {
			putField(fields, field("text", labels.get("field_age_range"), "age", String.valueOf(member.age())));
		}
		putField(fields, userTypeField(call, labels.get("field_im"), "user_type", member.userType));
		putField(fields, userTypeField(call, labels.get("field_looking_for"), "looking_user_type", member.lookingUserType));
		putField(fields, field("text", labels.get("field_location"), "location", location(call, member)));
		return fields;
	}

	private static void putField(Map<String, Object> fields, Map<String, Object> field) {
		fields.put((String) field.get("gid"), field);
	}

	private static Map<String, Object> field(String type, String name, String gid, String value) {
		Map<String, Object> field = new LinkedHashMap<>();
		field.put("field_type", type);
		field.put("name", name);
		field.put("gid", gid);
		field.put("field_name", gid);
		field.put("value", value);
		return field;
	}

	/** User types as a select; the codes are their places in State.USER_TYPES from 1. */
	private static Map<String, Object> userTypeField(Call call, String name, String gid, String userType) {
		Map<String, Object> option = new LinkedHashMap<>();
		int code = 0;
		for (int i = 0; i < State.USER_TYPES.length; i++) {
			option.put(String.valueOf(i + 1), call.text("user_type_" + State.USER_TYPES[i]));
			if (State.USER_TYPES[i].equals(userType)) {
				code = i + 1;
			}
		}
		Map<String, Object> options = new LinkedHashMap<>();
		options.put("option", option);
		Map<String, Object> field = field("select", name, gid, code == 0 ? "" : call.text("user_type_" + userType));
		field.put("value_int", String.valueOf(code));
		field.put("options", options);
		return field;
	}

	/** "City, Country" in the caller's language, from the member's city and country; "" when unknown. */
	static String location(Call call, State.Member member) {
		int column = "ru".equals(call.lang()) ? 1 : 0;
		List<String> parts = new ArrayList<>();
		for (Countries.City city : Countries.CITIES) {
			if (city.id == member.idCity) {
				parts.add(city.names[column]);
			}
		}
		for (Countries.Country country : Countries.COUNTRIES) {
			if (country.code.equals(member.idCountry)) {
				parts.add(country.names[column]);
			}
		}
		return String.join(", ", parts);
	}

	/**
	 * A member as User.load reads it. own adds what only the member sees (e-mail, balance, birth
	 * date, a picture waiting for moderation); the balance is left out for others, as User.load would
	 * take it for the viewer's own.
	 */
	static Map<String, Object> user(Call call, State.Member member, boolean own) {
		Map<String, Object> user = new LinkedHashMap<>();
		user.put("id", String.valueOf(member.id));
		user.put("user_type", member.userType);
		user.put("user_type_str", call.text("user_type_" + member.userType));
		user.put("looking_user_type", member.lookingUserType);
		user.put("looking_user_type_str", call.text("user_type_" + member.lookingUserType));
		user.put("nickname", member.nickname);
		user.put("fname", member.fname);
		user.put("sname", member.sname);
		user.put("output_name", member.nickname);
		user.put("age", String.valueOf(member.age()));
		user.put("age_min", String.valueOf(member.ageMin));
		user.put("age_max", String.valueOf(member.ageMax));
		user.put("id_country", member.idCountry);
		user.put("id_region", String.valueOf(member.idRegion));
		user.put("id_city", String.valueOf(member.idCity));
		user.put("location", location(call, member));
		user.put("activity", member.activity ? "1" : "0");
		user.put("is_highlight_in_search", member.highlightInSearch ? "1" : "0");
		boolean online = call.state.isOnline(member);
		user.put("online-status-code", online ? "online" : "offline");
		user.put("online-status-name", call.text(online ? "status_online" : "status_offline"));
		Logo logo = call.state.logos.get(member.id);
		String logoName = logo == null ? "" : "logo-" + logo.version + ".png";
		user.put("user_logo", logo != null && !logo.onModeration ? logoName : "");
		user.put("user_logo_moderation", own && logo != null && logo.onModeration ? logoName : "");
		Map<String, Object> media = new LinkedHashMap<>();
		if (logo != null && (own || !logo.onModeration)) {
			media.put(logo.onModeration ? "user_logo_moderation" : "user_logo", logoMedia(call.state, member.id, logo));
		}
		user.put("media", media);
		user.put("date_created", member.dateCreated.format(State.DATE_TIME));
		user.put("is_blocked", Social.blocked(call.state, call.user(), member) ? "1" : "0");
		user.put("you_in_blacklist", Social.blocked(call.state, member, call.user()) ? "1" : "0");
		if (own) {
			user.put("email", member.email);
			user.put("birth_date", member.birthDate == null ? "" : member.birthDate.toString());
			user.put("lang_id", String.valueOf(member.langId));
			user.put("account", money(member.account));
		}
		return user;
	}

	/**
	 * section=personal: the personal data as EditActivity sends it (nickname, fname, sname,
	 * looking_user_type, age_min, age_max, id_country with id_region and id_city, user_icon_delete, the
	 * user_icon image) or as the field editor sends the section (user_type and looking_user_type as
	 * select codes, birth_date); what is absent stays. Deleting the picture takes the member out of
	 * search. section=about: the about section's fields; a multiselect left out was emptied (an empty
	 * choice sends nothing). Errors only.
	 */
	static Reply save(Call call) {
		State.Member user = call.user();
		String section = call.param("section");
		if (section.equals(ABOUT)) {
			Map<String, String> values = call.state.profileFields.computeIfAbsent(user.id, id -> new LinkedHashMap<>());
			for (String[] definition : ABOUT_FIELDS) {
				String name = definition[1];
				String value = call.form.get(name);
				Map<String, String> option = options(call, definition);
				if (definition[0].equals("multiselect")) {
					List<String> codes = new ArrayList<>(Form.list(call.form.fields().get(name)));
					codes.retainAll(option.keySet());
					values.put(name, String.join(",", codes));
				} else if (value == null) {
					continue;
				} else if (definition[0].equals("checkbox")) {
					values.put(name, isTrue(value) ? "1" : "0");
				} else if (definition[0].equals("select")) {
					values.put(name, option.containsKey(value) ? value : "");
				} else {
					values.put(name, value.trim());
				}
			}
			return new Reply();
		}
		if (!section.equals(PERSONAL)) {
			return Reply.error("section", call.text("section_unknown"));
		}

		Map<String, String> errors = new LinkedHashMap<>();
		String nickname = call.form.get("nickname");
		if (nickname != null) {
			nickname = nickname.trim();
			String nicknameError = nicknameError(call, nickname, user);
			if (nicknameError != null) {
				errors.put("nickname", nicknameError);
			}
		}
		String userType = userType(call.form.get("user_type"));
		if ("".equals(userType)) {
			errors.put("user_type", call.text("user_type_empty"));
		}
		String lookingUserType = userType(call.form.get("looking_user_type"));
		if ("".equals(lookingUserType)) {
			errors.put("looking_user_type", call.text("looking_user_type_empty"));
		}
		LocalDate birthDate = call.form.get("birth_date") == null ? user.birthDate : birthDate(call.param("birth_date"));
		// an unchanged birth date stands even if the age range has changed since
		String birthDateError = birthDate != null && birthDate == user.birthDate ? null : birthDateError(call, birthDate);
		if (birthDateError != null) {
			errors.put("birth_date", birthDateError);
		}
		Form.Upload upload = call.form.file("user_icon");
		BufferedImage icon = upload == null ? null : Media.read(upload.bytes);
		if (upload != null && icon == null) {
			errors.put("user_icon", text(call, "This is not an image", "Это не изображение"));
		}
		if (!errors.isEmpty()) {
			return Reply.errors(errors);
		}

		if (nickname != null) {
			user.nickname = nickname;
		}
		if (call.form.get("fname") != null) {
			user.fname = call.param("fname").trim();
		}
		if (call.form.get("sname") != null) {
			user.sname = call.param("sname").trim();
		}
		if (userType != null) {
			user.userType = userType;
		}
		if (lookingUserType != null) {
			user.lookingUserType = lookingUserType;
		}
		user.birthDate = birthDate;
		if (call.form.get("age_min") != null) {
			user.ageMin = ageOr(call.param("age_min"), user.ageMin);
		}
		if (call.form.get("age_max") != null) {
			user.ageMax = ageOr(call.param("age_max"), user.ageMax);
		}
		if (call.form.get("id_country") != null) {
			user.idCountry = call.param("id_country");
			user.idRegion = Mobile.toInt(call.param("id_region"));
			user.idCity = Mobile.toInt(call.param("id_city"));
		}
		if (isTrue(call.param("user_icon_delete"))) {
			call.state.logos.remove(user.id);
			user.activity = false;
		} else if (icon != null) {
			Logo logo = call.state.logos.computeIfAbsent(user.id, id -> new Logo());
			logo.onModeration = call.state.moderateLogos;
			storeLogo(logo, icon);
		}
		return new Reply();
	}

	/** A user type sent by name or as its select code (its place in State.USER_TYPES from 1); null when absent, "" when unknown. */
	private static String userType(String value) {
		if (value == null) {
			return null;
		}
		int code = Mobile.toInt(value);
		if (code >= 1 && code <= State.USER_TYPES.length) {
			return State.USER_TYPES[code - 1];
		}
		return isUserType(value) ? value : "";
	}

	/** data.image_url: the caller's whole picture, "" without one. */
	static Reply loadAvatar(Call call) {
		Logo logo = call.state.logos.get(call.user().id);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("image_url", logo == null ? "" : logoUrl(call.state, call.user().id, logo, null));
		return Reply.data(data);
	}

	/** users/photoRotate/{90|-90}: the picture turned a quarter anticlockwise (90, as the site's image library turns) or clockwise. */
	static Reply photoRotate(Call call) {
		Logo logo = call.state.logos.get(call.user().id);
		int angle = Mobile.toInt(call.arg(0));
		if (logo == null) {
			return Reply.error("user_logo", text(call, "You have no picture", "У вас нет фотографии"));
		}
		if (angle != 90 && angle != -90) {
			return Reply.error("angle", text(call, "Turn by 90 or -90 degrees", "Поворот на 90 или -90 градусов"));
		}
		storeLogo(logo, Media.turned(Media.read(logo.image), angle));
		return new Reply();
	}

	/** The picture cut to x1, y1, width, height (pixels of the picture as stored). */
	static Reply recropAvatar(Call call) {
		Logo logo = call.state.logos.get(call.user().id);
		if (logo == null) {
			return Reply.error("user_logo", text(call, "You have no picture", "У вас нет фотографии"));
		}
		int x = Mobile.toInt(call.param("x1"));
		int y = Mobile.toInt(call.param("y1"));
		int width = Mobile.toInt(call.param("width"));
		int height = Mobile.toInt(call.param("height"));
		if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > logo.width || y + height > logo.height) {
			return Reply.error("crop", text(call, "The crop is outside the picture", "Область выходит за пределы фотографии"));
		}
		storeLogo(logo, Media.read(logo.image).getSubimage(x, y, width, height));
		return new Reply();
	}

	/** data.available: the caller has bought activation in search and not used it yet. */
	static Reply availableActivation(Call call) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("available", waitingService(call, ACTIVATE_IN_SEARCH) != null ? "1" : "0");
		return Reply.data(data);
	}

	/** data.fields: what still keeps the caller from being activated ({} when nothing): a picture waiting for moderation. */
	static Reply checkActivation(Call call) {
		Logo logo = call.state.logos.get(call.user().id);
		Map<String, Object> fields = new LinkedHashMap<>();
		if (logo != null && logo.onModeration) {
			fields.put("user_logo", text(call, "Your picture waits for moderation", "Ваша фотография на модерации"));
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("fields", fields);
		return Reply.data(data);
	}

	/** gid=user_activate_in_search: uses the caller's bought activation, which puts them in search. */
	static Reply activateService(Call call) {
		Money.UserService bought = call.param("gid").equals(ACTIVATE_IN_SEARCH) ? waitingService(call, ACTIVATE_IN_SEARCH) : null;
		if (bought == null) {
			return Reply.error("gid", text(call, "You have no such service to activate", "У вас нет такой услуги для активации"));
		}
		bought.active = false;
		bought.modified = LocalDateTime.now();
		call.user().activity = true;
		return new Reply();
	}

	/** The caller's bought service of this gid that waits to be activated, or null. */
	private static Money.UserService waitingService(Call call, String gid) {
		for (Money.UserService bought : Money.owned(call.state, call.user()).services) {
			if (bought.serviceGid.equals(gid) && bought.active) {
				return bought;
			}
		}
		return null;
	}

	/**
	 * Who viewed the caller's profile, last viewer first, a page (from 1) at a time; view_dates has
	 * the dates of every guest up to this page's last (the app keeps only the latest map). Only a
	 * membership that grants my_guests opens it (Money.paywall). The guests shown are no longer new.
	 */
	static Reply myGuests(Call call) {
		Reply paywall = Money.paywall(call, "my_guests");
		if (paywall != null) {
			return paywall;
		}
		int page = Math.max(1, Mobile.toInt(call.param("page")));
		List<Map.Entry<Integer, LocalDateTime>> visits = new ArrayList<>();
		for (Map.Entry<Integer, LocalDateTime> visit : call.state.guests.getOrDefault(call.user().id, new LinkedHashMap<>()).entrySet()) {
			if (call.state.member(visit.getKey()) != null) {
				visits.add(visit);
			}
		}
		visits.sort(Map.Entry.<Integer, LocalDateTime>comparingByValue().reversed());
		List<Object> users = new ArrayList<>();
		Map<String, Object> viewDates = new LinkedHashMap<>();
		for (int i = 0; i < visits.size() && i < page * GUESTS_ON_PAGE; i++) {
			viewDates.put(String.valueOf(visits.get(i).getKey()), visits.get(i).getValue().format(State.DATE_TIME));
			if (i >= (page - 1) * GUESTS_ON_PAGE) {
				users.add(user(call, call.state.member(visits.get(i).getKey()), false));
				call.state.newGuests.getOrDefault(call.user().id, new LinkedHashSet<>()).remove(visits.get(i).getKey());
			}
		}
		Map<String, Object> pageData = new LinkedHashMap<>();
		pageData.put("total_rows", String.valueOf(visits.size()));
		pageData.put("cur_page", String.valueOf(page));
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("view_dates", viewDates);
		data.put("page_data", pageData);
		data.put("users", users);
		return Reply.data(data);
	}

	private static Map<String, Object> logoMedia(State state, int memberId, Logo logo) {
		Map<String, Object> thumbs = new LinkedHashMap<>();
		for (String thumb : THUMBS) {
			thumbs.put(thumb, logoUrl(state, memberId, logo, thumb));
		}
		Map<String, Object> media = new LinkedHashMap<>();
		media.put("file_url", logoUrl(state, memberId, logo, null));
		media.put("thumbs", thumbs);
		return media;
	}

	/** The picture's address (a thumb's when thumb is not null; every thumb is the whole picture). */
	private static String logoUrl(State state, int memberId, Logo logo, String thumb) {
		return state.siteUrl + "uploads/user-logo/" + memberId + "/" + (thumb == null ? "" : thumb + "-") + logo.version + ".png";
	}

	/** The picture of /uploads/user-logo/{member id}/..., or null for other paths. */
	static byte[] picture(State state, String path) {
		String prefix = "/uploads/user-logo/";
		if (!path.startsWith(prefix)) {
			return null;
		}
		synchronized (state) {
			Logo logo = state.logos.get(Mobile.toInt(path.substring(prefix.length()).split("/")[0]));
			return logo == null ? null : logo.image;
		}
	}

	private static void storeLogo(Logo logo, BufferedImage image) {
		logo.image = Media.png(image);
		logo.width = image.getWidth();
		logo.height = image.getHeight();
		logo.version++;
	}

	/** This module's newer server texts (Texts is shared). */
	private static String text(Call call, String english, String russian) {
		return "ru".equals(call.lang()) ? russian : english;
	}

	/** An amount as text without trailing zeros: 0, 12.5. */
	static String money(double amount) {
		return BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString();
	}

	/** Why a nickname can't be had (empty, or another member's than self's), or null. */
	static String nicknameError(Call call, String nickname, State.Member self) {
		if (nickname.isEmpty()) {
			return call.text("nickname_empty");
		}
		State.Member owner = call.state.memberByNickname(nickname);
		if (owner != null && owner != self) {
			return call.text("nickname_taken");
		}
		return null;
	}

	/** Why a birth date is refused (none, or an age outside the site's range), or null. */
	static String birthDateError(Call call, LocalDate birthDate) {
		if (birthDate == null) {
			return call.text("birth_date_empty");
		}
		int age = Period.between(birthDate, LocalDate.now()).getYears();
		if (age < State.AGE_MIN || age > State.AGE_MAX) {
			return call.text("birth_date_age", "min", String.valueOf(State.AGE_MIN), "max", String.valueOf(State.AGE_MAX));
		}
		return null;
	}

	static String emailError(Call call, String email, State.Member self) {
		if (!EMAIL.matcher(email).matches()) {
			return call.text("email_invalid");
		}
		State.Member owner = call.state.memberByEmail(email);
		if (owner != null && owner != self) {
			return call.text("email_taken");
		}
		return null;
	}

	private static String passwordError(Call call, String password, String repassword) {
		if (password.length() < State.PASSWORD_MIN_LENGTH) {
			return call.text("password_short", "n", String.valueOf(State.PASSWORD_MIN_LENGTH));
		}
		if (!password.equals(repassword)) {
			return call.text("password_mismatch");
		}
		return null;
	}

	static boolean isUserType(String type) {
		for (String userType : State.USER_TYPES) {
			if (userType.equals(type)) {
				return true;
			}
		}
		return false;
	}

	static LocalDate birthDate(String text) {
		for (DateTimeFormatter format : BIRTH_DATE) {
			try {
				return LocalDate.parse(text.trim(), format);
			} catch (DateTimeParseException e) {
				// try the next format
			}
		}
		return null;
	}

	private static int ageOr(String text, int otherwise) {
		int age = Mobile.toInt(text);
		return age >= State.AGE_MIN && age <= State.AGE_MAX ? age : otherwise;
	}

	static boolean isTrue(String text) {
		return text.equals("1") || text.equalsIgnoreCase("true");
	}
}
