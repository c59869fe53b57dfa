/*
 * Models one account of a customer, built from server JSON in either a full or a reduced shape,
 * copied from another instance, or refreshed from a UserAccountFullInfo. Audio and subtitle
 * language codes read from JSON become three-letter ISO codes and are kept both as
 * primary/secondary fields and as ordered preferred arrays, which the updatePreferred methods
 * rebuild after setters. Parental settings live in one JSONObject shared by the rating, flag and
 * unlock-timeout accessors, which all need it to be non-null. toJSON writes the local form, while
 * toServerJsonObject and its add-account variant build the server request with parental data
 * converted to server form.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.ItvObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.JSONSerializable;
import com.vallenex.android.utils.Functions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountObject extends ItvObject implements JSONSerializable {

	/**
	 * True when JSON has isPrimary set, or, without that key, when accountType equals
	 * MAIN_ACCOUNT_TYPE.
	 */
	private boolean isPrimaryAcc;

	private static final String PIN_KEY = "pin";
	private static final String USERNAME_KEY = "login";
	private static final String PASSWORD_KEY = "password";
	private static final String SAVED_PASSWORD_KEY = "userEnteredPassword";

	private static final String LOGIN_REQUIRED = "loginRequired";
	private static final String ACCOUNT_TYPE = "accountType";

	protected static final String CUSTOMER_ACCOUNT = "customerAccount";

	/**
	 * accountType value that marks the primary account when the JSON carries no isPrimary key.
	 */
	private static final String MAIN_ACCOUNT_TYPE = "P";

	protected static final String NEW_PIN_KEY = "accountPin";
	protected static final String ACCOUNT_LOGIN_REQUIRED = "accountLoginRequired";
	private static final String ACCOUNT_ID_KEY = "accountId";
	private static final String PASSWORD_SAVE_PREFERENCE = "passwordSavePreference";
	private static final String IMAGE_ID_UNFOCUSED = "imageIdUnfocused";
	private static final String IMAGE_ID_FOCUSED = "imageIdFocused";
	private static final String IS_PRIMARY = "isPrimary";
	/**
	 * Holds rating, rating id, boolean flag and unlockTimeout entries; may be null, and then every
	 * accessor that reads or writes it throws NullPointerException.
	 */
	private JSONObject parentalData;
	private static final String UNLOCK_TIMEOUT = "unlockTimeout";

	private static final String RECORD_PRIVATE = "recordPrivate";

    private static final String REQUIRES_PIN = "requiresPin";
	private static final String PRIMARY_AUDIO_LANGUAGE = "primaryAudioLanguage";
	private static final String SECONDARY_AUDIO_LANGUAGE = "secondaryAudioLanguage";
	private static final String PRIMARY_SUBTITLE_LANGUAGE = "primarySubtitleLanguage";
	private static final String SECONDARY_SUBTITLE_LANGUAGE = "secondarySubtitleLanguage";
	private static final String NOTIFICATION_TIMEOUT = "notificationTimeout";

	private static final String TV_RATING_KEY = "tvRating";
	private static final String TV_RATING_ID_KEY = "tvRatingId";
	private static final String MOVIE_RATING_KEY = "movieRating";
	private static final String MOVIE_RATING_ID_KEY = "movieRatingId";
	private static final String PARENTAL_DATA_KEY = "parentalData";

	private static final String MASTER_PIN = "masterPin";

	protected String name;
	protected String accountId;
	protected String password;
	protected String pin;

	private String urlUserAvatar;
	/**
	 * Three states: null means no choice and is written as -1; false and true are written as 0 and
	 * 1.
	 */
	private Boolean passwordSavePreference;
	private String userEnteredPassword;
	private boolean requiresPin;
	private boolean recordPrivate;
	private boolean loginRequired;

	/**
	 * Derived from primaryAudio then secondaryAudio; setters on those fields leave it stale until
	 * updatePreferredAudio runs.
	 */
	private String[] preferredAudio;
	private String[] preferredSubtitles;
	private String primaryAudio;
	private String secondaryAudio;
	private String primarySubtitles;
	private String secondarySubtitles;
	private int notificationTimeout;

	public UserAccountObject() {
		super(null, null);
		// Language fields and the preferred arrays stay null and notificationTimeout stays 0 in a
		// default account.
		name = "";
		accountId = "";
		password = "";
		pin = "";

		userEnteredPassword = "";
		urlUserAvatar = "";
		passwordSavePreference = null;
		isPrimaryAcc = false;

		parentalData = null;
		requiresPin = false;
		recordPrivate = false;
		loginRequired = false;
	}

	/**
	 * Copies every field; the preferred arrays are cloned so the copy can change them without
	 * touching other. With updateParentalData true, the copied parental data is turned into server
	 * form, e.g. unlockTimeout 300 becomes 5.
	 */
	public UserAccountObject(UserAccountObject other, boolean updateParentalData) {
		name = other.name;
		accountId = other.accountId;
		password = other.password;
		pin = other.pin;

		userEnteredPassword = other.userEnteredPassword;
		urlUserAvatar = other.urlUserAvatar;
		passwordSavePreference = other.passwordSavePreference;
		isPrimaryAcc = other.isPrimaryAcc;
		if( other.parentalData != null ){
			try {
				// Round trip through the string gives a separate JSONObject; if parsing fails
				// parentalData stays null and the update step is skipped.
				parentalData = new JSONObject( other.parentalData.toString() );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// getUpdatedParentalData reads this.parentalData, so it must run after the copy above
			// has been assigned.
			if( parentalData != null && updateParentalData ) {
				parentalData = getUpdatedParentalData();
			}
		}

		requiresPin = other.requiresPin;
		recordPrivate = other.recordPrivate;
		preferredAudio = other.preferredAudio != null ? other.preferredAudio.clone() : null;
		preferredSubtitles = other.preferredSubtitles != null ? other.preferredSubtitles.clone() : null;
		loginRequired = other.loginRequired;
		primaryAudio = other.primaryAudio;
		secondaryAudio = other.secondaryAudio;
		primarySubtitles = other.primarySubtitles;
		secondarySubtitles = other.secondarySubtitles;
		notificationTimeout = other.notificationTimeout;
	}

	/**
	 * accountId and pin are required and throw JSONException if absent; isFullObject chooses which
	 * keys supply name, password and avatar.
	 */
	public UserAccountObject(JSONObject jsonObject, boolean isFullObject) throws JSONException {
		this.accountId = jsonObject.getString(ACCOUNT_ID_KEY);
		this.pin = jsonObject.getString(PIN_KEY);
		if (jsonObject.has(IS_PRIMARY)) {
			isPrimaryAcc = jsonObject.optBoolean(IS_PRIMARY,false);
		} else {
			// optString yields an empty string when accountType is missing, so such an account is
			// not primary.
			isPrimaryAcc = jsonObject.optString(ACCOUNT_TYPE).equals(MAIN_ACCOUNT_TYPE);
		}
		parentalData = jsonObject.optJSONObject(PARENTAL_DATA_KEY);
		recordPrivate = jsonObject.optBoolean(RECORD_PRIVATE);
		requiresPin = jsonObject.optBoolean(REQUIRES_PIN);
		// Null fallback keeps absent languages null, which the branches below rely on to pick the
		// preferred order.
		primaryAudio = jsonObject.optString(PRIMARY_AUDIO_LANGUAGE, null);
		secondaryAudio = jsonObject.optString(SECONDARY_AUDIO_LANGUAGE, null);
		primarySubtitles = jsonObject.optString(PRIMARY_SUBTITLE_LANGUAGE, null);
		secondarySubtitles = jsonObject.optString(SECONDARY_SUBTITLE_LANGUAGE, null);

		// Parse preferred-audio and preferred-subtitles from primary and 2ndary audio/subtitles
		try {
			// getISO3Language turns e.g. "en" into "eng" and may throw MissingResourceException,
			// which ends the whole block: failing on secondaryAudio leaves primaryAudio converted,
			// secondaryAudio raw, preferredAudio null, and both subtitle fields raw with
			// preferredSubtitles null.
			if (primaryAudio != null && secondaryAudio != null) {
				// Both were provided - Primary first
				primaryAudio = new Locale(primaryAudio).getISO3Language();
				secondaryAudio = new Locale(secondaryAudio).getISO3Language();
				preferredAudio = new String[] { primaryAudio, secondaryAudio };
			}
			else if (primaryAudio != null) {
				// Primary not null but 2ndary is - convert and use Primary alone
				primaryAudio = new Locale(primaryAudio).getISO3Language();
				preferredAudio = new String[] { primaryAudio };
			}
			else if (secondaryAudio != null) {
				// Primary is null, 2ndary isn't - use only 2ndary
				secondaryAudio = new Locale(secondaryAudio).getISO3Language();
				preferredAudio = new String[] { secondaryAudio };
			}
			else {
				// Both null
				preferredAudio = null;
			}

			// Same precedence as audio: primary first, either one alone, or null when neither is
			// given.
			if (primarySubtitles != null && secondarySubtitles != null) {
				// Both were provided - Primary first
				primarySubtitles = new Locale(primarySubtitles).getISO3Language();
				secondarySubtitles = new Locale(secondarySubtitles).getISO3Language();
				preferredSubtitles = new String[] { primarySubtitles, secondarySubtitles };
			}
			else if (primarySubtitles != null) {
				// Primary not null but 2ndary is - convert and use Primary alone
				primarySubtitles = new Locale(primarySubtitles).getISO3Language();
				preferredSubtitles = new String[] { primarySubtitles };
			}
			else if (secondarySubtitles != null) {
				// Primary is null, 2ndary isn't - use only 2ndary
				secondarySubtitles = new Locale(secondarySubtitles).getISO3Language();
				preferredSubtitles = new String[] { secondarySubtitles };
			}
			else {
				// Both null
				preferredSubtitles = null;
			}

		}catch( MissingResourceException ex ){
			// NOP
		}
		// Full shape takes name from userName, a required password and the avatar id from
		// imageIdUnfocused; reduced shape takes name from login and the avatar from the required
		// imageUnfocused.URLsuffix.
		if (isFullObject) {
			this.name = jsonObject.optString("userName");
			this.password = jsonObject.getString(PASSWORD_KEY);
			this.userEnteredPassword = jsonObject.optString(SAVED_PASSWORD_KEY);
			// Missing key gives -1; 0 maps to false, 1 to true, any other number to null.
			int passwordSaveParam = jsonObject.optInt(PASSWORD_SAVE_PREFERENCE, -1);
			switch (passwordSaveParam) {
				case 0:
					passwordSavePreference = false;
					break;
				case 1:
					passwordSavePreference = true;
					break;
				default: // aka other cases
					passwordSavePreference = null;
			}
			// as number
			this.urlUserAvatar = jsonObject.getString("imageIdUnfocused");
		} else {
			name = jsonObject.optString(USERNAME_KEY);
			// Throws JSONException when imageUnfocused or its URLsuffix is missing.
			urlUserAvatar = jsonObject.getJSONObject("imageUnfocused").getString("URLsuffix");
		}
		// Read in both shapes; missing keys give false and 0.
		loginRequired = jsonObject.optBoolean(LOGIN_REQUIRED);

		notificationTimeout = jsonObject.optInt(NOTIFICATION_TIMEOUT);

	}

	public String getUrlUserAvatar() {
		return urlUserAvatar;
	}

	public void setUrlUserAvatar(String urlUserAvatar) {
		this.urlUserAvatar = urlUserAvatar;
	}

	public boolean isPrimaryAcc() {
		return isPrimaryAcc;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccountId() {
		return accountId;
	}

	void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPIN() {
		return pin;
	}

	public void setPIN(String pin) {
		this.pin = pin;
	}

	public String getUserEnteredPassword() {
		return userEnteredPassword;
	}

	public void setUserEnteredPassword(String userEnteredPassword) {
		this.userEnteredPassword = userEnteredPassword;
	}

	public Boolean getPasswordSavePreference() {
		return passwordSavePreference;
	}

	public void setPasswordSavePreference(Boolean passwordSavePreference) {
		this.passwordSavePreference = passwordSavePreference;
	}

	@Override
	protected String getUniqueId() {
		// The account id is the identity handed to ItvObject.
		return getAccountId();
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(USERNAME_KEY, name);
		jsonObject.put(ACCOUNT_ID_KEY, accountId);
		jsonObject.put(PIN_KEY, pin);
		// Nested conditional: null gives -1, true gives 1, false gives 0.
		jsonObject.put(PASSWORD_SAVE_PREFERENCE, passwordSavePreference == null ? -1 : passwordSavePreference ? 1 : 0);
		jsonObject.put("imageUnfocused", new JSONObject().put("URLsuffix", urlUserAvatar));
		jsonObject.put(IS_PRIMARY, isPrimaryAcc);
		jsonObject.put(REQUIRES_PIN, requiresPin);
		jsonObject.put(PARENTAL_DATA_KEY, parentalData);
		jsonObject.put(RECORD_PRIVATE, recordPrivate);
		jsonObject.put(LOGIN_REQUIRED, loginRequired);
		jsonObject.put(PRIMARY_AUDIO_LANGUAGE, primaryAudio);
		jsonObject.put(SECONDARY_AUDIO_LANGUAGE, secondaryAudio);
		jsonObject.put(PRIMARY_SUBTITLE_LANGUAGE, primarySubtitles);
		jsonObject.put(SECONDARY_SUBTITLE_LANGUAGE, secondarySubtitles);
		jsonObject.put(NOTIFICATION_TIMEOUT, notificationTimeout);

		return jsonObject;
	}

	/**
	 * Nests the fields under customerAccount; pin goes out as accountPin, loginRequired as
	 * accountLoginRequired, and parental data in server form.
	 */
	public JSONObject toServerJsonObject(String masterPin) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("accountId", accountId);
		json.put("userName", name);
		json.put(PASSWORD_KEY, password);
		json.put(PARENTAL_DATA_KEY, getUpdatedParentalData());
		json.put(MASTER_PIN, masterPin);
		json.put(NEW_PIN_KEY, pin);
		json.put(REQUIRES_PIN, requiresPin);
		json.put(ACCOUNT_LOGIN_REQUIRED, loginRequired);
		// urlUserAvatar must be a decimal integer or Integer.valueOf throws NumberFormatException;
		// the focused id is one less, e.g. "12" gives focused "11" and unfocused "12".
		json.put(IMAGE_ID_FOCUSED, String.valueOf(Integer.valueOf(urlUserAvatar) - 1));
		json.put(IMAGE_ID_UNFOCUSED, urlUserAvatar);
		json.put(PRIMARY_AUDIO_LANGUAGE, primaryAudio);
		json.put(SECONDARY_AUDIO_LANGUAGE, secondaryAudio);
		json.put(PRIMARY_SUBTITLE_LANGUAGE, primarySubtitles);
		json.put(SECONDARY_SUBTITLE_LANGUAGE, secondarySubtitles);

		JSONObject customerAccountJson = new JSONObject();
		customerAccountJson.put(CUSTOMER_ACCOUNT, json);
		return customerAccountJson;
	}

	/**
	 * Builds a new-account request on top of toServerJsonObject: no accountId, a fresh random
	 * password, pin under both pin keys, accountType "S", login required, and service settings
	 * copied from customerResult.
	 */
	public JSONObject toServerJsonObjectAddAccount(CustomerResult customerResult, String masterPin) throws JSONException {
		JSONObject result = toServerJsonObject(masterPin);
		// getJSONObject returns the nested object held by result, so every edit below shows up in
		// the returned result.
		JSONObject custJson = result.getJSONObject(CUSTOMER_ACCOUNT);
		custJson.remove("accountId");
		// A UUID string has 36 characters with four hyphens, leaving 32 hex digits as the
		// password.
		custJson.put(PASSWORD_KEY, UUID.randomUUID().toString().replaceAll("-",""));
		custJson.put(NEW_PIN_KEY, pin);
		custJson.put(PIN_KEY, pin);
		custJson.put("accountType", "S");
		custJson.put(LOGIN_REQUIRED, true);
		custJson.put(NOTIFICATION_TIMEOUT, notificationTimeout);
		custJson.put("internetEnabled", true);
		custJson.put("emailEnabled", true);
		custJson.put("skinId", "Default - EN");

		custJson.put("hasVOD", customerResult.isEnableVOD());
		custJson.put("localizationId", customerResult.getLocalizationId());
		custJson.put("favoritesEnabled", customerResult.isFavoritesEnabled());
		custJson.put("callerId", customerResult.isHasCallerID());
		custJson.put("totalAttainableBandwidth", customerResult.getTotalAttainableBandwidth());
		custJson.put("hasPPV", customerResult.isEnablePPV());
		custJson.put("hasPromoChannel", customerResult.isEnablePromo());
		custJson.put("enableStreamManagement", customerResult.isStreamMgmtEnabled());

		return result;
	}

	/**
	 * An empty array gives an empty list; one element that is not an object or lacks a required
	 * key throws and no list is returned.
	 */
	public static List<UserAccountObject> parseFromJSONArray(JSONArray jsonArray, boolean isFullObject) throws JSONException {
		List<UserAccountObject> accounts = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject accountJson = jsonArray.getJSONObject(i);
			accounts.add(new UserAccountObject(accountJson, isFullObject));
		}

		return accounts;
	}

	public boolean requiresPin() {
		return requiresPin;
	}

	public void setRequiresPin(boolean requiresPin) {
		this.requiresPin = requiresPin;
	}

	public boolean isRecordPrivate() {
		return recordPrivate;
	}

	/**
	 * Returns the stored array itself, so callers share it with this account.
	 */
	public String[] getPreferredAudio() {
		return preferredAudio;
	}

	public String[] getPreferredSubtitles() {
		return preferredSubtitles;
	}


	public JSONObject getParentalData() {
		return parentalData;
	}

	public void setParentalData(JSONObject parentalData) {
		this.parentalData = parentalData;
	}

	/**
	 * Returns the rating id stored in the parental data for the given type.
	 */
	public String getRatingId(ItvObjectType type) {
		// Reads the rating key, not the rating id key; any type other than MOVIE_RATING uses the
		// TV keys.
		return getParentalData( getRatingKey(type) );
	}

	private String getRatingKey(ItvObjectType type) {
		return type == ItvObjectType.MOVIE_RATING ? MOVIE_RATING_KEY : TV_RATING_KEY;
	}

	private String getRatingIdKey(ItvObjectType type){
		return (type == ItvObjectType.MOVIE_RATING ? MOVIE_RATING_ID_KEY : TV_RATING_ID_KEY);
	}

	/**
	 * Stores the rating id in the parental data under both the rating and rating id keys.
	 */
	public void setRating(ItvObjectType type, String idRating) {
		// Writing both keys keeps getRatingId, which reads the rating key, in step with
		// getUpdatedParentalData, which reads the id key.
		setParentalData(getRatingKey(type), idRating);
		setParentalData(getRatingIdKey(type), idRating);
	}

	/**
	 * Throws RuntimeException wrapping the JSONException when the key is missing or not a boolean.
	 */
	public boolean getTvRatingFlag(String key) {
		try {
			return parentalData.getBoolean(key);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public void setTvRatingFlag(String key, boolean value) {
		setParentalData(key, value);
	}

	private String getParentalData(String key) {
		try {
			return parentalData.getString(key);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * putOpt does nothing when key or value is null, so a null value leaves the existing entry in
	 * place.
	 */
	private void setParentalData(String key, Object value) {
		try {
			parentalData.putOpt(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public int getUnlockTimeout() {
		try {
			// Returns the stored value as is; only the server form divides it by 60.
			return parentalData.getInt(UNLOCK_TIMEOUT);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public void setUnlockTimeout(int newTime) {
		setParentalData(UNLOCK_TIMEOUT, newTime);
	}

	// Copy of the parental data in the server's form: rating ids as ratings, unlock timeout divided by 60
	private JSONObject getUpdatedParentalData(){
		if (parentalData == null) {
			return null;
		}
		try {
			JSONObject static_parental = new JSONObject(parentalData.toString());
			static_parental.put(MOVIE_RATING_KEY, parentalData.getString( MOVIE_RATING_ID_KEY ));
			static_parental.put(TV_RATING_KEY,  parentalData.getString( TV_RATING_ID_KEY ) );
			// Integer division: 300 becomes 5, 90 becomes 1, 59 becomes 0.
			static_parental.put( UNLOCK_TIMEOUT, parentalData.getInt(UNLOCK_TIMEOUT)/60 );
			return static_parental;
		} catch (JSONException e) {
			return parentalData;
		}

	}

	public boolean isLoginRequired() {
		return loginRequired;
	}

	public void setLoginRequired(boolean required) {
		loginRequired = required;
	}

	/**
	 * password, userEnteredPassword, passwordSavePreference and the preferred arrays take no part
	 * in equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof UserAccountObject)) {
			return false;
		}
		UserAccountObject obj = (UserAccountObject) o;

		return Functions.equals(obj.name, name)
				&& Functions.equals(obj.accountId, accountId)
				&& Functions.equals(obj.pin, pin)
				&& Functions.equals(obj.urlUserAvatar, urlUserAvatar)
				&& (obj.isPrimaryAcc == isPrimaryAcc)
				&& Functions.areEqualJSON(obj.parentalData, parentalData)
				&& obj.requiresPin == requiresPin
				&& obj.recordPrivate == recordPrivate
				&& obj.loginRequired == loginRequired
				&& obj.notificationTimeout == notificationTimeout
				&& Functions.equals(obj.primaryAudio, primaryAudio)
				&& Functions.equals(obj.secondaryAudio, secondaryAudio)
				&& Functions.equals(obj.primarySubtitles, primarySubtitles)
				&& Functions.equals(obj.secondarySubtitles, secondarySubtitles);
	}

	/**
	 * Leaves password, userEnteredPassword and passwordSavePreference alone, takes parentalData as
	 * src returns it, and keeps the preferred arrays stale until updatePreferredAudio and
	 * updatePreferredSubtitles run.
	 */
	public void updateFrom(UserAccountFullInfo src) {
		name = src.getName();
		accountId = src.getAccountId();
		pin = src.getPIN();
		urlUserAvatar = src.getUrlUserAvatar();
		isPrimaryAcc = src.isPrimaryAcc();
		parentalData = src.getParentalData();
		requiresPin = src.requiresPin();
		recordPrivate = src.isRecordPrivate();
		loginRequired = src.isLoginRequired();
		notificationTimeout = src.getNotificationTimeout();
		primaryAudio = src.getPrimaryAudio();
		secondaryAudio = src.getSecondaryAudio();
		primarySubtitles = src.getPrimarySubtitles();
		secondarySubtitles = src.getSecondarySubtitles();
	}

	public String getPrimaryAudio() {
		return primaryAudio;
	}

	public void setPrimaryAudio(String primaryAudio) {
		this.primaryAudio = primaryAudio;
	}

	public String getSecondaryAudio() {
		return secondaryAudio;
	}

	public void setSecondaryAudio(String secondaryAudio) {
		this.secondaryAudio = secondaryAudio;
	}

	public String getPrimarySubtitles() {
		return primarySubtitles;
	}

	public void setPrimarySubtitles(String primarySubtitles) {
		this.primarySubtitles = primarySubtitles;
	}

	public String getSecondarySubtitles() {
		return secondarySubtitles;
	}

	public void setSecondarySubtitles(String secondarySubtitles) {
		this.secondarySubtitles = secondarySubtitles;
	}

	public int getNotificationTimeout() {
		return notificationTimeout;
	}

	/**
	 * Same order as the JSON constructor but without ISO conversion, so values from setters enter
	 * the array as given.
	 */
	public void updatePreferredAudio() {
		if (primaryAudio != null && secondaryAudio != null) {
			preferredAudio = new String[]{primaryAudio, secondaryAudio};
		}
		else if (primaryAudio != null) {
			preferredAudio = new String[]{primaryAudio};
		}
		else if (secondaryAudio != null) {
			preferredAudio = new String[]{secondaryAudio};
		}
		else {
			preferredAudio = null;
		}
	}

	/**
	 * Same order as updatePreferredAudio, applied to the subtitle fields without ISO conversion.
	 */
	public void updatePreferredSubtitles() {
		if (primarySubtitles != null && secondarySubtitles != null) {
			preferredSubtitles = new String[]{primarySubtitles, secondarySubtitles};
		}
		else if (primarySubtitles != null) {
			preferredSubtitles = new String[]{primarySubtitles};
		}
		else if (secondarySubtitles != null) {
			preferredSubtitles = new String[]{secondarySubtitles};
		}
		else {
			preferredSubtitles = null;
		}
	}
}
