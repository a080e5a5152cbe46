/* Part of the stand-in for the dating site's HTTP API (DatingApiServer): its state in memory. */
package com.obberix.stub;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the stand-in knows, in memory: members, sessions (one per API token), the mail it
 * "sent", and the site's settings. A module added later keeps its own records here or in its own
 * class, keyed by member id. Callers hold the lock of this object (DatingApiServer does so for every
 * request).
 */
public class State {

	public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** The site's settings. */
	public static final int AGE_MIN = 18;
	public static final int AGE_MAX = 80;
	public static final int PASSWORD_MIN_LENGTH = 5;
	public static final String[] USER_TYPES = {"male", "female"};

	/** A member of the site. */
	public static class Member {
		public int id;
		public String userType = "";
		public String lookingUserType = "";
		public String nickname = "";
		public String email = "";
		public String password = "";
		public LocalDate birthDate;
		public int ageMin = AGE_MIN;
		public int ageMax = AGE_MAX;
		public String fname = "";
		public String sname = "";
		public String idCountry = "";
		public int idRegion;
		public int idCity;
		public int langId = 1;
		/** false while a registration waits for its confirmation code */
		public boolean confirmed = true;
		public String confirmCode = "";
		/** active in search */
		public boolean activity = true;
		public boolean highlightInSearch = false;
		/** the account balance, in the site's currency */
		public double account;
		public LocalDateTime dateCreated = LocalDateTime.now();
		public final Set<String> fcmTokens = new LinkedHashSet<>();

		public int age() {
			return birthDate == null ? 0 : Period.between(birthDate, LocalDate.now()).getYears();
		}
	}

	/** An API token and what it stands for: a guest (userId 0) or a signed-in member. */
	public static class Session {
		public final String token;
		public int userId;
		public int langId;

		Session(String token, int userId, int langId) {
			this.token = token;
			this.userId = userId;
			this.langId = langId;
		}
	}

	/** A mail the site would have sent. */
	public static class Mail {
		public final String to;
		public final String text;

		Mail(String to, String text) {
			this.to = to;
			this.text = text;
		}
	}

	public final Map<Integer, Member> members = new LinkedHashMap<>();
	public final Map<String, Session> sessions = new LinkedHashMap<>();
	public final List<Mail> mails = new ArrayList<>();
	/** Guests: member id -> (viewer id -> when they last viewed the member's profile). */
	public final Map<Integer, Map<Integer, LocalDateTime>> guests = new LinkedHashMap<>();
	/** New guests: member id -> viewers whose last view users/my_guests has not shown yet. */
	public final Map<Integer, Set<Integer>> newGuests = new LinkedHashMap<>();
	/** Setting: registration asks for a confirmation code sent by mail. */
	public boolean confirmRegistration = false;
	/** Setting: the code a confirmation mail carries (a new random one each time when null). */
	public String confirmCode;

	private final SecureRandom random = new SecureRandom();
	private int nextMemberId = 1;

	public State() {
		seed();
	}

	public Member addMember(Member member) {
		member.id = nextMemberId++;
		members.put(member.id, member);
		return member;
	}

	public Member member(int id) {
		return members.get(id);
	}

	public Member memberByEmail(String email) {
		for (Member member : members.values()) {
			if (member.email.equalsIgnoreCase(email.trim())) {
				return member;
			}
		}
		return null;
	}

	public Member memberByNickname(String nickname) {
		for (Member member : members.values()) {
			if (member.nickname.equalsIgnoreCase(nickname.trim())) {
				return member;
			}
		}
		return null;
	}

	public Session newSession(int userId, int langId) {
		Session session = new Session(randomHex(16), userId, langId);
		sessions.put(session.token, session);
		return session;
	}

	/** A member is online while one of their tokens is signed in. */
	public boolean isOnline(Member member) {
		for (Session session : sessions.values()) {
			if (session.userId == member.id) {
				return true;
			}
		}
		return false;
	}

	public void sendMail(String to, String text) {
		mails.add(new Mail(to, text));
		System.out.println("[stub server] mail to " + to + ": " + text);
	}

	public String randomHex(int bytes) {
		byte[] data = new byte[bytes];
		random.nextBytes(data);
		StringBuilder result = new StringBuilder();
		for (byte b : data) {
			result.append(String.format("%02x", b));
		}
		return result.toString();
	}

