/*
 * Supplies the VOD storefront: the stripe types, the Parcelable category and filter stripes, and
 * the list of available filter groups. The constructor blocks until the edge returns the available
 * filters and keeps only the groups. findFilter searches those groups, cleanup empties them and
 * resync shares them with another manager. Item-level get and parse return null, and
 * invalidateCache does nothing. Static helpers build the all-titles stripe and decide whether an
 * item shows a progress bar.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvPresetObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.async.SyncAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class VodStorefrontManager extends AbsDataManager {
    private static final String TAG = "VodStorefrontManager";
    private List<VodFilterGroup> availableFilters;

    @Override
    public <T extends CommonInfo> T get(CommonInfo commonInfo) {
        return null;
    }

    @Override
    public void invalidateCache() {
    }

    @Override
    public <T extends CommonInfo> T parse(JSONObject jSONObject) {
        return null;
    }

    /**
     * Ordinals are written to parcels, so reordering or inserting constants changes what a
     * parceled stripe reads back.
     */
    public enum StripeType {
        RECOMMENDATIONS,
        BOOKMARK,
        ALL_FILTERS,
        FILTER,
        FIXED_VOD,
        CHANNELS,
        FIXED_LIVE_TV,
        MINERVA_POPULAR_CATCHUP,
        CATCHUP_TV
    }

    public static class VodStorefrontCategoryStripe extends VodStorefrontParentCategory implements Parcelable {
        public static final Parcelable.Creator<VodStorefrontCategoryStripe> CREATOR = new Parcelable.Creator<VodStorefrontCategoryStripe>() {

            @Override // android.os.Parcelable.Creator
            public VodStorefrontCategoryStripe createFromParcel(Parcel in) {
                return new VodStorefrontCategoryStripe(in);
            }

            @Override // android.os.Parcelable.Creator
            public VodStorefrontCategoryStripe[] newArray(int size) {
                return new VodStorefrontCategoryStripe[size];
            }
        };

        public VodStorefrontCategoryStripe(String catId, int nameResourceId, StripeType stripeType) {
            super(catId, nameResourceId, stripeType);
        }

        VodStorefrontCategoryStripe(Parcel in) {
            super(in);
        }
    }

    /**
     * getChildren holds this stripe's filter ids as comma-separated text, which drives both
     * getFilters and the pager.
     */
    public static class VodStorefrontFilterStripe extends VodStorefrontParentCategory implements Parcelable {
        public static final Parcelable.Creator<VodStorefrontFilterStripe> CREATOR = new Parcelable.Creator<VodStorefrontFilterStripe>() {

            @Override // android.os.Parcelable.Creator
            public VodStorefrontFilterStripe createFromParcel(Parcel in) {
                return new VodStorefrontFilterStripe(in);
            }

            @Override // android.os.Parcelable.Creator
            public VodStorefrontFilterStripe[] newArray(int size) {
                return new VodStorefrontFilterStripe[size];
            }
        };
        private final String filterName;

        VodStorefrontFilterStripe(Parcel in) {
            super(in);
            this.filterName = in.readString();
        }

        public VodStorefrontFilterStripe(String id, int nameResourceId, String filterName, StripeType stripeType) {
            super(id, nameResourceId, stripeType);
            this.filterName = filterName;
        }

        public String getFilterName() {
            return this.filterName;
        }

        @Override
        public String getTitle() {
            // A null or empty filterName falls back to the parent's title.
            String title = getFilterName();
            if (TextUtils.isEmpty(title)) {
                return super.getTitle();
            }
            return title;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parent fields are written first and filterName last, matching the Parcel
            // constructor.
            super.writeToParcel(dest, flags);
            dest.writeString(this.filterName);
        }

        public String[] getFilterIds() {
            return getFilterIds(getChildren());
        }

        /**
         * Splits on commas without trimming, so "12,34" gives ["12", "34"]; null or empty text
         * gives an empty array.
         */
        public static String[] getFilterIds(String filterIds) {
            if (!TextUtils.isEmpty(filterIds)) {
                return filterIds.split(",");
            }
            return new String[0];
        }

        public List<VodFilterItem> getFilters() {
            List<VodFilterItem> all = new ArrayList<>(1);
            // Items carry only ids, with empty names and a zero count; VodFilterItem equality uses
            // the id alone.
            for (String id : getFilterIds()) {
                all.add(new VodFilterItem(id, "", 0));
            }
            return all;
        }

        @Override
        protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
            // Pages for this stripe come from a factory built with the session, this stripe and
            // its filters.
            return new PagerPromise.VodFilterStripePageFactory(ItvSession.getInstance(), this, getFilters());
        }
    }

    public static class VodStorefrontParentCategory extends ItvPresetObject implements Parcelable {
        public static final Parcelable.Creator<VodStorefrontParentCategory> CREATOR = new Parcelable.Creator<VodStorefrontParentCategory>() {

            @Override // android.os.Parcelable.Creator
            public VodStorefrontParentCategory createFromParcel(Parcel in) {
                return new VodStorefrontParentCategory(in);
            }

            @Override // android.os.Parcelable.Creator
            public VodStorefrontParentCategory[] newArray(int size) {
                return new VodStorefrontParentCategory[size];
            }
        };
        private StripeType stripeType;

        VodStorefrontParentCategory(Parcel in) {
            super(in);
            // Reads the ordinal that writeToParcel writes after the parent fields; an ordinal
            // outside StripeType throws.
            this.stripeType = StripeType.values()[in.readInt()];
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.stripeType.ordinal());
        }

        VodStorefrontParentCategory(String path, int nameResourceId, StripeType stripeType) {
            super(path, nameResourceId);
            this.stripeType = stripeType;
        }

        public StripeType getStripeType() {
            return this.stripeType;
        }

        public static boolean isContinueWatching(CommonInfo item) {
            // An item counts as continue watching when it is a parent category whose stripe type
            // is BOOKMARK.
            return (item instanceof VodStorefrontParentCategory) && ((VodStorefrontParentCategory) item).getStripeType() == StripeType.BOOKMARK;
        }
    }

    public static VodStorefrontParentCategory makeAllTitlesStripe() {
        // An empty id and filter name give no filters and a title taken from the resource string.
        return new VodStorefrontFilterStripe("", R.string.filters_all_titles, "", StripeType.ALL_FILTERS);
    }

    public List<ItvParentObject> getCategoriesList() {
        // Keeps the nav categories whose isVod flag is set.
        return NavItem.getCategoriesList(item -> item.isVod);
    }

    public VodStorefrontManager(ItvSession session, ItvEdgeManager edgeManager) throws ExecutionException, InterruptedException {
        super(session, edgeManager);
        // Blocks the constructing thread until the filter promise resolves. A failure surfaces as
        // ExecutionException or InterruptedException, and no manager is created.
        this.availableFilters = ((VodFilterResult) new SyncAdapter(edgeManager.getAvailableFiltersPromise(true)).get()).getVodAvailableFilters();
    }

    public VodFilterItem findFilter(String filterItemId) {
        // Searches every group in order and returns the first item with that id, or null.
        for (VodFilterGroup group : this.availableFilters) {
            for (VodFilterItem item : group.getFilters()) {
                if (item.getId().equals(filterItemId)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public void cleanup() {
        this.availableFilters = new ArrayList<>();
    }

    public static boolean isShowProgressBar(CommonInfo commonInfo) {
        // True for continue-watching stripes, or for items whose children text equals either of
        // the two fixed values. getChildren must be non-null.
        return VodStorefrontParentCategory.isContinueWatching(commonInfo) || commonInfo.getChildren().equals("CHANNELS_ROOT") || commonInfo.getChildren().equals("/api/recording/list/single");
    }

    public static int getProgressBarState(CommonInfo commonInfo) {
        // Maps the progress-bar decision to one of two fixed constants.
        return isShowProgressBar(commonInfo) ? 1024 : 2048;
    }

    public void resync(VodStorefrontManager source) {
        // Shares the source's filter list by reference.
        this.availableFilters = source.availableFilters;
    }
}
