/*
 * Turns a content URI into a CommonInfo. It strips the "[Network DVR]" marker to get a recording
 * id, waits on the recording manager's promises through SyncAdapter to get the record chunk and
 * then its memorized program, and wraps both in a SingleRecording. If either result is null or a
 * listed exception is thrown, it returns an ItvCommonObject holding the original URI and the
 * parsed external source type.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.async.SyncAdapter;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class RecordingsUtils {

    public static CommonInfo getMemorizedObject(String contentUri, String externalSource, RecordingsDataManager_v3 recordingsDataManager) {
        CommonInfo object = null;
        try {
            // For example, "[Network DVR]abc" becomes "abc"; a URI without the marker is used
            // unchanged.
            String uuid = contentUri.replace("[Network DVR]", "");
            RecordingsDataManager_v3.RecordChunk selectedRecordChunk = new SyncAdapter<>(recordingsDataManager.getRecordingAssetById(uuid)).get();
            if (selectedRecordChunk != null) {
                CommonInfo memorizedObject = new SyncAdapter<CommonInfo>(recordingsDataManager.getMemorizedObjectPromise(selectedRecordChunk.uuid)).get();
                if (memorizedObject != null) {
                    // The SingleRecording starts from an empty JSON object and is then given the
                    // memorized program as its schedule and the chunk's playable unit.
                    object = new SingleRecording(ItvJSONParser.getInstance(SingleRecording.class), new JSONObject());
                    ((SingleRecording)object).setSchedule((TvProgram)memorizedObject);
                    ((SingleRecording)object).setPlayableUnit(selectedRecordChunk.playableUnit);
                }
            }
        }
        catch (java.lang.InstantiationException | NoSuchMethodException | InterruptedException | ExecutionException e){}
        if (object == null){
            object = new ItvCommonObject();
            object.setUri(contentUri);
            ((ItvCommonObject)object).setExternalSourceType(ExternalSourceType.parse(externalSource));

        }
        return object;
    }
}
