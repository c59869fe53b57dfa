/*
 * Collects the parent categories of the VOD page's stripes, plus at most one continue-watching
 * category found elsewhere in the navigation, and requests their contents. promiseRecommendations
 * starts one paging request per category through the session's home object and joins them into a
 * PromiseGroup of result lists. The parse and get overrides return null, and cleanup does nothing.
 */
package com.vallenex.android.backoffice.recommendations;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class MXRecommendationManager extends AbsDataManager {

    private static final String TAG = MXRecommendationManager.class.getSimpleName();

    public static final long NO_REFRESH = -1L;

    /**
     * Holds the VOD page's stripe categories in stripe order, then possibly one continue-watching
     * category appended by the constructor.
     */
    private ItvList<ItvParentObject> categories = new ItvList<>();

    public MXRecommendationManager(ItvSession itvSession, ConfigurationManager configurationManager, ItvEdgeManager itvEdgeManager) {
        super(itvSession, itvEdgeManager);

        // If no such nav item is found, the first loop is skipped and only the continue-watching
        // search below can add a category.
        NavItem vodItem = NavItem.getByContentType(configurationManager.getNavigation(), true, false, Stripe.ContentType.UNKNOWN);
        boolean continueWatchingAlreadyAdded = false;
        if (null != vodItem) {
            for (Stripe s : vodItem.getPage().getStripes()) {
                categories.add(s.category);
                if (VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(s.category)) {
                    continueWatchingAlreadyAdded = true;
                }
            }
        }

        // The VOD page has no continue-watching stripe, so the first match on any navigation page
        // with a page is appended; both loops stop there, so at most one category is added.
        if (!continueWatchingAlreadyAdded) {
            for (NavItem n : configurationManager.getNavigation()) {
                if (n.getPage() != null) {
                    for (Stripe s : n.getPage().getStripes()) {
                        if (VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(s.category)) {
                            categories.add(s.category);
                            continueWatchingAlreadyAdded = true;
                            break;
                        }
                    }
                }

                if (continueWatchingAlreadyAdded) {
                    break;
                }
            }
        }
    }

    @Override
    public void invalidateCache() {
        // Invalidates only the children of each category; the category list stays unchanged.
        for (ItvParentObject pob : categories) {
            pob.invalidateChildren();
        }
    }

    @Override
    public <T extends CommonInfo> T parse(JSONObject jo) {
        return null;
    }

    public Promise<List<CommonInfo>> promiseSubCategory(ItvParentObject pob) {
        Promise<List<CommonInfo>> promise = ItvSession.getInstance().home().also(pob.getPagingPromise(), null);
        return promise;
    }

    public List<ItvParentObject> getAllSubCategories() {
        return categories;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public <T extends CommonInfo> T get(CommonInfo object) {
        return null;
    }

    public void resync(MXRecommendationManager manager) {
        // Takes the other manager's list object itself, not a copy, so later changes made through
        // either manager, or through getAllSubCategories, are seen by both.
        categories = manager.categories;
    }

    public PromiseGroup<List<List<CommonInfo>>, List<CommonInfo>> promiseRecommendations(boolean includeContinueWatching) {

        List<Promise<List<CommonInfo>>> promises = new ArrayList<>();
        for (ItvParentObject pob : categories) {
            // With includeContinueWatching false, continue-watching categories get no request, so
            // the result has one list fewer for each one skipped.
            if (!includeContinueWatching && VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(pob)) {
                continue;
            }
            Promise<List<CommonInfo>> p = promiseSubCategory(pob);
            promises.add(p);
        }
        return new PromiseGroup<>(futures -> {
            List<List<CommonInfo>> results = new ArrayList<>();
            for (Future<List<CommonInfo>> future : futures) {
                List<CommonInfo> r;
                try {
                    r = future.get();
                } catch (Exception ex) {
                    r = new ArrayList<>();
                }
                results.add(r);
            }
            return new Present<>(results);
        }, promises);

    }
}
