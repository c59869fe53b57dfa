/*
 * Parses a remote-scheduler schedule from JSON by reusing ScheduleBrowse parsing with a mapper
 * that adds one field mapping. It can also be rebuilt from a Parcel.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RsSchedule extends ScheduleBrowse {

    /**
     * One mapper is shared by every instance built with the two-argument constructor.
     */
    private static final ResponseDataMapper RESP_MAPPER = new RsScheduleDataMapper();

    protected RsSchedule(android.os.Parcel parcel) {
        super(parcel);
    }

    public RsSchedule(ItvJSONParser<?> parser, JSONObject jData) throws JSONException {
        super(parser, jData, RESP_MAPPER);
    }

    public RsSchedule(ItvJSONParser<?> parser, JSONObject jData, ResponseDataMapper responseMapper) throws JSONException {
        super(parser, jData, responseMapper);
    }

    protected static class RsScheduleDataMapper extends ScheduleBrowse.ScheduleBrowseDataMapper {
        @Override
        public void initResponseMap(HashMap<String, String[]> responseMap) {
            super.initResponseMap(responseMap);
            // Keeps the parent mappings and adds one more: the key CommonInfoUnit.content_id maps
            // to the JSON name id.
            responseMap.put("CommonInfoUnit" + "." + "content_id", new String[]{"id"});
        }
    }
}