	public String randomDigits(int count) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < count; i++) {
			result.append(random.nextInt(10));
		}
		return result.toString();
	}

	/**
	 * The site's other members, so that a new user finds people: fourteen confirmed members, password
	 * "secret1", e-mail <nickname in lower case>@example.com, each living in a city of Countries;
	 * every second one is signed in (online).
	 */
	private void seed() {
		String[][] people = {
			{"Anna", "female", "male", "1994-03-12"},
			{"Boris", "male", "female", "1989-07-01"},
			{"Clara", "female", "male", "1998-11-23"},
			{"Daniel", "male", "female", "1985-02-17"},
			{"Elena", "female", "male", "1991-05-30"},
			{"Felix", "male", "female", "1996-09-04"},
			{"Greta", "female", "male", "1979-12-19"},
			{"Hugo", "male", "female", "2000-01-08"},
			{"Irina", "female", "male", "1987-06-25"},
			{"Jonas", "male", "female", "1993-10-14"},
			{"Katya", "female", "male", "2001-04-02"},
			{"Leon", "male", "female", "1975-08-21"},
			{"Maria", "female", "male", "1999-02-28"},
			{"Nikolai", "male", "female", "1983-11-11"},
		};
		String[] cities = {
			"paris", "munich", "moscow", "berlin", "saint_petersburg", "new_york", "hamburg",
			"los_angeles", "novosibirsk", "nice", "moscow", "munich", "san_francisco", "paris",
		};
		for (int i = 0; i < people.length; i++) {
			Member member = new Member();
			member.nickname = people[i][0];
			member.userType = people[i][1];
			member.lookingUserType = people[i][2];
			member.birthDate = LocalDate.parse(people[i][3]);
			member.email = people[i][0].toLowerCase() + "@example.com";
			member.password = "secret1";
			member.dateCreated = LocalDateTime.now().minusDays(people.length - i);
			Countries.place(member, cities[i]);
			addMember(member);
			if (i % 2 == 0) {
				newSession(member.id, member.langId);
			}
		}
	}

	/** Money: member id -> the services, packages and memberships they own. */
	public final Map<Integer, Money.Owned> money = new LinkedHashMap<>();

	/** like_me: member id -> ids of the members they liked. */
	public final Map<Integer, Set<Integer>> likeMe = new LinkedHashMap<>();
	/** friendlist: requests and friendships. */
	public final List<Friends.Link> friendLinks = new ArrayList<>();
	public int nextFriendLinkId = 1;
	/** im: the site's messages, in the order they were sent. */
	public final List<Im.Message> imMessages = new ArrayList<>();
	public int nextImMessageId = 1;
	/** Social: favourites and blacklists, member id -> (other member id -> when added). */
	public final Map<Integer, Map<Integer, LocalDateTime>> favourites = new LinkedHashMap<>();
	public final Map<Integer, Map<Integer, LocalDateTime>> blacklists = new LinkedHashMap<>();
	/** Social: spam reports, kisses and gifts sent (a kiss's and a gift's id is its place + 1). */
	public final List<Social.SpamReport> spamReports = new ArrayList<>();
	public final List<Social.Kiss> kisses = new ArrayList<>();
	public final List<Social.Gift> gifts = new ArrayList<>();
	/** The stand-in's own address with a trailing slash, for the picture URLs its replies name. */
	public String siteUrl = "http://127.0.0.1:" + DatingApiServer.DEFAULT_PORT + "/";
	/** media: the members' gallery photos, in upload order. */
	public final List<Media.Photo> photos = new ArrayList<>();
	public int nextPhotoId = 1;
	/** tickets: every member's thread with the admin, in the order written. */
	public final List<Tickets.Message> tickets = new ArrayList<>();
	/** users: profile pictures (member id -> picture) and the about section's answers (member id -> field name -> value). */
	public final Map<Integer, Users.Logo> logos = new LinkedHashMap<>();
	public final Map<Integer, Map<String, String>> profileFields = new LinkedHashMap<>();
	/** Setting: a new profile picture waits for the site's moderation (see users/checkAvailableUserActivation). */
	public boolean moderateLogos = false;
	/** users_connections: social accounts linked to members. */
	public final List<UsersConnections.Connection> connections = new ArrayList<>();
	/** file_uploads: the files members sent each other, in the order sent (an upload's id is its place + 1). */
	public final List<FileUploads.Upload> fileUploads = new ArrayList<>();
}
