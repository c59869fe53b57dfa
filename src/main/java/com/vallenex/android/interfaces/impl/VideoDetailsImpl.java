/*
 * Stores a video's duration, HD and closed-caption flags, year, and trailer availability and link
 * in final fields. Four constructors set them: one with all defaults, a copy from another
 * VideoDetailsUnit, a read from JSON through a ResponseDataMapper, and a read from a Parcel that
 * mirrors writeToParcel.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetailsUnit;

import org.json.JSONObject;

public class VideoDetailsImpl implements VideoDetailsUnit, Parcelable {
	private final int mDuration;
	private final boolean mHD;
	private final boolean mCC;
	private final String mYear;
	private final boolean mTrailerAvailable;
	private final String mTrailerUri;

	/**
	 * Defaults are 0, false and empty strings, so the getters return non-null strings for an
	 * object built here.
	 */
	public VideoDetailsImpl(){
		this.mDuration = 0;
		this.mHD = false;
		this.mCC = false;
		this.mYear = "";
		this.mTrailerAvailable = false;
		this.mTrailerUri = "";
	}

	public VideoDetailsImpl(VideoDetailsUnit detailsUnit){
		this.mDuration = detailsUnit.getDuration();
		this.mHD = detailsUnit.isHD();
		this.mCC = detailsUnit.isCC();
		this.mYear = detailsUnit.getYear();
		this.mTrailerAvailable = detailsUnit.hasTrailer();
		this.mTrailerUri = detailsUnit.getTrailer();
	}

	public VideoDetailsImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject json){
		// Each missing key falls back to its default: 0 for the duration, false for the flags and
		// "" for the year and trailer link.
		this.mDuration = mapper.valueFor(parser, json, "VideoDetailsUnit.duration", 0 ).intValue();
		this.mHD = mapper.valueFor(parser, json, "VideoDetailsUnit.hd", false).booleanValue();
		this.mCC = mapper.valueFor(parser, json, "VideoDetailsUnit.cc", false).booleanValue();
		this.mYear = mapper.valueFor(parser, json, "VideoDetailsUnit.year", "");
		// Availability depends only on whether the mapper reports the trailer_uri key, checked
		// apart from the value read on the next line, so this code does not tie the flag to a
		// non-empty URI.
		this.mTrailerAvailable = mapper.has(parser, json, "VideoDetailsUnit.trailer_uri");
		this.mTrailerUri = mapper.valueFor(parser, json,"VideoDetailsUnit.trailer_uri", "");
	}

	// Parcelling part
	protected VideoDetailsImpl(Parcel in) {
		// Reads an int, two flag bytes, a string, a flag byte and a string, which is the same
		// order as writeToParcel; a mismatch on either side shifts every later field.
		mDuration = in.readInt();
		mHD = in.readByte() != 0;
		mCC = in.readByte() != 0;
		mYear = in.readString();
		mTrailerAvailable = in.readByte() != 0;
		mTrailerUri = in.readString();
	}

	public static final Creator<VideoDetailsImpl> CREATOR = new Creator<VideoDetailsImpl>() {
		@Override
		public VideoDetailsImpl createFromParcel(Parcel in) {
			return new VideoDetailsImpl(in);
		}

		@Override
		public VideoDetailsImpl[] newArray(int size) {
			return new VideoDetailsImpl[size];
		}
	};

	@Override
	public int getDuration() {
		return mDuration;
	}

	@Override
	public boolean isHD() {
		return mHD;
	}

	@Override
	public boolean isCC() {
		return mCC;
	}

	@Override
	public String getYear() {
		return mYear;
	}

	@Override
	public boolean hasTrailer() {
		return mTrailerAvailable;
	}

	@Override
	public String getTrailer() {
		return mTrailerUri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mDuration);
		dest.writeByte((byte) (mHD ? 1 : 0));
		dest.writeByte((byte) (mCC ? 1 : 0));
		dest.writeString(mYear);
		dest.writeByte((byte) (mTrailerAvailable ? 1 : 0));
		dest.writeString(mTrailerUri);
	}
}
