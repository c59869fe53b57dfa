/*
 * Describes parcelable video attributes (HD and caption flags, year, duration and an optional
 * trailer), with a prefixed key for each field except the trailer flag.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface VideoDetailsUnit extends Parcelable {

    String HD = "VideoDetailsUnit.hd";
    String CC = "VideoDetailsUnit.cc";
    String YEAR = "VideoDetailsUnit.year";
    String DURATION = "VideoDetailsUnit.duration";
    String TRAILER_URI = "VideoDetailsUnit.trailer_uri";

    boolean isHD();
    boolean isCC();
    String getYear();
    int getDuration();

    boolean hasTrailer();
    String getTrailer();
}
