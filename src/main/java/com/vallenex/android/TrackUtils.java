package com.vallenex.android;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.playback.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Utitlies for tracks handling.
 *
 * @see Track
 */
public class TrackUtils {

    public static final String EXTRA_PREFERRED_AUDIO_LANG       = "EXTRA_PREFERRED_AUDIO_LANG";
    public static final String EXTRA_PREFERRED_SUB_CC_LANG      = "EXTRA_PREFERRED_SUB_CC_LANG";

    /**
     * Rename and sort tracks.
     *
     * @param oldIndex previous track index
     * @param getTracksForLanguage translation map from languages to tracks
     * @param tracks list of all available tracks
     * @return new track index. It will be the same unless the input track list is sorted.
     */
    public static int renameAndSortAudioTracks(int oldIndex, Map<String, Track> getTracksForLanguage, Track[] tracks) {
        renameTracksIfRequired(getTracksForLanguage, tracks);
        oldIndex = sortTracksAndGetCurrentSelection(oldIndex, tracks);
        return oldIndex;
    }

    /**
     * Rename tracks if required
     *
     * @param getTracksForLanguage language to track map
     * @param tracks tracks to be renamed
     */
    private static void renameTracksIfRequired(Map<String, Track> getTracksForLanguage, Track[] tracks) {


        for (Track track : tracks) {
            // Only the part before the first dash is matched, so "en-US" looks up "en".
            String trackLanguage = track.getLangCode().split("-")[0];
            if (getTracksForLanguage.containsKey(trackLanguage)){
                Track replacement = getTracksForLanguage.get(trackLanguage);
                track.setName(replacement.getName());
                track.setPriority(replacement.getPriority());
            } else {
                // Tracks with no entry in the map get priority -1, which places them after every
                // mapped track that has priority zero or more.
                track.setPriority((byte) -1);
            }
        }

    }

    /**
     * Sorts filtered renamed list of tracks and return a new track index.
     *
     * @param oldIndex  the old selection index
     * @return the new selection index, the updated selection index of the old selection from a sorted list
     */
    private static int sortTracksAndGetCurrentSelection(int oldIndex, Track[] tracks ) {
        // The selected track object is captured before sorting so its new position can be found
        // afterwards. A negative index means nothing is selected and is returned unchanged.
        Track currentSelectedTrack = null;
        if( oldIndex >= 0 ) {
            currentSelectedTrack = tracks[oldIndex];
        }
        // Sorts in descending priority. Priorities are bytes, so the subtraction cannot overflow.
        // Arrays.sort on objects is stable, so tracks with equal priority keep their relative
        // order.
        Arrays.sort( tracks, (o1, o2) -> o2.getPriority() - o1.getPriority());


        if( null != currentSelectedTrack ) {
            // This is an identity search over the sorted array, so the result always points to the
            // same track that was selected.
            return Arrays.asList(tracks).indexOf(currentSelectedTrack);
        }

        return oldIndex;
    }

    /**
     * Gets preferred audio track index, from preferred languages setting and adjusts it according to language codes.
     *
     * @param trackLangArray list of track languages. Can be either 3-symbol ISO or 2-symbol language.
     * @param dataManager Session data manager instance.
     * @param deviceLang Device language.
     * @return preferred audio track index. If get index fails then fallback to default track (-1).
     */
    public static int getPreferredAudioTrackIndex(String[] trackLangArray, SessionDataManager dataManager, String deviceLang) {
        // Source priorities: DeviceLanguage -> SessionPreferences -> Others

        // Do we have 2 symbol language codes?
        boolean twoSymbolCodes = tracksHaveTwoSymbolCodes(trackLangArray);

        String[] preferableLangCodes = getPreferredAudioLanguages(twoSymbolCodes, dataManager, deviceLang);

        return getPreferredTrackIndex(trackLangArray, preferableLangCodes, deviceLang);

    }

    /**
     * Gets preferred subtitle track index, from preferred languages setting and adjusts it according to language codes.
     *
     * @param trackLangArray list of track languages. Can be either 3-symbol ISO or 2-symbol language.
     * @param dataManager Session data manager instance.
     * @param deviceLang Device language.
     * @return Preferred subtitle track index if track supports preferred CC. If get index fails then fallback to default track(index=-1)
     */
    public static int getPreferredSubtitleTrackIndex(String[] trackLangArray, SessionDataManager dataManager, String deviceLang) {
        // Do we have 2 symbol language codes?
        boolean twoSymbolCodes = tracksHaveTwoSymbolCodes(trackLangArray);

        String[] preferableLangCodes = getPreferredSubtitleLanguages(twoSymbolCodes, dataManager, deviceLang);

        return getPreferredTrackIndex(trackLangArray, preferableLangCodes, deviceLang);
    }


    private static int getPreferredTrackIndex(String[] trackLangArray, String[] preferableLangCodes, String deviceLang) {
        int audioIndex = -1; // audio index is initialized with default, lets see if we can find a better one
        // A non-empty device language takes precedence outright. The preferred list is not tried
        // even if the device language matches no track, in which case the result is -1.
        if( !TextUtils.isEmpty(deviceLang)){
            audioIndex = getPreferredTrackIndex( trackLangArray, deviceLang);
        }else if (preferableLangCodes != null && preferableLangCodes.length > 0) {
            for (String lang : preferableLangCodes) {

                audioIndex = getPreferredTrackIndex( trackLangArray, lang);

                // The first preferred language that matches any track wins, so the order of the
                // list is the priority order.
                if (audioIndex != -1) {
                    break;
                }

            }
        }
        return audioIndex;
    }

