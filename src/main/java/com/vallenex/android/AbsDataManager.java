/*
 * Base for data managers that resolve content references into typed objects and load thumbnails
 * through the session. get(info) fetches details from the edge manager when the info has a URI,
 * and parse picks the result class from the JSON "contentType" via ItvObjectType; the static
 * get(uri, edge) does the same through that type's default data manager. Update notifications are
 * posted to the UI thread and go to one listener shared by every instance through a static weak
 * reference.
 */
package com.vallenex.android;

import android.text.TextUtils;
import android.widget.ImageView;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class AbsDataManager extends MultithreadedExecutor {

    protected final ItvEdgeManager edgeManager;
    protected final ItvSession mSession;
    /**
     * Static, so one listener serves all instances; it starts empty, so notifications are dropped
     * until a listener is set.
     */
    private static WeakReference<DataUpdateListener> dataUpdater = new WeakReference<>(null);

    @SuppressWarnings("unchecked")
	public <T extends CommonInfo> T get(CommonInfo info) throws EdgeCommException, IOException, InstantiationException {
        if (info == null) {
            return null;
        }
        // Info without a URI is returned unchanged with no network call; the cast is unchecked, so
        // a wrong T fails only where the caller uses the result.
        if (TextUtils.isEmpty(info.getUri())) {
            return (T) info;
        } else {
            return parse(edgeManager.getDetails(info));
        }
    }


    protected <T extends CommonInfo> T parse(JSONObject json) throws EdgeCommException, InstantiationException {
        try {
            // The contentType must equal an ItvObjectType constant name; an unknown name makes
            // valueOf throw IllegalArgumentException and a missing key throws JSONException, both
            // wrapped in EdgeCommException.
            return (T) ItvJSONParser.parse(ItvObjectType.valueOf(json.getString("contentType")).getDefaultClass(), json);
        } catch (JSONException e) {
            throw new EdgeCommException(e);
        } catch (NoSuchMethodException e) {
            throw new EdgeCommException(e);
        } catch (IllegalArgumentException e) {
            throw new EdgeCommException(e);
        } catch (InvocationTargetException e) {
            throw new EdgeCommException(e);
        } catch (IllegalAccessException e) {
            throw new EdgeCommException(e);
        }
    }

    protected AbsDataManager(ItvSession session, ItvEdgeManager edgeManager) {
        this.mSession = session;
        this.edgeManager = edgeManager;
    }

    public final void putThumbnail(CommonInfo resource, int reqWidth, int reqHeight, ImageView dest) {
        putThumbnail(resource, resource.getDefaultImageUsage(), reqWidth, reqHeight, dest);
    }

    public final void putThumbnail(CommonInfo resource, ImageUsage cat, int reqWidth, int reqHeight, ImageView dest) {
        ImageRequest request = new ImageRequest.Builder(edgeManager, reqWidth, reqHeight)
                .setCommonInfo(resource)
                .setImageUsage(cat)
                .setImageView(dest)
                .build();

        mSession.getImageManager().displayImage(request);
    }

    public void putThumbnail(CommonInfo resource, ImageUsage cat, int reqWidth, int reqHeight, boolean createStack, ImageView dest) {
        // Unlike the other overloads, this one builds the request with the session's edge manager
        // rather than the field.
        ImageRequest request = new ImageRequest.Builder(mSession.getEdgeManager(), reqWidth, reqHeight)
                .setCommonInfo(resource)
                .setImageUsage(cat)
                .createStack(createStack)
                .setImageView(dest)
                .build();

        mSession.getImageManager().displayImage(request);
    }

    @SuppressWarnings("unchecked")
	public static <T extends CommonInfo> T get (String uri, ItvEdgeManager edge) throws EdgeCommException, IOException, InstantiationException {
        if (edge == null) {
            throw new InstantiationException("ItvEdgeManager is missing");
        }

        JSONObject jsonContent = edge.parseUri(uri);
        // A missing contentType makes this method return null instead of throwing; an unknown one
        // still throws IllegalArgumentException from valueOf, outside any wrapping.
        String contentType = jsonContent.optString("contentType", null);

        T item = null;
        if (contentType != null) {
            // Parsing goes through the type's default data manager, so an override of parse in
            // that manager applies.
            item = (T) ItvObjectType.valueOf(contentType).getDefaultDataManager().parse(jsonContent);
        }
        return item;
    }

    /** This specific implementation doesn't do any cleanup, but subclasses might */
    @Override
    public void cleanup() {
        //No-Op
    }

    /** This specific implementation doesn't invalidate any cache, but subclasses might */
    public void invalidateCache() {
        //No-Op
    }

    protected void notifyForUpdate(final CommonInfo source, final Exception e) {
        mSession.postOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs on the UI thread, not when it is
                // posted.
                try {
                    getDataUpdateListener().onDataManagerUpdate(AbsDataManager.this, source, e);
                } catch (IllegalStateException ex) {
                    ItvLog.e(getClass().getSimpleName(), "Failed notifyForUpdate()", ex);
                }
            }
        });
    }

    /**
     * Sets a DataUpdateListener that will be used by all instances of AbsDataManager for update notifications.
     * Note that the listener is internally stored in a WeakReference object.
     * @param listener The listener
     */
    public static void setDataUpdateListener(DataUpdateListener listener) {
        if (listener != null) {
            dataUpdater = new WeakReference<DataUpdateListener>(listener);
        } else {
            // Null clears the current reference in place instead of replacing it.
            dataUpdater.clear();
        }
    }

    private DataUpdateListener getDataUpdateListener() throws IllegalStateException {
        DataUpdateListener updater = dataUpdater.get();
        if (updater == null) {
            throw new IllegalStateException("No activity set");
        }
        return updater;
    }
}
