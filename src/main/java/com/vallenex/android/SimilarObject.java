/*
 * Represents a parent object whose children are the titles similar to one content id.
 * makePagerFactory gives the pager a factory that fetches them from the session's edge manager in
 * a single call. That call passes the object type, the content id and whether the session's
 * parental control is present and locked.
 */
package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.Collections;
import java.util.List;

public class SimilarObject extends ItvParentObject {

    private final String contentId;


    public SimilarObject(ItvObjectType type, String contentId) {
        super(type);
        this.contentId = contentId;
    }


    @Override
    protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
        final ItvSession session = ItvSession.getInstance();

        return new SimilarPageFactory(session, this);
    }

    private class SimilarPageFactory extends PagerPromise.CategoryPageFactory {

        SimilarPageFactory(ItvSession session, ItvParentObject parent) {
            super(session, parent);
        }

        @Override
        public List<CommonInfo> getPage(int pageNum, int pageSize, List<CommonInfo> aggregated) throws Exception {
            // Only page 0 queries the backend, so every similar title comes from that one call;
            // any later page yields an empty list.
            if (pageNum == 0) {
                return session.getEdgeManager().getSimilarTitles(getType(), contentId, session.getParental() != null && session.getParental().isLocked());
            } else {
                return Collections.emptyList();
            }
        }

    }
}
