/*
 * Holds one page of a VOD filter query: the count of matching VODs, the filters applied, the
 * groups of filters still available, and the matching VODs themselves. Pages are merged by
 * appending a later page's VODs to this one.
 */
package com.vallenex.android.backoffice.vod;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodFilterResult {
    private static final String ACTIVE_VOD_FILTERS = "activeVodFilters";
    private static final String AVAILABLE_VOD_FILTERS = "availableVodFilters";
    private static final String FILTERED_VOD_LIST = "filteredVods";
    private static final String MATCHING_VOD_COUNT = "matchingVods";
    private final ArrayList<VodFilterItem> activeVodFilters = new ArrayList<>();
    private final List<CommonInfo> filteredVodList;
    /**
     * Stays -1 when built from a plain list, since only the JSON constructor reads the count.
     */
    private int matchingVods = -1;
    private final ArrayList<VodFilterGroup> vodAvailableFilters = new ArrayList<>();

    public VodFilterResult(List<CommonInfo> vodList) {
        // Keeps the caller's list itself, so addNextPage appends into that list.
        this.filteredVodList = vodList;
    }

    public VodFilterResult(JSONObject obj, int inputType) throws JSONException {
        // matchingVods is required. The two filter arrays and the VOD list are optional, and each
        // missing one leaves an empty collection.
        this.matchingVods = obj.getInt(MATCHING_VOD_COUNT);
        JSONArray activeFilters = obj.optJSONArray(ACTIVE_VOD_FILTERS);
        int i = 0;
        if (activeFilters != null) {
            for (int j = 0; j < activeFilters.length(); j++) {
                this.activeVodFilters.add(new VodFilterItem(activeFilters.getJSONObject(j)));
            }
        }
        JSONArray availableFilters = obj.optJSONArray(AVAILABLE_VOD_FILTERS);
        if (availableFilters != null) {
            // i was declared before the first loop and is still 0 here, so every available group
            // is read.
            while (i < availableFilters.length()) {
                this.vodAvailableFilters.add(new VodFilterGroup(availableFilters.getJSONObject(i)));
                i++;
            }
        }
        if (obj.has(FILTERED_VOD_LIST)) {
            this.filteredVodList = (List) new ItvList().parseFromJSONArray(obj.getJSONArray(FILTERED_VOD_LIST));
        } else {
            this.filteredVodList = Collections.emptyList();
        }
    }

    public List<VodFilterItem> getActiveVodFilters() {
        return this.activeVodFilters;
    }

    public int getMatchingVodCount() {
        return this.matchingVods;
    }

    public List<VodFilterGroup> getVodAvailableFilters() {
        return this.vodAvailableFilters;
    }

    public List<CommonInfo> getFilteredVodList() {
        return this.filteredVodList;
    }

    public void addNextPage(VodFilterResult nextPage) {
        // Only the VOD list is merged; the next page's count and filters are ignored.
        this.filteredVodList.addAll(nextPage.filteredVodList);
    }
}
