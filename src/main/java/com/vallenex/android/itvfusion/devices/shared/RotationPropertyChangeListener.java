/*
 * Callback for changes to the system rotation setting.
 */
package com.vallenex.android.itvfusion.devices.shared;

public interface RotationPropertyChangeListener {
    void onSystemRotationPropertyChanged();
}
