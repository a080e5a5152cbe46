/*
 * Holds a user profile as observable state, filled from a string-keyed map such as Settings or
 * server data, and persisted back to Settings for the signed-in user. load(Map) maps each known
 * key onto a setter, so fields whose keys are absent keep their previous values; load() does the
 * same from Settings. The balance is a static field shared by every instance. Changes to the
 * balance notify observers, and so do the icon's own notifications, which update forwards. save
 * sends the object through UsersApiClient and relays the result to a caller's handler.
 */
package com.obberix.app.modules.users.models;

import android.util.Log;

import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.models.Settings;
import com.obberix.application.models.Upload;
import com.obberix.application.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class User extends Observable implements Observer {

	public static final String SECTION_PERSONAL = "personal";
	public static final String SECTION_SUBSCRIPTIONS = "subscriptions";
	public static final String SECTION_VIEW = "view";
	public static final String SECTION_WALL = "wall";

	/**
	 * Static, so every User, including the AuthUser singleton, reads and writes one balance;
	 * clear() on any instance zeroes it for all.
	 */
	private static double account;
	private boolean activity;
	private String age;
	private int ageMax;
	private int ageMin;
	private Date birthDate;
	private int cityId;
	private Boolean isBlocked;
	private String countryCode;
	private Map<String, Object> data;
	private String email;
	private Upload icon;
	private Boolean iconDelete;
	private int id;
	private String firstName;
	private Boolean isLogo;
	private boolean isLogoOnModeration;
	private Double latitude;
	private String location;
	private Double longitude;
	private UserType lookingUserType; 
	private String name;
	private String nickname;
	private Boolean you_blocked;
	private String onlineStatusCode;
	private String onlineStatusName;
	private boolean highlightInSearch;
	private int regionId;
	private String surname;
	private String userLogoUrl;
	private UserType userType;
	public Boolean needSaveUserLogo = true;

	/**
	 * Starts with empty strings, zero ids, false flags, and null date, coordinates and data, plus
	 * fresh Upload and UserType objects, so those getters return non-null values until set
	 * otherwise.
	 */
	public User() {
		this.activity = false;
		this.highlightInSearch = false;
		this.age = "";
		this.ageMax = 0;
		this.ageMin = 0;
		this.birthDate = null;
		this.cityId = 0;
		this.data = null;
		this.email = "";
		this.icon = new Upload();
		this.iconDelete = false;
		this.id = 0;
		this.firstName = "";
		this.isLogo = false;
		this.isLogoOnModeration = false;
		this.latitude = null;
		this.location = "";
		this.longitude = null;
		this.lookingUserType = new UserType();
		this.name = "";
		this.nickname = "";
		this.you_blocked = false;
		this.isBlocked = false;
		this.onlineStatusCode = "";
		this.onlineStatusName = "";
		this.regionId = 0;
		this.countryCode = "";
		this.surname = "";
		this.userType = new UserType();
	}

	/**
	 * Resets fields to the constructor's defaults and zeroes the shared static balance without
	 * notifying observers. isLogo, isLogoOnModeration and needSaveUserLogo keep their values, and
	 * the new Upload has no observer until setIcon is called.
	 */
	public void clear() {
		this.activity = false;
		this.highlightInSearch = false;
		this.age = "";
		this.ageMax = 0;
		this.ageMin = 0;
		this.birthDate = null;
		this.cityId = 0;
		this.data = null;
		this.email = "";
		this.icon = new Upload();
		this.iconDelete = false;
		this.id = 0;
		this.firstName = "";
		this.latitude = null;
		this.location = "";
		this.longitude = null;
		this.lookingUserType = new UserType();
		account = 0.0;
		this.name = "";
		this.nickname = "";
		this.regionId = 0;
		this.countryCode = "";
		this.surname = "";
		this.userType = new UserType();
		this.you_blocked = false;
		this.isBlocked = false;
		this.onlineStatusCode = "";
		this.onlineStatusName = "";
		this.userLogoUrl = null;
	}

	@Override
	protected void finalize() throws Throwable  {
		super.finalize();
	}
	
	public double getAccount() {
		return account;
	}

	public boolean getActivity() {
		return this.activity;
	}

	public String getAge() {
		return this.age;
	}

	/**
	 * This and the other Integer getters box primitive fields, so they never return null; an unset
	 * value reads as zero.
	 */
	public Integer getAgeMax() {
		return this.ageMax;
	}

	public Integer getAgeMin() {
		return this.ageMin;
	}

	public Date getBirthDate() {
		return this.birthDate;
	}

	public Boolean getBlocked() {
		return this.isBlocked;
	}

	public Integer getCityId() {
		return this.cityId;
	}

	public String getCountryCode() {
		return this.countryCode;
	}

	public Map<String, Object> getData() {
		return this.data;
	}

	public String getEmail() {
		return this.email;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public boolean getHighlightInSearch() {
		return this.highlightInSearch;
	}

	public Upload getIcon() {
		return this.icon;
	}

	public boolean getIconDelete() {
		return this.iconDelete;
	}

	public int getId() {
		return this.id;
	}

	public boolean getIsLogo() {
		return this.isLogo;
	}

	public boolean getIsLogoOnModeration() {
		return this.isLogoOnModeration;
	}

	public Double getLatitude() {
		return this.latitude;
	}

	public String getLocation() {
		return this.location;
	}

	public Double getLongitude() {
		return this.longitude;
	}

	public UserType getLookingFor() {
		return this.lookingUserType;
	}

	public String getName() {
		return this.name;
	}

	public String getNickname() {
		return this.nickname;
	}
	
	public String getOnlineStatusCode() {
		return this.onlineStatusCode;
	}
	
	public String getOnlineStatusName() {
		return this.onlineStatusName;
	}
	
	public Integer getRegionId() {
		return this.regionId;
	}
	
	public String getSurname() {
		return this.surname;
	}

	public String getUserLogoUrl() {
		return this.userLogoUrl;
	}
	
	public UserType getUserType() {
		return this.userType;
	}

	public Boolean getYouBlocked() {
		return this.you_blocked;
	}
	
	/**
	 * Fills this object from the user data stored in Settings and returns it. When Settings has no
	 * data, this object is left untouched and a separate fresh User is returned, so callers should
	 * use the return value.
	 */
	public User load() {
		Map<String, Object> data = Settings.getInstance().getUserData();
		if (data != null) {
			return this.load(data);
		} else {
			return new User();
		}
	}
	
	/**
	 * Uses a handler whose callbacks do nothing, so the outcome of the save is ignored.
	 */
	public void save() {
		this.save(new UsersResponseHandler());
	}

	/**
	 * Updates the shared balance but notifies only this instance's observers; observers of other
	 * instances are not told.
	 */
	public User setAccount(double account) {
		User.account = account;
		setChanged();
		notifyObservers();
		return this;
	}

	public User setActivity(boolean activity) {
		this.activity = activity;
		return this;
	}

	public User setAge(String age) {
		this.age = age;
		return this;
	}

	public User setAgeMax(int ageMax) {
		this.ageMax = ageMax;
		return this;
	}

	public User setAgeMin(int ageMin) {
		this.ageMin = ageMin;
		return this;
	}

	public User setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
		return this;
	}

	/**
	 * Parses with a SimpleDateFormat built from format. A string that does not match is reported
	 * through Base.reportCrash, and the birth date becomes null. An invalid pattern throws from
	 * the constructor, outside the try.
	 */
	public User setBirthDate(String birthDate, String format) {
		Date date = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		try {
			date = dateFormat.parse(birthDate);
		} catch (ParseException e) {
			Base.reportCrash(e);
		}
		return this.setBirthDate(date);
	}

	public User setBlocked(Boolean isBlocked) {
		Log.d("Is blocked!", "You blocked! = " + isBlocked);
		this.isBlocked = isBlocked;
		return this;
	}


	public User setCityId(int cityId) {
		this.cityId = cityId;
		return this;
	}

	public User setCountryCode(String countryCode) {
		this.countryCode = countryCode;
		return this;
	}

	public User setData(Map<String, Object> data) {
		this.data = data;
		return this;
	}

	public User setEmail(String email) {
		this.email = email;
		return this;
	}

	public User setFirstName(String firstName) {
		this.firstName = firstName;
		return this;
	}

	public User setHighlightInSearch(boolean isHighlightInSearch) {
		this.highlightInSearch = isHighlightInSearch;
		return this;
	}

	/**
	 * Sets one image variant on the current Upload and subscribes this user to it;
	 * java.util.Observable skips an observer that is already registered, so repeated calls
	 * subscribe once.
	 */
	public User setIcon(String imageType, String url) {
		this.icon.set(imageType, url);
		this.icon.addObserver(this);
		return this;
	}

	public User setIconDelete(Boolean iconDelete) {
		this.iconDelete = iconDelete;
		return this;
	}

	public User setId(int id) {
		this.id = id;
		return this;
	}

	public User setIsLogo(boolean isLogo) {
		this.isLogo = isLogo;
		return this;
	}

	public User setIsLogoOnModeration(boolean isLogoOnModeration) {
		this.isLogoOnModeration = isLogoOnModeration;
		return this;
	}

	public User setLatitude(Double latitude) {
		this.latitude = latitude;
		return this;
	}

	public User setLocation(String location) {
		this.location = location;
		return this;
	}

	public User setLongitude(Double longitude) {
		this.longitude = longitude;
		return this;
	}

	public User setLookingFor(UserType userType) {
		this.lookingUserType = userType;
		return this;
	}

	/**
	 * The code serves as both guid and name of the new UserType.
	 */
	public User setLookingFor(String code) {
		this.setLookingFor(new UserType(code, code));
		return this;
	}
	
	public User setName(String name) {
		this.name = name;
		return this;
	}

	public User setNickname(String nickname) {
		this.nickname = nickname;
		return this;
	}
	public User setOnlineStatusCode(String onlineStatusCode) {
		this.onlineStatusCode = onlineStatusCode;
		return this;
	}

	public User setOnlineStatusName(String onlineStatusName) {
		this.onlineStatusName = onlineStatusName;
		return this;
	}
	
	public User setRegionId(int regionId) {
		this.regionId = regionId;
		return this;
	}
	
	public User setSurname(String surname) {
		this.surname = surname;
		return this;
	}
		
	public User setUserLogoUrl(String userLogoUrl) {
		this.userLogoUrl = userLogoUrl;
		return this;
	}
		
	public User setUserType(UserType userType) {
		this.userType = userType;
		return this;
	}
	
	public User setUserType(String code) {
		this.setUserType(new UserType(code, code));
		return this;
	}

	public User setYouBlocked(Boolean you_blocked) {
		Log.d("You blocked!", "You blocked! = " + you_blocked);
		this.you_blocked = you_blocked;
		return this;
	}


	/**
	 * Runs when the icon Upload notifies: marks this user as changed and notifies its own
	 * observers, so anything watching the user also sees icon changes.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		this.setChanged();
		this.notifyObservers();
	}
	
	/**
	 * Write off user`s money
	 * @param money double value - the amount to be deducted from the account
	 * @return User this object
	 */
	public User writeOff(double money) {
		// Example: with a balance of 100, writeOff(30) leaves 70, while a negative amount raises
		// the balance.
		account = account - money;
		Map user = Settings.getInstance().getUserData();
		// The stored copy is updated only when it already has an "account" key, but observers are
		// notified either way.
		if (user != null && user.containsKey("account")) {
			user.put("account", account);
			Settings.getInstance().saveUserData(user);
		}
		this.setChanged();
		this.notifyObservers();
		return this;
	}

	/**
	 * Forwards only onFailure and the no-argument onSuccess to handler. Any other callback the
	 * client invokes, such as onFinish, reaches the wrapper's empty defaults instead.
	 */
	public void save(final UsersResponseHandler handler) {
		UsersApiClient.getInstance().save(this, new UsersResponseHandler() {

			@Override
			public void onFailure(String[] errors) {
				handler.onFailure(errors);
			}
			
			@Override
			public void onSuccess() {
				handler.onSuccess();
			}
		});
	}
	
	/**
	 * Applies only the keys present in userData, each converted through Utils, so a partial map
	 * updates just those fields; userData must be non-null.
	 */
	public User load(Map<String, Object> userData) {
		
		if (userData.containsKey("id")) {
			this.setId(Utils.toInt(userData.get("id")));
		}
		if (userData.containsKey("user_type")) {
			String type = Utils.toString(userData.get("user_type"));
			// When user_type_str is present it becomes the display name; otherwise the code
			// doubles as the name.
			if (userData.containsKey("user_type_str")) {
				this.setUserType(new UserType(type, Utils.toString(userData.get("user_type_str"))));
			} else {
				this.setUserType(new UserType(type, type));
			}
		}
		if (userData.containsKey("looking_user_type")) {
			String type = Utils.toString(userData.get("looking_user_type"));
			if (userData.containsKey("looking_user_type_str")) {
				this.setLookingFor(new UserType(type, Utils.toString(userData.get("looking_user_type_str"))));
			} else {
				this.setLookingFor(new UserType(type, type));
			}
		}
		// Both logo keys must be present for either flag to change. isLogo is true when either
		// value is non-empty, and isLogoOnModeration is true when the moderation value is
		// non-empty. Example: an empty user_logo with a non-empty moderation value sets both flags
		// true.
		if (userData.containsKey("user_logo_moderation") && userData.containsKey("user_logo")) {
			String userLogo = Utils.toString(userData.get("user_logo"));
			String userLogoModeration = Utils.toString(userData.get("user_logo_moderation"));
			if (userLogo.equals("") && userLogoModeration.equals("")) {
				this.setIsLogo(false);
			} else {
				this.setIsLogo(true);
			}
			if (userLogoModeration.equals("") && userLogoModeration.isEmpty()) {
				this.setIsLogoOnModeration(false);
			} else {
				this.setIsLogoOnModeration(true);
			}
		}
		if (userData.containsKey("activity")) {
			// On an AuthUser this call dispatches to its override, which writes to Settings rather
			// than to the activity field.
			this.setActivity(Utils.toBoolean(userData.get("activity")));
		}
		if (userData.containsKey("is_highlight_in_search")) {
			this.setHighlightInSearch(Utils.toBoolean(userData.get("is_highlight_in_search")));
		}
		if (userData.containsKey("account")) {
			// Goes through setAccount, so loading changes the shared balance and notifies
			// observers.
			this.setAccount(Utils.toDouble(userData.get("account")));
		}
		if (userData.containsKey("nickname")) {
			this.setNickname(Utils.toString(userData.get("nickname")));
		}
		if (userData.containsKey("email")) {
			this.setEmail(Utils.toString(userData.get("email")));
		}
		if (userData.containsKey("fname")) {
			this.setFirstName(Utils.toString(userData.get("fname")));
		}
		if (userData.containsKey("sname")) {
			this.setSurname(Utils.toString(userData.get("sname")));
		}
		if (userData.containsKey("output_name")) {
			this.setName(Utils.toString(userData.get("output_name")));
		}
		if (userData.containsKey("age")) {
			this.setAge(Utils.toString(userData.get("age")));
		}
		if (userData.containsKey("age_min")) {
			this.setAgeMin(Utils.toInt(userData.get("age_min")));
		}
		if (userData.containsKey("age_max")) {
			this.setAgeMax(Utils.toInt(userData.get("age_max")));
		}
		if (userData.containsKey("location")) {
			this.setLocation(Utils.toString(userData.get("location")));
		}
		if (userData.containsKey("id_country")) {
			this.setCountryCode(Utils.toString(userData.get("id_country")));
		}
		if (userData.containsKey("id_region")) {
			this.setRegionId(Utils.toInt(userData.get("id_region")));
		}
		if (userData.containsKey("id_city")) {
			this.setCityId(Utils.toInt(userData.get("id_city")));
		}
		if (userData.containsKey("online-status-code")) {
			this.setOnlineStatusCode(Utils.toString(userData.get("online-status-code")));
		}
		if (userData.containsKey("online-status-name")) {
			this.setOnlineStatusName(Utils.toString(userData.get("online-status-name")));
		}
		if (userData.containsKey("you_in_blacklist")) {
			this.setYouBlocked(Utils.toBoolean(userData.get("you_in_blacklist")));
		}
		if (userData.containsKey("is_blocked")) {
			this.setBlocked(Utils.toBoolean(userData.get("is_blocked")));
		}
		// The approved logo wins over the one under moderation. Only the approved logo sets
		// userLogoUrl, and the chosen thumbs map supplies all five sizes.
		if (userData.containsKey("media")) {
			Map thumbs = null;
			Map media = (Map)userData.get("media");
			if (media.containsKey("user_logo")) {
				thumbs = (Map)((Map)media.get("user_logo")).get("thumbs");
				this.setUserLogoUrl((String)((Map)media.get("user_logo")).get("file_url"));
			} else if (media.containsKey("user_logo_moderation")) {
				thumbs = (Map)((Map)media.get("user_logo_moderation")).get("thumbs");
			}
			if (thumbs != null) {
				this.setIcon("small", Utils.toString(thumbs.get("small")));
				this.setIcon("middle", Utils.toString(thumbs.get("middle")));
				this.setIcon("big", Utils.toString(thumbs.get("big")));
				this.setIcon("great", Utils.toString(thumbs.get("great")));
				this.setIcon("grand", Utils.toString(thumbs.get("grand")));
			}
		}
		// A top-level thumbs map is applied after media, so any size it contains replaces the one
		// set from media. A value that is not a Map fails the cast, is caught, and is skipped.
		if (userData.containsKey("thumbs")) {
			Map thumbs = null;
			try {
				thumbs = (Map) userData.get("thumbs");
			} catch (Exception e) {
				thumbs = null;
			}

			if (thumbs != null) {
				if (thumbs.containsKey("small")) {
					this.setIcon("small", Utils.toString(thumbs.get("small")));
				}

				if (thumbs.containsKey("middle")) {
					this.setIcon("middle", Utils.toString(thumbs.get("middle")));
				}

				if (thumbs.containsKey("big")) {
					this.setIcon("big", Utils.toString(thumbs.get("big")));
				}

				if (thumbs.containsKey("great")) {
					this.setIcon("great", Utils.toString(thumbs.get("great")));
				}

				if (thumbs.containsKey("grand")) {
					this.setIcon("grand", Utils.toString(thumbs.get("grand")));
				}
			}
		}
		// Persists the map to Settings only when its user has the signed-in user's id. When this
		// object is the AuthUser singleton, the check compares the object with itself and always
		// passes. The call may also create and load the singleton on first use.
		if (AuthUser.getInstance().getId() == this.getId()) {
			Settings.getInstance().saveUserData(userData);
	 	}
		// The map passed in is kept as data by reference.
		this.setData(userData);
		return this;
	}
}
