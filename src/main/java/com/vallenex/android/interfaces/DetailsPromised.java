package com.vallenex.android.interfaces;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.utils.async.Promise;

/**
 * An item whose full details are fetched on demand.
 */
public interface DetailsPromised {

    /**
     * Details arrive asynchronously; the managers needed to fetch them come from managerHolder.
     */
    Promise<VideoDetails> getDetailsPromise(ManagerHolder managerHolder);
}
