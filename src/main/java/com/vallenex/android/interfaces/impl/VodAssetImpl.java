/*
 * Holds a VOD asset's series and season links, series title, asset id and an optional trailer
 * Playable. It is built from JSON through a ResponseDataMapper, copied from another VodAssetUnit,
 * or restored from a Parcel. The trailer is never read from JSON; it is attached afterwards
 * through setTrailerPlayable, which is the only setter.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VodAssetUnit;

import org.json.JSONObject;

public class VodAssetImpl implements VodAssetUnit, Parcelable {

	/**
	 * Stays null after the JSON constructor until setTrailerPlayable supplies a trailer.
	 */
	private Playable mTrailer = null;
	private String mSeriesURI;
	private String mSeasonURI;
	private String mSeriesTitle;
	private String mTvnAssetId;

	protected VodAssetImpl(Parcel in) {
		// The ItvTrailerObject class loader is used to resolve the written trailer's class; a null
		// trailer reads back as null.
		mTrailer = in.readParcelable(ItvTrailerObject.class.getClassLoader());
		mSeriesURI = in.readString();
		mSeasonURI = in.readString();
		mSeriesTitle = in.readString();
		mTvnAssetId = in.readString();
	}

	public static final Creator<VodAssetImpl> CREATOR = new Creator<VodAssetImpl>() {
		@Override
		public VodAssetImpl createFromParcel(Parcel in) {
			return new VodAssetImpl(in);
		}

		@Override
		public VodAssetImpl[] newArray(int size) {
			return new VodAssetImpl[size];
		}
	};

	@Override
	public Playable getTrailerPlayable() {
		return mTrailer;
	}

	@Override
	public void setTrailerPlayable(Playable playable) {
		mTrailer = playable;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here (trailer first, then four strings) must match the Parcel
		// constructor's read order.
		dest.writeParcelable(mTrailer, flags);
		dest.writeString(mSeriesURI);
		dest.writeString(mSeasonURI);
		dest.writeString(mSeriesTitle);
		dest.writeString(mTvnAssetId);
	}

	public VodAssetImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject json){
		// Each string defaults to "" when the mapper finds no value for its key.
		this.mSeriesURI = mapper.valueFor(parser, json, "VodAssetUnit.series_uri", "");
		this.mSeasonURI = mapper.valueFor(parser, json, "VodAssetUnit.season_uri", "");
		this.mSeriesTitle = mapper.valueFor(parser, json, "VodAssetUnit.series_title", "");
		this.mTvnAssetId = mapper.valueFor(parser, json, "VodAssetUnit.tvn_asset_id", "");
	}
	
	/**
	 * Takes all five values, trailer included, from the given unit's getters.
	 */
	public VodAssetImpl(VodAssetUnit unit){
		this.mTrailer = unit.getTrailerPlayable();
		this.mSeriesURI = unit.getSeriesUri();
		this.mSeasonURI = unit.getSeasonUri();
		this.mSeriesTitle = unit.getSeriesTitle();
		this.mTvnAssetId = unit.getTvnAssetId();
	}

	@Override
	public String getSeriesUri() {
		return mSeriesURI;
	}

	@Override
	public String getSeasonUri() {
		return mSeasonURI;
	}

	@Override
	public String getSeriesTitle() {
		return mSeriesTitle;
	}

	@Override
	public String getTvnAssetId() {
		return mTvnAssetId;
	}

}
