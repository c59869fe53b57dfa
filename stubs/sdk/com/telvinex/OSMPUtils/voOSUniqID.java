// Stand-in for the player SDK's device id helper (com.telvinex.OSMPUtils.voOSUniqID), written from its
// caller CasIdProvider.getCasId: a UUID made once per install and kept in the app's preferences.
package com.telvinex.OSMPUtils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class voOSUniqID {
    private static final String PREFS = "vo_uniq_id";
    private final Context mContext;

    public voOSUniqID(Context context) {
        mContext = context;
    }

    public String getDeviceUUIDString() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("uuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", id).apply();
        }
        return id;
    }
}
