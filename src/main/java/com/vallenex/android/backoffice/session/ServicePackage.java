/*
 * Holds the set of features a back-office service package grants, built from a JSON array of
 * feature references or copied from another package. Each reference's name is matched against a
 * registry of predefined `Feature` constants, or else becomes a new `Feature` instance. Every
 * change to the set goes through `setFeatures`, `add` or `remove`, and each of these re-runs
 * `filterDependencies`. That method drops features whose prerequisite is missing and writes the
 * parameters of parameterized features to the default SharedPreferences. The `has…` helpers answer
 * per-device questions by choosing which feature to test from the session's service device type.
 */
package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.vallenex.android.ItvSession;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServicePackage {

    private final static String TAG = ServicePackage.class.getSimpleName();
    private final ItvSession session;

    /**
     * Current feature set. It is replaced wholesale by `setFeatures` and mutated by `add` and
     * `remove`, and `has` tests membership by reference.
     */
    private FeatureList mCurrentFeatureSet;

    /**
     * Features that must carry a non-empty parameter. `FeatureList.add` refuses them without one,
     * and `filterDependencies` persists their parameter.
     */
    private final static Set<Feature> FEATURES_WITH_PARAMETERS = new HashSet<Feature>();

    static {
        // add features that take a parameter to this set
        FEATURES_WITH_PARAMETERS.add(Feature.CAST);
        FEATURES_WITH_PARAMETERS.add(Feature.CONCURRENT_STREAM_LIMIT);
    }

    /**
     * `Feature` does not override `equals` or `hashCode`, so features compare by identity.
     * Predefined constants act as singletons, while each dynamically loaded feature is a distinct
     * object.
     */
    public static class Feature {
        private final String mKey;
        private final String mCodeName;
        private int mId; // internal api id
        private String mParameter;

        /**
         * Declared before the constants because static fields initialise in textual order. Each
         * constant's constructor adds itself here, so the set must already exist.
         */
        private final static Set<Feature> mStaticFeatures = new HashSet<Feature>();

        public final static Feature EPG = new Feature("EPG", "EPG");
        public final static Feature VOD = new Feature("VOD Catalog", "VOD");
        public final static Feature PLAYBACK = new Feature("Video playback", "PLAYBACK");
        public final static Feature MSE = new Feature("Multiscreen Experience", "MSE");
        public final static Feature SOFT_REMOTE = new Feature("Soft Remote Control", "SOFT_REMOTE");
        public final static Feature RECOMMENDATIONS = new Feature("Recommendations", "RECOMMENDATIONS");
        public final static Feature CONCURRENT_STREAM_LIMIT = new Feature("CONCURRENT_STREAM_LIMIT", "CONCURRENT_STREAM_LIMIT");

        public final static Feature MOBILE_REMOTE_SCHEDULER = new Feature("Remote Scheduling Mobile", "MOBILE_REMOTE_SCHEDULER");
        public final static Feature MOBILE_CATCHUP_TV = new Feature("Mobile CatchUp TV", "MOBILE_CATCHUP_TV");
        public final static Feature MOBILE_RESTART_TV = new Feature("Mobile Restart TV", "MOBILE_RESTART_TV");
        public final static Feature MOBILE_REVERSE_EPG = new Feature("Mobile Reverse EPG", "MOBILE_REVERSE_EPG");
        public final static Feature MOBILE_WATCH_TOGETHER = new Feature("Mobile Watch Together", "MOBILE_WATCH_TOGETHER");

        public final static Feature STATIONARY_REMOTE_SCHEDULER = new Feature("Stationary Remote Scheduling", "STATIONARY_REMOTE_SCHEDULER");
        public final static Feature STATIONARY_CATCHUP_TV = new Feature("Stationary CatchUp TV", "STATIONARY_CATCHUP_TV");
        public final static Feature STATIONARY_RESTART_TV = new Feature("Stationary Restart TV", "STATIONARY_RESTART_TV");
        public final static Feature STATIONARY_REVERSE_EPG = new Feature("Stationary Reverse EPG", "STATIONARY_REVERSE_EPG");
        public final static Feature STATIONARY_EPG = new Feature("Stationary EPG", "STATIONARY_EPG");
        public final static Feature STATIONARY_VOD_CATALOG = new Feature("Stationary VOD Catalog", "STATIONARY_VOD_CATALOG");
        public final static Feature STATIONARY_VIDEO_PLAYBACK = new Feature("Stationary Video playback", "STATIONARY_VIDEO_PLAYBACK");
        public final static Feature STATIONARY_RECOMMENDATIONS = new Feature("Stationary Recommendations", "STATIONARY_RECOMMENDATIONS");
        public final static Feature STATIONARY_NETWORK_PAUSE_LIVE_TV = new Feature("Stationary Network Pause Live TV", "STATIONARY_NETWORK_PAUSE_LIVE_TV");

        public final static Feature CAST = new Feature("OTT Chromecast", "CAST");
        public final static Feature MXRECOMMENDATIONS = new Feature("MXRecommendations", "MXRECOMMENDATIONS");
        public final static Feature BRANDING = new Feature("Runtime Branding", "BRANDING");
        public final static Feature APP_LIBRARY = new Feature("App Library", "APP_LIBRARY");

        public final static Feature CATCHUP_TV = new Feature("CatchUp TV", "CATCHUP_TV");
        public final static Feature RESTART_TV = new Feature("Restart TV", "RESTART_TV");
        public final static Feature REMOTE_SCHEDULER = new Feature("Remote Scheduling", "REMOTE_SCHEDULER");

        public final static Feature NETWORK_PAUSE_LIVE_TV = new Feature("Network Pause Live TV", "NETWORK_PAUSE_LIVE_TV");
        public final static Feature PURCHASE_ALLOWED = new Feature("Purchase Allowed", "PURCHASE_ALLOWED");

        // constructor for static definitions
        Feature(String key, String codeName) {
            mKey = key;
            mCodeName = codeName;
            mStaticFeatures.add(this);
        }

        // constructor for dynamically loaded features
        public Feature(String key, int id, String parameter) {
            mKey = key;
            mCodeName = key;
            mId = id;
            mParameter = parameter;
        }

        /**
         * Returns the registry set itself, which holds the predefined constants only.
         */
        public static Collection<Feature> values() {
            return mStaticFeatures;
        }

        public String getKey() {
            return mKey;
        }

        public String getCodeName() {
            return mCodeName;
        }

        public String getParameter() {
            return mParameter;
        }

        public int getId() {
            return mId;
        }

        /**
         * Compares against `mKey`, the descriptive key such as "VOD Catalog", not the code name. A
         * null key that matches no constant throws `NullPointerException` at the prefix check.
         */
        public static Feature getByKey(String key) {
            for (Feature f : Feature.values()) {
                if (f.getKey().equals(key)) {
                    return f;
                }
            }

            // Keys that extend the limit's key resolve to the constant; for example,
            // "CONCURRENT_STREAM_LIMIT_3" returns `CONCURRENT_STREAM_LIMIT`.
            if (key.startsWith(CONCURRENT_STREAM_LIMIT.mKey)) {
                return CONCURRENT_STREAM_LIMIT;
            }
            return null;
        }

        @Override
        public String toString() {
            // Delegates to `Object.toString`, so log output shows the class name and identity hash
            // rather than the key.
            return super.toString();
        }

        public void setParameter(String parameter) {
            mParameter = parameter;
        }
    }

    /**
     * Uses `apply()`, so the write happens asynchronously and this method returns before it is
     * stored.
     */
    private void saveFeatureParamToSharedPrefs(Feature feature, String param) {
        PreferenceManager.getDefaultSharedPreferences(session.getContext())
            .edit()
            .putString(getFeatureSharedPrefsKey(feature), param)
            .apply();
    }

    /**
     * Static so callers with only a `Context` can read a parameter saved by any package. Returns
     * null when nothing was saved under the key.
     */
    public static String getFeatureParamFromSharedPrefs(Context ctx, Feature feature) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String featureParam = sp.getString(getFeatureSharedPrefsKey(feature), null);
        return featureParam;
    }

    /**
     * Builds the key from the simple class name and the code name; for CAST the key is
     * "ServicePackage_CAST".
     */
    private static String getFeatureSharedPrefsKey(Feature f) {
        return ServicePackage.class.getSimpleName() + "_" + f.getCodeName();
    }

    public static class ChangeException extends Exception {
        public ChangeException(String string) {
            super(string);
        }
    }

    /**
     * Shares the session and the `Feature` objects with `other`, but `setFeatures` copies them
     * into a new list. It also re-runs `filterDependencies`, which rewrites the saved parameters.
     */
    public ServicePackage(ServicePackage other) {
        session = other.session;
        setFeatures(other.mCurrentFeatureSet);
    }

    /**
     * Builds the set from references carrying "name", "id" and "parameter". Entries that are not
     * JSON objects are skipped.
     */
    public ServicePackage(JSONArray featureRefs) {
        session = ItvSession.getInstance();
        int count = featureRefs.length();
        FeatureList features = new FeatureList();

        for (int i = 0; i < count; i++) {
            JSONObject ref = featureRefs.optJSONObject(i);
            if (ref == null) {
                continue;
            }
            String featureKey = ref.optString("name");
            if (featureKey == null) {
                continue;
            }
            Feature f = Feature.getByKey(featureKey);
            int featureId = ref.optInt("id");
            // A missing parameter becomes "", which makes `FeatureList.add` reject CAST or
            // CONCURRENT_STREAM_LIMIT.
            String parameter = ref.optString("parameter", "").trim();
            if (f != null) { // if we have a hardcoded feature, set the id and parameter
                // Writes into the shared static constant, so the id and parameter last loaded by
                // any package are what every package sees for that feature.
                f.mId = featureId;
                f.setParameter(parameter);
            } else {
                // if we have a dynamically loaded feature, create a new instance for it
                f = new Feature(featureKey, featureId, parameter);
            }

            // Goes through `FeatureList.add`, which can refuse the feature, in which case it is
            // logged and left out.
            features.add(f);
        }
        setFeatures(features);
        ItvLog.d(TAG, mCurrentFeatureSet.toString());
    }

    // -- Feature dependency helpers --

    boolean hasRemoteScheduler() {
        switch (session.getServiceDeviceType()) {
            case "stationary":
                return has(Feature.STATIONARY_REMOTE_SCHEDULER);
            case "STB":
                return has(Feature.REMOTE_SCHEDULER);
            case "MOBILE":
                return has(Feature.MOBILE_REMOTE_SCHEDULER);
            default:
                return has(Feature.MOBILE_REMOTE_SCHEDULER);
        }
    }

    boolean hasCatchUp() {
        switch (session.getServiceDeviceType()) {
            case "stationary":
                return has(Feature.STATIONARY_CATCHUP_TV);
            case "STB":
                return has(Feature.CATCHUP_TV);
            case "MOBILE":
                return has(Feature.MOBILE_CATCHUP_TV);
            default:
                return has(Feature.MOBILE_CATCHUP_TV);
        }
    }

    boolean hasRestartTV() {
        switch (session.getServiceDeviceType()) {
            case "stationary":
                return has(Feature.STATIONARY_RESTART_TV);
            case "STB":
                return has(Feature.RESTART_TV);
            case "MOBILE":
                return has(Feature.MOBILE_RESTART_TV);
            default:
                return has(Feature.MOBILE_RESTART_TV);
        }
    }

    boolean hasReverseEPG() {
        switch (session.getServiceDeviceType()) {
            case "stationary":
                return has(Feature.STATIONARY_REVERSE_EPG);
            case "STB":
                // On "STB", reverse EPG is granted by the CATCHUP_TV feature.
                return has(Feature.CATCHUP_TV);
            case "MOBILE":
                return has(Feature.MOBILE_REVERSE_EPG);
            default:
                return has(Feature.MOBILE_REVERSE_EPG);
        }
    }

    boolean hasEPG() {
        switch (session.getServiceDeviceType()) {
            case "stationary":
                return has(Feature.STATIONARY_EPG);
            case "STB":
                // On "STB", EPG is always reported available regardless of the set, as are VOD,
                // playback and recommendations below.
                return true;
            case "MOBILE":
                return has(Feature.EPG);
            default:
                return has(Feature.EPG);
        }
    }

    boolean hasVODCatalog() {
        switch (session.getServiceDeviceType()) {
            case "stationary":
                return has(Feature.STATIONARY_VOD_CATALOG);
            case "STB":
                return true;
            case "MOBILE":
                return has(Feature.VOD);
            default:
                return has(Feature. VOD);
        }
    }

    boolean hasPlayback() {
        switch (session.getServiceDeviceType()) {
            case "stationary":
                return has(Feature.STATIONARY_VIDEO_PLAYBACK);
            case "STB":
                return true;
            case "MOBILE":
                return has(Feature.PLAYBACK);
            default:
                return has(Feature. PLAYBACK);
        }
    }

    boolean hasRecommendations() {
        switch (session.getServiceDeviceType()) {
            case "stationary":
                return has(Feature.STATIONARY_RECOMMENDATIONS);
            case "STB":
                return true;
            case "MOBILE":
                return has(Feature.RECOMMENDATIONS);
            default:
                return has(Feature. RECOMMENDATIONS);
        }
    }

    boolean hasNPLT() {
        switch (session.getServiceDeviceType()) {
            case "stationary":
                return has(Feature.STATIONARY_NETWORK_PAUSE_LIVE_TV);
            case "STB":
                return has(Feature.NETWORK_PAUSE_LIVE_TV);
            case "MOBILE":
                // Network pause live TV is reported only for "stationary" and "STB"; it is false
                // for mobile and unknown types.
                return false;
            default:
                return false;
        }
    }

    /**
     * True only when CONCURRENT_STREAM_LIMIT is present and its static constant's parameter parses
     * to a positive int. For example, "2" gives true, while "0", "unlimited" or null give false.
     */
    boolean hasOldStreamManagement() {
        if (has(Feature.CONCURRENT_STREAM_LIMIT)) {
            try {
                return Integer.parseInt(Feature.CONCURRENT_STREAM_LIMIT.mParameter) > 0;
            } catch (NumberFormatException e) {
                /* Stream Management feature on BO is not numeric */
            }
        }
        return false;
    }

    boolean hasPurchaseAllowed() {
        return has(Feature.PURCHASE_ALLOWED);
    }

    /**
     * Only "MOBILE" checks a feature; every other type returns false.
     */
    boolean hasWatchTogether() {
        switch (session.getServiceDeviceType()) {
            case "MOBILE":
                return has(Feature.MOBILE_WATCH_TOGETHER);
            case "stationary":
            case "STB":
            default:
                return false;
        }
    }

    /**
     * Removing SOFT_REMOTE calls `remove`, which re-enters this method. On the second pass
     * SOFT_REMOTE is already gone, so `remove` returns false and the recursion stops.
     */
    private void filterDependencies() {

        // SOFT_REMOTE
        if (!has(Feature.MSE)) {
            remove(Feature.SOFT_REMOTE);
        }

        // Saves the parameter of each parameterized feature present. Absent features keep whatever
        // value was stored earlier.
        for (Feature f : mCurrentFeatureSet) {
            if (FEATURES_WITH_PARAMETERS.contains(f)) {
                saveFeatureParamToSharedPrefs(f, f.getParameter());
            }
        }
    }

    boolean has(Feature feature) {
        return mCurrentFeatureSet.contains(feature);
    }

    /**
     * Dependency filtering runs only when something was actually removed.
     */
    boolean remove(Feature feature) {
        boolean ret;
        ret = mCurrentFeatureSet.remove(feature);
        if (ret) {
            filterDependencies();

        }
        return ret;
    }

    /**
     * Returns false without changes when the identical object is already present. Otherwise it
     * returns true even if `FeatureList.add` declined the feature.
     */
    boolean add(Feature feature) {
        boolean ret;
        if (!has(feature)) {
            mCurrentFeatureSet.add(feature);
            ret = true;
            filterDependencies();
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Static constants never loaded from JSON keep the default id 0, so `featureId` 0 matches any
     * such constant in the set.
     */
    public boolean hasFeatureWithId(int featureId) {
        if (mCurrentFeatureSet != null && !mCurrentFeatureSet.isEmpty()) {
            for (Feature f : mCurrentFeatureSet) {
                if (f.mId == featureId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null list yields an empty set. Copying into a fresh `FeatureList` keeps the caller's list
     * separate from this package's state.
     */
    private void setFeatures(List<Feature> targetFeatures) {
        if (targetFeatures == null) {
            targetFeatures = new FeatureList();
        }
        mCurrentFeatureSet = new FeatureList(targetFeatures.size());
        mCurrentFeatureSet.addAll(targetFeatures);
        filterDependencies();
    }

    /**
     * Lets callers pass features directly. They are wrapped as a fixed-size list and copied.
     */
    void setFeatures(Feature... targetFeatures) {
        setFeatures(Arrays.asList(targetFeatures));
    }

    /**
     * Returns the live list, so changes made through it bypass `filterDependencies`.
     */
    FeatureList getAssignedFeatures() {
        return mCurrentFeatureSet;
    }

    /**
     * Equality depends only on the feature sets, as `FeatureList.equals` decides it.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ServicePackage) {
            return ((ServicePackage) o).mCurrentFeatureSet.equals(mCurrentFeatureSet);
        }
        return false;
    }

    /**
     * A list of features whose equality ignores order and whose `add` enforces required
     * parameters.
     */
    public static class FeatureList extends ArrayList<ServicePackage.Feature> {
        private static final long serialVersionUID = 1L;

        FeatureList() {
            super();
        }

        FeatureList(int size) {
            super(size);
        }

        FeatureList(FeatureList list) {
            super(list);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FeatureList)) {
                return false;
            } else {
                // Two lists with the same features in different order give the same sum and so
                // compare equal; for example, [EPG, VOD] equals [VOD, EPG].
                return hashCode() == o.hashCode(); // lists compare by the sum of their features' hash codes
            }
        }

        @Override
        public int hashCode() {
            // Sums the identity-based hash codes of the features, so the result does not depend on
            // order.
            int hash = 0;
            for (Feature f : this) {
                hash += f.hashCode();
            }
            return hash;
        }

        @Override
        public boolean add(Feature f) {
            // A parameterized feature with a null or empty parameter is logged and refused, and
            // false is returned.
            if (FEATURES_WITH_PARAMETERS.contains(f) && TextUtils.isEmpty(f.getParameter())) {
                ItvLog.e(TAG, "Feature " + f + " is missing required parameter");
                return false;
            }
            return super.add(f);
        }
    }
}
