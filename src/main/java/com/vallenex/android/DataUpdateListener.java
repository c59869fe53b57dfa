package com.vallenex.android;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * Told when a data manager's content changed; the resumed activity registers itself through
 * {@link AbsDataManager#setDataUpdateListener(DataUpdateListener)}.
 */
public interface DataUpdateListener {
    /**
     * Called on the UI thread.
     *
     * @param dataManager the manager whose data changed
     * @param source      the item that changed, or null for the manager as a whole
     * @param e           the error that ended the update, or null
     */
    void onDataManagerUpdate(AbsDataManager dataManager, CommonInfo source, Exception e);
}
