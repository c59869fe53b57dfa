package com.vallenex.android.interfaces;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;

import java.util.List;

/**
 * An item (movie, episode) that can be watched from several programs, delegating to its
 * {@link MultipleSourcesUnit}; its main source is the one it is listed with.
 */
public interface MultipleSources extends MultipleAvailableSources, MultipleSourcesUnit {

    /**
     * These two methods are declared by both parents, so they are delegated to this unit.
     */
    MultipleSourcesUnit getMultipleSourcesUnit();
    void setMultipleSourcesUnit(MultipleSourcesUnit unit);

    default ItvSourcedProgramObject[] getSources(MultipleAvailableSources.Source... sources) {
        return getMultipleSourcesUnit().getSources(sources);
    }

    /**
     * Copies the item's title and images onto every source program so the sources show as the
     * item.
     */
    default void setCommonSourcesFields(String title, List<ItvCommonObject.Image> images) {
        getMultipleSourcesUnit().setCommonSourcesFields(title, images);
    }
}
