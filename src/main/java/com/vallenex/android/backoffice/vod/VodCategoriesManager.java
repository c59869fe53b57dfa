/*
 * Holds the VOD root categories and lets callers look one up by uri, step from a category up to
 * its parent, and drop cached children. The constructor fetches the root's children only when the
 * edge API level is below 4; otherwise it starts with no categories. Either way, every category is
 * mapped to the VOD root, and the session data manager is told about the root only after these
 * fields are built. cleanup and resync replace the array, list and parent map together, so the
 * three stay in step. A static helper attaches a trailer to an asset.
 */
package com.vallenex.android.backoffice.vod;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;

public class VodCategoriesManager extends VodDataManager {
    private static final String TAG = VodDataManager.class.getSimpleName();
    private ItvList<CommonInfo> categoriesList;
    private HashMap<CommonInfo, CommonInfo> upNavigationRootMap;
    private CommonInfo[] vodCategories;

    /**
     * An asset that already has a trailer is left untouched. Otherwise the trailer of outer is
     * reused when outer is an asset that has one, and only then is the trailer requested from the
     * edge and parsed. The asset's images are appended to the trailer's image list before the
     * trailer is set on the asset.
     */
    public static void loadTrailerObject(ItvEdgeManager manager, ItvVodAssetObject itvVodAssetObject, CommonInfo outer) throws EdgeCommException, IOException, InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Playable playable;
        if (itvVodAssetObject.getTrailerPlayable() != null) {
            return;
        }
        Playable trailer = null;
        if (outer instanceof ItvVodAssetObject) {
            playable = ((ItvVodAssetObject) outer).getTrailerPlayable();
        } else {
            playable = null;
        }
        if (playable != null) {
            trailer = playable;
        } else {
            trailer = ItvJSONParser.parse(ItvTrailerObject.class, manager.getTrailer(itvVodAssetObject));
        }
        if (trailer != null) {
            trailer.getImages().addAll(itvVodAssetObject.getImages());
            itvVodAssetObject.setTrailerPlayable(trailer);
        }
    }

    public VodCategoriesManager(ItvSession session, SessionDataManager manager, ItvEdgeManager edgeManager) throws InstantiationException {
        super(session, edgeManager);
        if (ItvEdgeManager.getApiLevel() < 4) {
            try {
                // A fetch failure is logged and rethrown as InstantiationException, so no manager
                // is built without its category list.
                this.vodCategories = new ItvList<>().parseFromJSONArray(edgeManager.getAll(this.rootObject)).toArray();
            } catch (EdgeCommException | IOException e) {
                ItvLog.w(TAG, e.toString());
                throw new InstantiationException("Could not find VOD categories");
            }
        } else {
            this.vodCategories = new ItvList<>().toArray();
        }
        this.categoriesList = new ItvList<>(this.vodCategories);
        this.upNavigationRootMap = new HashMap<>();
        // Each root category navigates up to the VOD root, which the superclass constructor has
        // already checked is non-null.
        for (CommonInfo info : this.vodCategories) {
            this.upNavigationRootMap.put(info, this.rootObject);
        }
        manager.onDataManagerInstantiated(this.rootObject);
    }

    public CommonInfo getParentForCategory(CommonInfo commonInfo) {
        // Returns null for any category that is not one of the root categories.
        return this.upNavigationRootMap.get(commonInfo);
    }

    @Override
    public void invalidateCache() {
        Iterator<CommonInfo> it = this.categoriesList.iterator();
        while (it.hasNext()) {
            CommonInfo next = it.next();
            // Only categories that are Cacheable.Parent have children to drop; the others are
            // skipped.
            if (next instanceof Cacheable.Parent) {
                ((Cacheable.Parent) next).invalidateChildren();
            }
        }
    }

    public CommonInfo getCategoryByUri(String str) {
        Iterator<CommonInfo> it = this.categoriesList.iterator();
        while (it.hasNext()) {
            CommonInfo next = it.next();
            // The first match wins, and null is returned when no category has this uri. Each
            // category's uri is dereferenced, so every category needs a non-null uri.
            if (next.getUri().equals(str)) {
                return next;
            }
        }
        return null;
    }

    @Override
    public void cleanup() {
        // The fields get empty containers rather than null, so lookups after cleanup return null
        // instead of throwing. super.cleanup clears the root object.
        super.cleanup();
        this.vodCategories = new ItvCommonObject[0];
        this.upNavigationRootMap = new HashMap<>();
        this.categoriesList = new ItvList<>();
    }

    public void resync(VodCategoriesManager vodCategoriesManager) {
        super.resync(vodCategoriesManager);
        // Takes the other manager's containers by reference, so both managers then share the same
        // array, list and map.
        this.vodCategories = vodCategoriesManager.vodCategories;
        this.upNavigationRootMap = vodCategoriesManager.upNavigationRootMap;
        this.categoriesList = vodCategoriesManager.categoriesList;
    }

    public CommonInfo[] getAllRootCategories() {
        return this.vodCategories;
    }
}
