/*
 * Base for VOD data managers: it resolves the VOD root object at construction, adds contents and a
 * first playable to bundles when they are fetched or parsed, and carries out purchases. get and
 * parse leave non-bundle items to AbsDataManager and add two edge calls for each bundle. A
 * purchase posts a JSON body to the edge and then blocks on a details promise. getPurchasePromise
 * runs that on the network's promise and pairs the details with something to play. cleanup and
 * resync touch only the root reference.
 */
package com.vallenex.android.backoffice.vod;

import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VodDataManager extends AbsDataManager {
    private static final String TAG = VodDataManager.class.getSimpleName();
    /**
     * Package-visible so subclasses can read it; it is non-null from construction until cleanup.
     */
    ItvRootObject rootObject;

    VodDataManager(ItvSession session, ItvEdgeManager edgeManager) throws InstantiationException {
        super(session, edgeManager);
        this.rootObject = edgeManager.getRoot(ItvObjectType.VOD);
        // A missing VOD root stops construction, so subclasses can use rootObject without a null
        // check.
        if (this.rootObject == null) {
            throw new InstantiationException("Could not find VOD root object");
        }
    }

    @Override
    public CommonInfo get(CommonInfo commonInfo) throws EdgeCommException, IOException, InstantiationException {
        CommonInfo details = super.get(commonInfo);
        // Reflection failures from parsing are rethrown as EdgeCommException, so callers only deal
        // with the declared edge exception types.
        try {
            // Bundles need two extra edge calls: one for their contents and one for their first
            // playable, which is parsed as the default ASSET class.
            if (details instanceof VodBundle) {
                VodBundle vodBundle = (VodBundle) details;
                vodBundle.setContents(getBundleContents(details));
                vodBundle.setPlayable((Playable) ItvJSONParser.parse(ItvObjectType.ASSET.getDefaultClass(), this.edgeManager.getFirstPlayable(details)));
            }
            return details;
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new EdgeCommException(e);
        }
    }

    @Override
    public CommonInfo parse(JSONObject obj) throws EdgeCommException, InstantiationException {
        CommonInfo result;
        try {
            // An unknown contentType makes valueOf throw IllegalArgumentException, and a missing
            // one throws JSONException; both are logged and give null.
            if (ItvObjectType.valueOf(obj.getString("contentType")) != ItvObjectType.BUNDLE) {
                return super.parse(obj);
            }
            result = (CommonInfo) ItvJSONParser.parse(ItvObjectType.BUNDLE.getDefaultClass(), obj);
        } catch (JSONException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
            return null;
        }
        // Failures while adding contents and playable are only logged, so the bundle is still
        // returned, possibly without them. EdgeCommException is not caught here and propagates.
        try {
            ((VodBundle) result).setContents(getBundleContents(result));
            ((ItvVodBundleObject) result).setPlayable((Playable) ItvJSONParser.parse(ItvObjectType.ASSET.getDefaultClass(), this.edgeManager.getFirstPlayable(result)));
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IOException | IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        }
        return result;
    }

    private ItvList<CommonInfo> getBundleContents(CommonInfo generic) throws EdgeCommException, IOException {
        // The children of generic are fetched from the edge and parsed as ItvCommonObject.
        return new ItvList<CommonInfo>().parseFromJSONArray(this.edgeManager.getAll(generic), ItvCommonObject.class);
    }

    public VideoDetails purchase(Purchasable purchasable) throws EdgeCommException, IOException, JSONException, ExecutionException, InterruptedException {
        CommonInfo generic = (CommonInfo) purchasable;
        // purchasable must also be a CommonInfo. A null item or a missing or empty uri returns
        // null before any network call.
        if (generic == null || generic.getUri() == null || generic.getUri().equals("")) {
            return null;
        }
        ItvObjectType caller = generic.getType();
        // The body sent is {"purchase":{"content":uri,"price":price through
        // String.valueOf,"share":flag}}, with the share flag taken from the session's VOD
        // purchase-sharing setting.
        JSONObject data = new JSONObject();
        JSONObject purchase = new JSONObject();
        purchase.put("content", generic.getUri());
        purchase.put("price", String.valueOf(purchasable.getPrice()));
        purchase.put("share", ItvSession.getInstance().getSessionData().isVodPurchaseShared());
        data.put("purchase", purchase);
        String jsonString = this.edgeManager.purchase(data, caller, purchasable.getPlayableId(), purchasable.getPrice());
        ItvLog.d(TAG, jsonString);
        // Parsing the reply only checks that it is JSON; a non-JSON reply throws JSONException
        // before the details are fetched.
        new JSONObject(jsonString);
        // Blocks the calling thread until the refreshed details for the purchased item arrive.
        return (VideoDetails) new SyncAdapter(this.edgeManager.createPresentDetailsPromise(generic)).get();
    }

    public Promise<Pair<VideoDetails, Playable>> getPurchasePromise(final Purchasable purchasable) {
        return this.edgeManager.getNetwork().makePromise(new Callable<Promise<Pair<VideoDetails, Playable>>>() {

            @Override // java.util.concurrent.Callable
            public Promise<Pair<VideoDetails, Playable>> call() throws Exception {
                VideoDetails videoDetails;
                // An item already purchased skips the edge and serves as its own details. A paid
                // item rejects the promise when purchases are not allowed. Anything else, free
                // items included, goes through purchase.
                if (purchasable.isPurchased()) {
                    videoDetails = (VideoDetails) purchasable;
                } else if (!VodDataManager.this.edgeManager.isPurchaseAllowed() && !purchasable.isFree()) {
                    throw new Exception();
                } else {
                    videoDetails = VodDataManager.this.purchase(purchasable);
                }
                return Promise.forValue(Pair.create(videoDetails, VodDataManager.this.getPlayable(videoDetails)));
            }
        });
    }

    /**
     * Returns videoDetails itself when it is Playable. For a bundle it fetches the first content
     * item through get and returns it if it is playable. Null details, an empty bundle or a
     * non-playable first item give null.
     */
    private Playable getPlayable(VideoDetails videoDetails) throws EdgeCommException, InstantiationException, IOException {
        Playable playable = null;
        if (videoDetails != null) {
            if (videoDetails instanceof VodBundle) {
                VodBundle bundle = (VodBundle) videoDetails;
                List<CommonInfo> contents = bundle.getContents();
                if (!contents.isEmpty()) {
                    CommonInfo content = get(contents.get(0));
                    if (content instanceof Playable) {
                        playable = (Playable) content;
                    }
                }
            } else if (videoDetails instanceof Playable) {
                return (Playable) videoDetails;
            }
        }
        return playable;
    }

    public ItvRootObject getRoot() {
        return this.rootObject;
    }

    @Override
    public void cleanup() {
        // After this, rootObject stays null until resync copies another manager's root.
        this.rootObject = null;
    }

    public void resync(VodDataManager vodDataManager) {
        this.rootObject = vodDataManager.rootObject;
    }
}