    public static String[] getPreferredAudioLanguages(boolean twoSymbolCodes, SessionDataManager dataManager,
                                            String deviceLang) {
        String[] preferableLangCodes;
        if (twoSymbolCodes) {
            preferableLangCodes = convertToLanguageCode( getPreferredAudioLanguages(dataManager, deviceLang));
        } else {
            preferableLangCodes =  getPreferredAudioLanguages(dataManager, deviceLang);
        }

        return preferableLangCodes;
    }

    public static String[] getPreferredSubtitleLanguages(boolean twoSymbolCodes, SessionDataManager dataManager,
                                                      String deviceLang) {
        String[] preferableLangCodes;
        if (twoSymbolCodes) {
            preferableLangCodes = convertToLanguageCode( getPreferredSubtitleLanguages(dataManager, deviceLang));
        } else {
            preferableLangCodes =  getPreferredSubtitleLanguages(dataManager, deviceLang);
        }

        return preferableLangCodes;
    }

    public static String[] getPreferredAudioLanguages(SessionDataManager dataManager, String deviceLang) {
        return makeLanguageArray(deviceLang, dataManager != null ? dataManager.getPreferredAudio() : null);
    }

    public static String[] getPreferredSubtitleLanguages(SessionDataManager dataManager, String deviceLang) {
        return makeLanguageArray(deviceLang, dataManager != null ? dataManager.getPreferredSubtitles() : null);
    }

    private static boolean tracksHaveTwoSymbolCodes(String[] trackLangArray) {
        String defaultLang = null;
        if (null != trackLangArray && trackLangArray.length>0) {
            // Only the first track is sampled. For example, "en-GB" gives "en", which has length
            // 2, so every track is treated as using 2-letter codes.
            defaultLang = trackLangArray[0].split("-")[0];
        }
        boolean towSymbolCodes = false;
        if (defaultLang != null) {
            towSymbolCodes = defaultLang.length() == 2;
        }

        return towSymbolCodes;
    }

    private static String[] convertToLanguageCode(String[] lang3Code) {

        String[] lang2Code = new String[lang3Code.length];

        for (int i = 0; i < lang3Code.length; i++) {
            String langCode = lang3Code[i];
            // Codes with no entry in the map are kept as they are rather than dropped, so the
            // output always has the same length as the input.
            String converted = Track.ISO3_TO_LANGUAGE_MAP.get(langCode);
            if (converted != null) {
                langCode = converted;
            }
            lang2Code[i] = langCode;
        }

        return lang2Code;
    }

    private static int getPreferredTrackIndex(String[] trackLangArray, String targetLang) {

        int index = -1;
        if (!TextUtils.isEmpty(targetLang)) {

            // For example, the target "por-BR" yields the prefix "por", which lets a track tagged
            // "por" or "por-PT" match when there is no exact match.
            String targetPrefix = targetLang.split("-")[0];
            /* Scanning into the list of audio languages trying to find our chosen language code or its prefix */
            for (int i =0; i < trackLangArray.length; i++) {
                String lang = trackLangArray[i];
                if (lang != null) {
                    // An exact match stops the scan at once. A prefix match does not stop it, so
                    // the last prefix match is kept unless a later track matches exactly.
                    if (lang.equals(targetLang)) {
                        index = i;
                        break;
                    } else {
                        if (lang.startsWith(targetPrefix)) {
                            index = i;
                        }
                    }
                }
            }
        }

        return index;
    }

    /**
     * Create a list of languages with the default setting in first position. Null = ignore
     *
     * @param deviceDefault the default language for the device
     * @param langs added languages (may contain null)
     */
    private static String[] makeLanguageArray(String deviceDefault, String[] langs) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(deviceDefault)) {
            String deviceDefaultPrefix = deviceDefault.split("-")[0];
            // The device language is converted to a 3-letter code where the map knows it, so it
            // can be compared with the 3-letter session preferences. An unknown prefix is kept as
            // it is.
            String default3Code = Track.LANGUAGE_TO_ISO3_MAP.get(deviceDefaultPrefix);
            if (default3Code == null){
                default3Code = deviceDefaultPrefix;
            }
            result.add(default3Code);
        }
        if (langs != null) {
            for (String lang : langs) {
                // Duplicates are skipped, including a repeat of the device default already at
                // index 0. A null entry is added once, since contains(null) is honored.
                if (!result.contains(lang)) {
                    result.add(lang);
                }
            }
        }
        return result.toArray(new String[0]);
    }

    public static String getLastSelectedAudioLanguage(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(EXTRA_PREFERRED_AUDIO_LANG, "");
    }

    public static String getLastSelectedSubtitleLanguage(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(EXTRA_PREFERRED_SUB_CC_LANG, "");
    }

    public static void setAudioLanguage(Context context, String i3Lang){
       PreferenceManager.getDefaultSharedPreferences(context).edit().putString(EXTRA_PREFERRED_AUDIO_LANG, i3Lang).apply();
    }

    public static void setSubtitleLanguage(Context context, String i3Lang){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(EXTRA_PREFERRED_SUB_CC_LANG, i3Lang).apply();
    }
}
