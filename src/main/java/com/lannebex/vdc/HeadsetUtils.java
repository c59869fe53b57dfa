/*
 * Tracks wired and Bluetooth headset connection state and reports changes to a listener supplied
 * by the caller. Wired state comes from the sticky ACTION_HEADSET_PLUG broadcast, both for the
 * one-off isHeadsetOn check and for the receiver that getHeadsetStatusChanges registers. Bluetooth
 * state comes from connection-state broadcasts and from a one-off profile-proxy query in
 * isHeadsetBluetoothOn. The Bluetooth flag is static and shared by the receiver, the proxy query
 * and unregistering, so a query result changes what the receiver treats as a change.
 * unregisterListeners removes both receivers and resets both flags to false.
 */
package com.lannebex.vdc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ExecutorService;

public class HeadsetUtils {

    public static final String TAG = HeadsetUtils.class.getSimpleName();
    private HeadsetUtils() {
    }

    private static HeadsetUtils instance = null;

    /**
     * Lazily creates one shared instance. The receivers and the wired flag live on it, so
     * unregistering must go through the same instance.
     */
    public static HeadsetUtils getInstance() {
        if (instance == null) {
            instance = new HeadsetUtils();
        }
        return instance;
    }

    public interface OnChangeHeadsetStatusListener {
        void onStatusChanged(boolean on);
    }

    private boolean headsetOn = false;
    private static boolean headsetBluetoothOn = false;

    private BroadcastReceiver headsetReceiver;
    private BroadcastReceiver headsetBluetoothReceiver;

    private static ExecutorService executor;


    public void getHeadsetStatusChanges(Context context, final OnChangeHeadsetStatusListener onChangeHeadsetStatusListener, final boolean unregister) {
        // Seeds the flag with the current sticky value, so the sticky broadcast delivered on
        // registration does not count as a change.
        headsetOn = isHeadsetOn(context);

        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean on = isHeadsetOn(intent);
                if (headsetOn != on) {
                    headsetOn = on;
                    onChangeHeadsetStatusListener.onStatusChanged(on);
                }
                // With unregister set, the receiver removes itself after the first broadcast it
                // gets, whether or not the state changed.
                if (unregister && context != null) {
                    unregisterListener(context);
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(headsetReceiver, filter);
    }


    public void getHeadsetBluetoothStatusChanges(final Context context, final HeadsetUtils.OnChangeHeadsetStatusListener onChangeHeadsetStatusListener, final boolean unregister) {
        headsetBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                String action = intent.getAction();
                // Defaults to the last known value, so an intent with any other action reports no
                // change.
                boolean on = headsetBluetoothOn;
                if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                    on = false;
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                    if (state == BluetoothHeadset.STATE_CONNECTED) {
                        on = true;
                    }
                }

                if (headsetBluetoothOn != on) {
                    headsetBluetoothOn = on;
                    final boolean status = on;
                    // The listener runs on a new thread after a 3000 ms delay, while the flag is
                    // updated at once. A reverse change within those 3 s therefore queues a second
                    // delayed callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SystemClock.sleep(3000);
                            onChangeHeadsetStatusListener.onStatusChanged(status);
                        }
                    }).start();
                }
                if (unregister && context != null) {
                    unregisterBluetoothListener(context);
                }

            }
        };
        context.registerReceiver(headsetBluetoothReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
    }

    public static boolean isHeadsetOn(Context context) {
        // Registering a null receiver returns the current sticky ACTION_HEADSET_PLUG intent
        // without subscribing, or null if none has been broadcast.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        return isHeadsetOn(intent);
    }

    private static boolean isHeadsetOn(Intent intent) {
        // A state extra of 1 means plugged in. A null intent or any other value counts as
        // unplugged.
        return intent != null && intent.getIntExtra("state", 0) == 1;
    }


    public static void isHeadsetBluetoothOn(Context context, final OnChangeHeadsetStatusListener onChangeHeadsetStatusListener) {
        try {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A missing adapter, or one that is not fully on, is reported as no headset without
            // querying.
            if (adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON) {
                BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
                        if (i == BluetoothHeadset.HEADSET) {
                            BluetoothHeadset headset = (BluetoothHeadset) bluetoothProfile;
                            boolean deviceConnected = false;
                            // Reports true at the first device in the connected state. The proxy
                            // is closed either way, and false is sent only when no device
                            // qualified.
                            for (BluetoothDevice device : headset.getConnectedDevices()) {
                                if (headset.getConnectionState(device) == BluetoothHeadset.STATE_CONNECTED) {
                                    deviceConnected = true;
                                    reportHeadsetConnectStatus(true, onChangeHeadsetStatusListener);
                                    break;
                                }
                            }
                            adapter.closeProfileProxy(BluetoothHeadset.HEADSET, headset);
                            if (!deviceConnected) {
                                reportHeadsetConnectStatus(false, onChangeHeadsetStatusListener);
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int i) {
                        if (i == BluetoothProfile.HEADSET) {
                            reportHeadsetConnectStatus(false, onChangeHeadsetStatusListener);
                        }
                    }
                };
                // Asynchronous: the result reaches the listener later through the service
                // callbacks, not before this method returns.
                adapter.getProfileProxy(context.getApplicationContext(), listener, BluetoothProfile.HEADSET);
            } else {
                reportHeadsetConnectStatus(false, onChangeHeadsetStatusListener);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Please add permission 'android.permission.BLUETOOTH'", e);
            // This path calls the listener directly, so unlike the other results it leaves the
            // shared Bluetooth flag unchanged.
            if (onChangeHeadsetStatusListener != null) {
                onChangeHeadsetStatusListener.onStatusChanged(false);
            }
        }
    }

    private static void reportHeadsetConnectStatus(boolean status, OnChangeHeadsetStatusListener onChangeHeadsetStatusListener) {
        // Updates the shared flag before notifying, even when no listener is given.
        headsetBluetoothOn = status;
        if (onChangeHeadsetStatusListener != null) {
            onChangeHeadsetStatusListener.onStatusChanged(status);
        }
    }

    public void unregisterListeners(Context context) {
        unregisterListener(context);
        unregisterBluetoothListener(context);
    }

    private void unregisterListener(Context context) {
        if (context != null) {
            if (headsetReceiver != null) {
                try {
                    // Unregistering a receiver that is not registered throws. The exception is
                    // caught and logged, and since the field is kept, a repeated call only logs.
                    context.unregisterReceiver(headsetReceiver);

                } catch (Exception e) {
                    Log.e(TAG, "Unregister error. Headset Receiver not registered");
                }
            }
        }
        // The flag is reset even when the context is null and nothing was unregistered.
        headsetOn = false;
    }

    private void unregisterBluetoothListener(Context context) {
        if (context != null) {
            if (headsetBluetoothReceiver != null) {
                try {
                    context.unregisterReceiver(headsetBluetoothReceiver);
                } catch (Exception e) {
                    Log.e(TAG, "Unregister error. Headset Bluetooth Receiver not registered");
                }
            }
        }
        // Resets the static Bluetooth flag that isHeadsetBluetoothOn and the receiver also use.
        headsetBluetoothOn = false;
    }

}
