package com.vallenex.android.backoffice.tv;

import com.vallenex.android.backoffice.AsqDataCollector;

/**
 * The back office's global PPV information, read through the ASQ query "GetGlobalInfo".
 */
public class ItvGlobalInfoObject extends AsqDataCollector {

    public static final String GLOBAL_INFO_ASQ_ID = "GetGlobalInfo";

    public ItvGlobalInfoObject() {
        super();
    }

    /**
     * @return true if the query answered
     */
    public boolean invokeAsq() {
        // The query takes no parameters; success is read back from the ASQ status afterwards.
        invokeAsqRequest(GLOBAL_INFO_ASQ_ID, null);
        return isAsqStatus();
    }
}
