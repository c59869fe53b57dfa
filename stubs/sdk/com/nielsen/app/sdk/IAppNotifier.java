// Stand-in for the Nielsen app SDK (com.nielsen.app.sdk), a measurement service: a plain class written
// from its caller VOOSMPNielsenTrackingAdaptor; the calls it takes are recorded in AppSdk.calls.
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int eventCode, String description);
}
