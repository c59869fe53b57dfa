package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.VideoDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * What a live TV details screen shows: the asset, its season (or other parent) and the programs
 * it can be watched from. The edge manager's details promises fill it in.
 */
public class TvInfoBundleObject {

    private VideoDetails asset;
    /**
     * Any parent CommonInfo fits here, not just a season.
     */
    private CommonInfo season;
    private List<ItvSourcedProgramObject> sourceList;

    public TvInfoBundleObject(VideoDetails asset, CommonInfo season, List<ItvSourcedProgramObject> sourceList) {
        this.asset = asset;
        this.season = season;
        // Null becomes an empty list so readers can iterate right away; only the constructor does
        // this, not setSourceList.
        this.sourceList = sourceList != null ? sourceList : new ArrayList<ItvSourcedProgramObject>();
    }

    public VideoDetails getAsset() {
        return asset;
    }

    public void setAsset(VideoDetails asset) {
        this.asset = asset;
    }

    public CommonInfo getSeason() {
        return season;
    }

    public void setSeason(CommonInfo season) {
        this.season = season;
    }

    public List<ItvSourcedProgramObject> getSourceList() {
        return sourceList;
    }

    public void setSourceList(List<ItvSourcedProgramObject> sourceList) {
        this.sourceList = sourceList;
    }
}
