package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ItvScreenRemoteKey;

/**
 * Acts on a remote key that a companion screen sent to this device.
 */
public interface RemoteKeyEmulator {

	void emulateKey(ItvScreenRemoteKey key);
}
