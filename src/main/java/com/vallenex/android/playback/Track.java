/*
 * Models one media track keyed by a language code and works out a readable language name for it.
 * The constructor normalizes the code and derives the name. setUniqueFlagToTracks then compares
 * every pair of tracks in an array, and tracks that share a primary subtag are renamed so their
 * code suffix stays visible. Equality and hashing use only the language code. Parcel writing and
 * reading handle six fields in the same fixed order.
 */
package com.vallenex.android.playback;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public class Track implements Parcelable {

    /**
     * Maps ISO 639-2 bibliographic codes to their terminology forms, so a code such as "ger"
     * becomes "deu" before a Locale is built from it.
     */
    private static final HashMap<String, String> languageMap;
    /**
     * Filled once from every available Locale. Locales sharing a language, such as en_US and
     * en_GB, overwrite one key with the same value.
     */
    public static final Map<String, String> LANGUAGE_TO_ISO3_MAP;
    public static final Map<String, String> ISO3_TO_LANGUAGE_MAP;
    public static final String UNKNOWN_LANGUAGE = "und";
    /**
     * Both strings are stored after normalizeName, so a leading "und" and then one leading "-" are
     * removed.
     */
    private final String fullTrackName;
    private final String langCode;
    private int nameResId;
    private byte priority;
    private String languageName;
    /**
     * Stays -1 unless a constructor that takes indexInArray sets it.
     */
    private int arrIndex = -1;
    /**
     * Not written to the parcel, so a track rebuilt from a parcel starts as unique.
     */
    private boolean isUnique = true;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    private Track(Parcel in) {
        fullTrackName = in.readString();
        langCode = in.readString();
        nameResId = in.readInt();
        priority = in.readByte();
        languageName = in.readString();
        arrIndex = in.readInt();
    }

    static {
        languageMap = new HashMap<>();
        languageMap.put("alb", "sqi"); // Albanian
        languageMap.put("arm", "hye"); // Armenian
        languageMap.put("baq", "eus"); // Basque
        languageMap.put("bur", "mya"); // Burmese
        languageMap.put("chi", "zho"); // Chinese
        languageMap.put("cze", "ces"); // Czech
        languageMap.put("dut", "nld"); // Dutch
        languageMap.put("fre", "fra"); // French
        languageMap.put("geo", "kat"); // Georgian
        languageMap.put("ger", "deu"); // German
        languageMap.put("gre", "ell"); // Greek
        languageMap.put("ice", "isl"); // Icelandic
        languageMap.put("mac", "mkd"); // Macedonian
        languageMap.put("may", "msa"); // Malay
        languageMap.put("mao", "mri"); // Maori
        languageMap.put("per", "fas"); // Persian
        languageMap.put("rum", "ron"); // Romanian
        languageMap.put("slo", "slk"); // Slovak
        languageMap.put("tib", "bod"); // Tibetan
        languageMap.put("wel", "cym"); // Welsh

        LANGUAGE_TO_ISO3_MAP = new HashMap<>();
        ISO3_TO_LANGUAGE_MAP = new HashMap<>();
        // Locales whose ISO3 code lookup throws MissingResourceException are logged and left out
        // of both maps.
        for (Locale locale : Locale.getAvailableLocales()) {
            String language = null;
            String isoCode = null;
            try {
                language = locale.getLanguage();
                isoCode = locale.getISO3Language();
            } catch (MissingResourceException e) {
                e.printStackTrace();
            }

            if (language != null && isoCode != null) {
                LANGUAGE_TO_ISO3_MAP.put(language, isoCode);
                ISO3_TO_LANGUAGE_MAP.put(isoCode, language);
            }
        }
    }

    public Track(String name, String langCode, int resName, byte priority) {
        this.fullTrackName = normalizeName(name);
        this.langCode = normalizeName(langCode);
        // The name is derived from the code as passed, not from the normalized field. A null code
        // fails at startsWith, so callers must pass a non-null code.
        mapLanguageNameByLanguageCode(langCode);
        this.nameResId = resName;
        this.priority = priority;
    }

    /**
     * The track name also serves as its language code.
     */
    public Track(String name, int resName, byte priority) {
        this(name, name, resName, priority);
    }

    public Track(String name, int resName, byte priority, int indexInArray) {
        this(name, name, resName, priority);
        arrIndex = indexInArray;
    }

    public Track(String name, String langCode, int resName, byte priority, int indexInArray) {
        this(name, langCode, resName, priority);
        arrIndex = indexInArray;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getFullTrackName() {
        return fullTrackName;
    }

    public int getName() {
        return nameResId;
    }

    public void setName(int name) { nameResId = name; }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality looks only at the language code, ignoring case, and hashCode matches it.
        if (obj == null || this.getClass() != obj.getClass())
            return false;
        Track track = (Track) obj;
        return langCode.equalsIgnoreCase(track.getLangCode());
    }

    @Override
    public int hashCode() {
        return langCode == null ? 0 : langCode.toLowerCase(Locale.ROOT).hashCode();
    }

    public String getLanguageName() {
        return languageName;
    }

    /**
     * Any name starting with "und" is replaced by the localized undefined string. A null name is
     * returned as null.
     */
    public String getLanguageNameForUI(Context ctx) {
        if (languageName != null) {
            if (languageName.startsWith(UNKNOWN_LANGUAGE)) {
                return ctx.getString(R.string.undefined);
            }
        }

        return languageName;
    }

    public int getArrIndex() {
        return arrIndex;
    }

    /**
     * Splits the code at the first "-". For example, "fre-forced" gives short code "fre" and
     * suffix "-forced", and "fre" is rewritten to "fra". A unique track then shows only the locale
     * display name, such as "French" in an English default locale. A non-unique one shows
     * "French-forced".
     */
    private void mapLanguageNameByLanguageCode(String langCode) {
        languageName = langCode;

        // Codes starting with "cc" keep the raw code as their name.
        if (langCode.startsWith("cc")) { //closed caption track
            languageName = langCode;
        } else {
            String shortCode = langCode.split("-")[0];

            String ext = "";
            if(langCode.length() > shortCode.length()){
                ext = langCode.substring(shortCode.length());
            }

            if (languageMap.get(shortCode) != null){
                shortCode = languageMap.get(shortCode);
            }

            if (shortCode != null) {
                Locale locale = new Locale(shortCode);
                String shortCodeDecoded = locale.getDisplayLanguage();
                // This branch also runs when the display name equals the code itself, which is how
                // an unrecognized code ends up with the code plus its suffix.
                if (!shortCodeDecoded.equals(shortCode) && isUnique) {
                        languageName = shortCodeDecoded;
                } else if(!TextUtils.isEmpty(ext)) {
                    languageName = shortCodeDecoded + ext;
                } else {
                    languageName = shortCodeDecoded;
                }
            }
        }
    }

    /**
     * Marking a track non-unique recomputes its name from the stored, normalized code, so the
     * suffix is added.
     */
    private void setUnique(boolean unique){
        isUnique = unique;

        if(!unique){
            mapLanguageNameByLanguageCode(langCode);
        }
    }

    /**
     * Checks each pair once (j < i), and a track can be renamed several times. Example: "eng" and
     * "eng-sdh" share "eng", so they become "English" and "English-sdh", while a lone "fra" keeps
     * "French".
     */
    public static void setUniqueFlagToTracks(final Track[] tracks) {
        for (int i = 1; i < tracks.length; i++) {
            for (int j = 0; j < i; j++) {
                if (compareTrackEqualityByPrefix(tracks[i], tracks[j])) {
                    tracks[i].setUnique(false);
                    tracks[j].setUnique(false);
                }
            }
        }
    }

    private static boolean compareTrackEqualityByPrefix(Track track1, Track track2) {

        // Unlike equals, this prefix match is case-sensitive, and an empty prefix never matches.
        String track1ShortCode = track1.getLangCode().split("-")[0];
        String track2ShortCode = track2.getLangCode().split("-")[0];

        return !(TextUtils.isEmpty(track1ShortCode) || TextUtils.isEmpty(track2ShortCode)) && track1ShortCode.equals(track2ShortCode);
    }

    /**
     * Example: "und-eng" becomes "eng", "und" becomes "", and "-x" becomes "x".
     */
    private static String normalizeName(String name) {
        if (name == null) {
            return null;
        }
        if (name.startsWith(UNKNOWN_LANGUAGE)) {
            name = name.substring(UNKNOWN_LANGUAGE.length());
        }
        if (name.startsWith("-")) {
            name = name.substring(1);
        }
        return name;
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel source) {
            return new Track(source);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fullTrackName);
        dest.writeString(langCode);
        dest.writeInt(nameResId);
        dest.writeByte(priority);
        dest.writeString(languageName);
        dest.writeInt(arrIndex);
    }
}
