/*
 * Builds a GenreUnit whose single genre string comes from the first key present, in this order: a
 * "genres" array of objects with names, a "genre" string, a "category" string array, or a
 * "genreList" raw string. Lists are joined with ", ", and when no key matches, the genre is an
 * empty string.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.ItvArray;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GenreFactory {
    private static final String TAG = GenreFactory.class.getSimpleName();
    private static final String LIST_GENRES_TAG = "category";
    private static final String SINGLE_GENRE_TAG = "genre";
    private static final String GENRE_ARRAY_TAG = "genres";
    private static final String GENRE_NAME_TAG = "name";

    private static final String LIST_GENRE_ITEM_TAG = "value";
    private static final String RECT_TASK_GENRE_LIST_TAG = "genreList";
    private static final String CONCAT_GENRES = "genre";

    public static GenreUnit newUnit(ItvJSONParser<?> itvJSONParser, JSONObject jsonObject) {
        GenreUnit result = new GenreImpl();
        List<String> genresList = null;
        String genre = "";
        if (itvJSONParser.has(jsonObject, GENRE_ARRAY_TAG)) {
            try {
                // An empty array leaves genresList null, so the result falls through to the empty
                // genre string.
                ItvArray array = itvJSONParser.getItvArray(jsonObject, GENRE_ARRAY_TAG, CONCAT_GENRES);
                final int length = array.length();
                if (length != 0) {
                    genresList = new ArrayList<String>(array.length());
                    for (int i = 0; i < length; i++) {
                        // A JSONException, such as one from an item without "name", ends the loop
                        // early; the names already added are kept and still joined.
                        genresList.add(array.getJSONObject(i).getString(GENRE_NAME_TAG));
                    }
                }
            } catch (JSONException ex) {
                ItvLog.w(TAG, "unable to parse " + jsonObject.toString() + " error " + ex.toString());
            }
        } else if (itvJSONParser.has(jsonObject, SINGLE_GENRE_TAG)) {
            genre = itvJSONParser.getString(jsonObject, SINGLE_GENRE_TAG);
        } else if (itvJSONParser.has(jsonObject, LIST_GENRES_TAG)) {
            // The string array is wrapped as a list and joined like the object-array case.
            genresList = Arrays.asList(ItvArray.toStringArray(itvJSONParser.getJSONArray(jsonObject, LIST_GENRES_TAG, LIST_GENRE_ITEM_TAG)));
        } else if (itvJSONParser.has(jsonObject, RECT_TASK_GENRE_LIST_TAG)) {
            // Copied as it stands, with no splitting or joining.
            genre = jsonObject.optString(RECT_TASK_GENRE_LIST_TAG);
        }

        result.setGenre(genresList != null ? concatGenres(genresList) : genre);
        return result;
    }

    /**
     * Appends ", " after each item and then trims the last two characters, so ["Drama", "Comedy"]
     * gives "Drama, Comedy" and an empty list gives "".
     */
    private static String concatGenres(List<String> genresList) {
        StringBuilder result = new StringBuilder("");
        for (String item : genresList) {
            result.append(item);
            result.append(", ");
        }
        if (result.length() > 0) {
            result.delete(result.length() - 2, result.length());
        }
        return result.toString();
    }

}
