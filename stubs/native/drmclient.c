/*
 * Stand-in for the native DRM client library the app loads with System.loadLibrary
 * (CasIdProvider.getDRMLibrarySOName(), from PlayerFeatures.loadNativeLibs() and MinervaPlayerImpl).
 * The build compiles it as lib<name>.so into target/native so that the load succeeds; it does no DRM
 * and exports nothing but the JNI version it was built for.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
