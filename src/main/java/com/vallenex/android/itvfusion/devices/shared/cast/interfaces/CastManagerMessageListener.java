/*
 * Callbacks that pass cast events to a listener: incoming messages with their source type,
 * restricted mini-controller clicks, activity restarts, and bookmark and concurrency-check data.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.interfaces;

import android.app.PendingIntent;

import androidx.core.util.Pair;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.utils.Triple;

import org.json.JSONObject;

public interface CastManagerMessageListener {
    void onUpdateReceived(String message, ExternalSourceType type, CastManagerDataListener dataListener);

    void onRestrictedMiniControllerClicked();

    void onCastActivityRestart(PendingIntent intent);

    void onBookmarkDataUpdate(Pair<String, String> data);

    void onConcurrencyCheckDataUpdate(Triple<String, String, JSONObject> data);
}
