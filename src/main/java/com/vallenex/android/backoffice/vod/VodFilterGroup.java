/*
 * Models one named group of VOD filters, built either from fields or from a JSON object with id,
 * name and an optional vodFilters array.
 */
package com.vallenex.android.backoffice.vod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodFilterGroup {
    public static final long APPLIED_FILTERS_VOD_GROUP_ID = Long.MIN_VALUE;
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String VOD_FILTERS = "vodFilters";
    /**
     * Starts as an empty list so the JSON constructor can append to it; the field constructor
     * replaces it with the caller's list.
     */
    private List<VodFilterItem> filters = new ArrayList();
    private long id;
    private String name;

    public VodFilterGroup(long id, String name, List<VodFilterItem> filters) {
        this.id = id;
        this.name = name;
        this.filters = filters;
    }

    public VodFilterGroup(JSONObject obj) throws JSONException {
        // id and name are required and throw JSONException when absent. A missing vodFilters array
        // leaves the group with no filters.
        this.id = obj.getLong("id");
        this.name = obj.getString("name");
        JSONArray vodFiltersArray = obj.optJSONArray(VOD_FILTERS);
        if (vodFiltersArray != null) {
            for (int i = 0; i < vodFiltersArray.length(); i++) {
                this.filters.add(new VodFilterItem(vodFiltersArray.getJSONObject(i)));
            }
        }
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public List<VodFilterItem> getFilters() {
        return this.filters;
    }
}
