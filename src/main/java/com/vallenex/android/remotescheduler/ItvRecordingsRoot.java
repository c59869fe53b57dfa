package com.vallenex.android.remotescheduler;

import com.vallenex.android.ItvRootObject;
import com.vallenex.android.constants.ItvObjectType;

/**
 * The root of the customer's recordings (DVR) for search.
 */
public class ItvRecordingsRoot extends ItvRootObject {

    public static final String SEARCH_PATH = "/api/content/search/customer_recording";

    public ItvRecordingsRoot() {
        super(ItvObjectType.DVR);
        // Searches from this root use the customer recording search path.
        setSearch(SEARCH_PATH);
    }

    @Override
    public boolean isSearchable() {
        return true;
    }
}
