package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;

import java.util.List;

/**
 * Contains the programs an item can be watched from, by source type.
 */
public interface MultipleSourcesUnit extends Parcelable {

    /**
     * @return the programs of the given source types, in the order of the types
     */
    ItvSourcedProgramObject[] getSources(MultipleAvailableSources.Source... sources);

    /**
     * Gives every source program the title and images of the item.
     */
    void setCommonSourcesFields(String title, List<ItvCommonObject.Image> images);

    // --- keys
    String SOURCES = "MultipleSourcesUnit.sources";
}
