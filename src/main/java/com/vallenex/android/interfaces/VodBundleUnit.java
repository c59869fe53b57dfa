package com.vallenex.android.interfaces;

import android.os.Parcelable;

import java.util.List;

/**
 * Contains the items of a VOD bundle and the item that is played for it.
 */
public interface VodBundleUnit extends Parcelable {

    List<CommonInfo> getContents();

    void setContents(List<CommonInfo> contents);

    /**
     * This is the item played for the bundle, kept apart from its listed contents.
     */
    Playable getPlayable();

    void setPlayable(Playable playable);
}
