package com.obberix.stub;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The users module: registration and its confirmation, password restore, e-mail and password
 * change, logout, the paged search, a member's page (users/view) and the fields of the own profile's
 * sections (users/profile); user() is the user object every reply carries (userData, search results,
 * users/view).
 */
public class Users {

	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
	/** RegisterActivity sends yyyy-MM-dd from its picker, d-M-yyyy when the picker fails. */
	private static final DateTimeFormatter[] BIRTH_DATE = {
		DateTimeFormatter.ofPattern("yyyy-MM-dd"), DateTimeFormatter.ofPattern("d-M-yyyy"),
	};
	private static final int ITEMS_ON_PAGE = 12;
	/** The profile's one section: its gid and id. */
	private static final String PERSONAL = "personal";
	private static final int PERSONAL_ID = 1;

	static void register(DatingApiServer server) {
		server.route("users/registration", DatingApiServer.Access.TOKEN, Users::registration);
		server.route("users/confirm", DatingApiServer.Access.TOKEN, Users::confirm);
		server.route("users/restore", DatingApiServer.Access.TOKEN, Users::restore);
		server.route("users/settings", DatingApiServer.Access.MEMBER, Users::settings);
		server.route("users/logout", DatingApiServer.Access.TOKEN, Users::logout);
		server.route("users/search", DatingApiServer.Access.TOKEN, Users::search);
		server.route("users/view", DatingApiServer.Access.TOKEN, Users::view);
		server.route("users/profile", DatingApiServer.Access.MEMBER, Users::profile);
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
		if (nickname.isEmpty()) {
			errors.put("nickname", call.text("nickname_empty"));
		} else if (state.memberByNickname(nickname) != null) {
			errors.put("nickname", call.text("nickname_taken"));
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
		if (birthDate == null) {
			errors.put("birth_date", call.text("birth_date_empty"));
		} else {
			int age = Period.between(birthDate, LocalDate.now()).getYears();
			if (age < State.AGE_MIN || age > State.AGE_MAX) {
				errors.put("birth_date", call.text("birth_date_age", "min", String.valueOf(State.AGE_MIN), "max", String.valueOf(State.AGE_MAX)));
			}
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
		member.confirmCode = state.randomDigits(6);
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
	 * fields}}. A signed-in viewer other than the member is noted as the member's guest.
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
		}
		Map<String, Object> section = new LinkedHashMap<>();
		section.put("id", String.valueOf(PERSONAL_ID));
		section.put("gid", PERSONAL);
		section.put("name", call.text("section_personal"));
		section.put("editor_type_gid", "users");
		section.put("sorter", "1");
		section.put("fields", personalFields(call, member, own));
		Map<String, Object> sections = new LinkedHashMap<>();
		sections.put(PERSONAL, section);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("user", user(call, member, own));
		data.put("sections", sections);
		return Reply.data(data);
	}

	/** The caller's own fields of `section` for the field editor: data.fields_data {gid: field}. */
	static Reply profile(Call call) {
		if (!call.param("section").equals(PERSONAL)) {
			return Reply.error("section", call.text("section_unknown"));
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("fields_data", personalFields(call, call.user(), true));
		return Reply.data(data);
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
	 * date); the balance is left out for others, as User.load would take it for the viewer's own.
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
		user.put("user_logo", "");
		user.put("user_logo_moderation", "");
		user.put("media", new LinkedHashMap<String, Object>());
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

	/** An amount as text without trailing zeros: 0, 12.5. */
	static String money(double amount) {
		return BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString();
	}

	private static String emailError(Call call, String email, State.Member self) {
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

	private static boolean isUserType(String type) {
		for (String userType : State.USER_TYPES) {
			if (userType.equals(type)) {
				return true;
			}
		}
		return false;
	}

	private static LocalDate birthDate(String text) {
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
