/*
 * Builds a CreditsUnit from one JSON record in one of two shapes. When a structured "credits"
 * object exists, its host, actor and director entries become ItvPersonObject lists, and
 * comma-joined name strings are derived from them, with the cast string listing actors before
 * hosts. Otherwise only the director and cast strings are set. Each is taken from the first source
 * present among EPG first-last-name arrays, VOD first-name arrays, recording-task lists and
 * recording-asset fields, and falls back to an empty string.
 */
package com.vallenex.android.backoffice;

import android.text.TextUtils;

import com.vallenex.android.ItvArray;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditsFactory {
    private static final String TAG = CreditsFactory.class.getSimpleName();
    private static final String CREDITS_TAG = "credits";
    private static final String HOSTS_TAG = "hosts";
    private static final String ACTORS_TAG = "actors";
    private static final String DIRECTORS_TAG = "directors";
    private static final String HOST_ITEM_TAG = "host";
    private static final String ACTOR_ITEM_TAG = "actor";
    private static final String DIRECTOR_ITEM_TAG = "director";
    private static final String VOD_CREDITS_FIRST_NAME_TAG = "creditsFirstName";
    private static final String VOD_CAST_FIRST_NAME_TAG = "castFirstName";

    private static final String CREDITS_CAST_ITEM_TAG = "value";
    private static final String REC_TASK_CAST_LIST_TAG = "castList";
    private static final String REC_TASK_DIRECTOR_LIST_TAG = "directorList";
    private static final String REC_ASSET_ACTOR_TAG = "actor";
    private static final String REC_ASSET_DIRECTOR_TAG = "director";
    private static final String EPG_CREDITS_FIRST_LAST_NAME_TAG = "creditsFirstLastName";
    private static final String EPG_CAST_FIRST_LAST_NAME_TAG = "castFirstLastName";


    public static CreditsUnit newUnit(ItvJSONParser<?> itvJSONParser, JSONObject jsonObject) {
        CreditsUnit result = new CreditsImpl();
        if (itvJSONParser.has(jsonObject, CREDITS_TAG)) {
            ItvLog.d(TAG, "found credits array");
            List<ItvPersonObject> actors = new ArrayList<ItvPersonObject>();
            List<ItvPersonObject> directors = new ArrayList<ItvPersonObject>();
            List<ItvPersonObject> hosts = new ArrayList<ItvPersonObject>();

            // Each section is read through the credits, group and item path; an entry that fails
            // to parse is logged and skipped, so the list may be shorter than the array.
            ItvArray array = itvJSONParser.getItvArray(jsonObject, CREDITS_TAG, HOSTS_TAG, HOST_ITEM_TAG);
            int length = array.length();
            if (length != 0) {
                for (int i = 0; i < length; i++) {
                    try {
                        hosts.add(new ItvPersonObject(array.getJSONObject(i)));
                    } catch (JSONException e) {
                        ItvLog.e(TAG, e.toString());
                    }
                }
                result.setHosts(hosts);
            }

            array = itvJSONParser.getItvArray(jsonObject, CREDITS_TAG, ACTORS_TAG, ACTOR_ITEM_TAG);
            length = array.length();
            if (length != 0) {
                for (int i = 0; i < length; i++) {
                    try {
                        actors.add(new ItvPersonObject(array.getJSONObject(i)));
                    } catch (JSONException e) {
                        ItvLog.e(TAG, array.getJSONObject(i).toString() + " " + e.toString());
                    }
                }
                result.setActors(actors);
            }

            array = itvJSONParser.getItvArray(jsonObject, CREDITS_TAG, DIRECTORS_TAG, DIRECTOR_ITEM_TAG);
            length = array.length();
            if (length != 0) {
                for (int i = 0; i < length; i++) {
                    try {
                        directors.add(new ItvPersonObject(array.getJSONObject(i)));
                    } catch (JSONException e) {
                        ItvLog.e(TAG, e.toString());
                    }
                }
                result.setDirectors(directors);
            }

            // The cast string joins actors, then hosts; with actors [A, B] and hosts [C] it is "A,
            // B, C".
            result.setActorString(concatNames(actors));
            result.setHostString(concatNames(hosts));
            result.setCastString(concatNames(actors, hosts));
            result.setDirectorString(concatNames(directors));

            // The lists are set again here, so a unit always carries all three lists, empty ones
            // included, even when a section had no entries.
            result.setActors(actors);
            result.setHosts(hosts);
            result.setDirectors(directors);
        } else {
            // Each step of this chain runs only while the previous one returned null, so a source
            // that exists but holds an empty array yields "" and stops the chain.
            String creditsString = optConcatNames(itvJSONParser, jsonObject, EPG_CREDITS_FIRST_LAST_NAME_TAG, CREDITS_CAST_ITEM_TAG);
            if (creditsString == null) {
                creditsString = optConcatNames(itvJSONParser, jsonObject, VOD_CREDITS_FIRST_NAME_TAG, CREDITS_CAST_ITEM_TAG);
            }
            if (creditsString == null) {
                creditsString = jsonObject.optString(REC_TASK_DIRECTOR_LIST_TAG, null);
            }
            if (creditsString == null) {
                creditsString = jsonObject.optString(REC_ASSET_DIRECTOR_TAG, null);
            }
            if (creditsString == null) {
                creditsString = "";
            }
            result.setDirectorString(creditsString);
            // Cast follows the same order of sources as directors, using the cast-specific keys.
            creditsString = optConcatNames(itvJSONParser, jsonObject, EPG_CAST_FIRST_LAST_NAME_TAG, CREDITS_CAST_ITEM_TAG);
            if (creditsString == null) {
                creditsString = optConcatNames(itvJSONParser, jsonObject, VOD_CAST_FIRST_NAME_TAG, CREDITS_CAST_ITEM_TAG);
            }
            if (creditsString == null) {
                creditsString = jsonObject.optString(REC_TASK_CAST_LIST_TAG, null);
            }
            if (creditsString == null) {
                creditsString = jsonObject.optString(REC_ASSET_ACTOR_TAG, null);
            }
            if (creditsString == null) {
                creditsString = "";
            }
            result.setCastString(creditsString);
        }
        return result;
    }


    /**
     * Returns null only when no path is given or the first path segment is absent, which lets
     * callers try their next source; otherwise the array at the full path is turned into strings
     * and joined.
     */
    private static String optConcatNames(ItvJSONParser<?> itvJSONParser, JSONObject jsonObject, String... paths) {
        if (paths == null || paths.length == 0) {
            return null;
        }

        if (!itvJSONParser.has(jsonObject, paths[0])) return null;

        return concatNames(Arrays.asList(ItvArray.toStringArray(itvJSONParser.getJSONArray(jsonObject, paths))));
    }

    /**
     * Joins names across several person lists in order. A separator before a later list is added
     * only when that list is non-empty and something was already written, so empty lists leave no
     * stray commas. Within a list, ", " follows every person except the last one, found by
     * reference comparison.
     */
    private static String concatNames(List<ItvPersonObject>... items) {
        if (items == null || items.length == 0) 
            return "";
        StringBuilder builder = new StringBuilder("");
        for (List<ItvPersonObject> item : items) {
            if (item != items[0] && !item.isEmpty() && builder.length() > 0) { // append ", " if not first list
                builder.append(", ");
            }

            for (ItvPersonObject person : item) {
                builder.append(person.name);
                if (person != item.get(item.size() - 1)) {
                    builder.append(", ");
                }
            }
        }
        return builder.toString();
    }


    /**
     * Appends ", " after every string and then trims the final two characters, so ["A", "B"] gives
     * "A, B, " and then "A, B". The emptiness check keeps the trim from running when the list is
     * empty.
     */
    private static String concatNames(List<String> strings) {
        StringBuilder result = new StringBuilder("");
        for (String item : strings) {
            result.append(item);
            result.append(", ");
        }
        if (!TextUtils.isEmpty(result)) {
            result.delete(result.length() - 2, result.length());
        }
        return result.toString();
    }

}
