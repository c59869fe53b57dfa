/*
 * Checks the arguments of the public monitoring calls. Each method returns true only when every
 * Contract check it chains passes. The checks are joined with &&, so evaluation stops at the first
 * failing check and later ones do not run. A parameter that appears in a signature but in no check
 * does not affect the result; examples are playout positions, URLs, tokens and some maps.
 */
package com.lannebex.vdc;

import java.util.Map;

class InputValidator {
    private static final String TAG = InputValidator.class.getSimpleName();

    /**
     * type and status are null-checked first, and code must then pass checkPositive.
     */
    static boolean applicationStatus(Monitor.AreaType type, Monitor.AppStatus status,
                                     int code) {
        return Contract.checkNotNull("areaType", type)
                && Contract.checkNotNull("appStatus", status)
                && Contract.checkPositive("reportCode", code);
    }

    /**
     * caretTimeSeconds is accepted as is. The other numeric values must pass checkUIntApplicable,
     * and the stream type must be non-null.
     */
    static boolean playbackProgress(long caretTimeSeconds, long expectedPlayTime,
                                    long indicatedAudioRate,
                                    long observedAudioRate,
                                    long indicatedVideoRate,
                                    long observedVideoRate,
                                    Monitor.StreamType forStream,
                                    long nominal,
                                    long observed) {
        return Contract.checkUIntApplicable("expectedPlayTime", expectedPlayTime) &&
                Contract.checkUIntApplicable("indicatedAudioRate", indicatedAudioRate) &&
                Contract.checkUIntApplicable("observedAudioRate", observedAudioRate) &&
                Contract.checkUIntApplicable("indicatedVideoRate", indicatedVideoRate) &&
                Contract.checkUIntApplicable("observedVideoRate", observedVideoRate) &&
                Contract.checkNotNull("streamType", forStream) &&
                Contract.checkUIntApplicable("nominal", nominal) &&
                Contract.checkUIntApplicable("observed", observed);
    }

    /**
     * url is in no check, and attributes go straight to genericAttributesKeysValidated without a
     * separate null check, unlike in genericAttributesChange.
     */
    static boolean dataLoadStarting(Monitor.IdentifiedType identifiedType,
                                    String identifier,
                                    Monitor.MediaType mediaType,
                                    String url,
                                    Map<Monitor.GenericAttributeKey, String> attributes) {
        return Contract.checkNotNull("identifiedType", identifiedType) &&
                Contract.checkNotEmpty("identifier", identifier) &&
                Contract.checkNotNull("mediaType", mediaType) &&
                Contract.genericAttributesKeysValidated(attributes);
    }

    @Deprecated
    static boolean dataStarting(String type, Monitor.DeliveryType delivery) {
        // type is checked under the label url and delivery under the label method.
        return Contract.checkNotEmpty("url", type) &&
                Contract.checkNotNull("method", delivery);
    }

    static boolean dataLoadError(Monitor.LoadErrorType loadErrorType, long delay) {
        // delay is checked under the label reason.
        return Contract.checkNotNull("type", loadErrorType) &&
                Contract.checkUIntApplicable("reason", delay);
    }

    static boolean contentReadyToPlay(long backPresentationOffsetRelativeToLivePointInSecs) {
        // The offset is checked under the label expiryTimeSecs.
        return Contract.checkUIntApplicable("expiryTimeSecs", backPresentationOffsetRelativeToLivePointInSecs);
    }

    static boolean playbackRequest(Monitor.IdentifiedType mediaIdentifierType,
                                   String mediaIdentifier,
                                   Monitor.DeliveryType deliveryType,
                                   Monitor.MediaType mediaType,
                                   Monitor.StreamType streamType,
                                   Monitor.StartCause contentRequester,
                                   String manifestUrl,
                                   String token,
                                   Map<Monitor.GenericAttributeKey, String> genericAttributeMap,
                                   Map<String, String> metadataMap) {
        // mediaType must be non-null and must not be IDLE. The null check comes first, so getValue
        // is reached only after it passes. manifestUrl, token and metadataMap are in no check.
        return Contract.checkNotNull("identifiedType", mediaIdentifierType) &&
                Contract.checkNotEmpty("identifier", mediaIdentifier) &&
                Contract.checkNotNull("method", deliveryType) &&
                Contract.checkNotNull("mediaType", mediaType) &&
                Contract.checkNot("mediaType", mediaType.getValue(), Monitor.MediaType.IDLE.getValue()) &&
                Contract.checkNotNull("streamType", streamType) &&
                Contract.checkNotNull("startCause", contentRequester) &&
                Contract.genericAttributesKeysValidated(genericAttributeMap);
    }

    static boolean playbackConsumptionMethodChange(long currentPlayoutPositionSec,
                                                   String toConsumptionMethod) {
        // Only the target consumption method is checked; the playout position does not affect the
        // result.
        return Contract.checkNotEmpty("consumptionMethod", toConsumptionMethod);
    }

    static boolean playbackStartedVideo(long positionMillis, long videoPid, long audioPid) {
        // Only the two PIDs are checked, through playbackResolutionValidated; the position is not.
        return Contract.playbackResolutionValidated(videoPid, audioPid);
    }

    static boolean playbackStarted(long currentPlayoutPositionSec,
                                                   Monitor.StartCause startCause,
                                                   int videoEsPid,
                                                   int audioEsPid,
                                                   String position) {
        // Only startCause and the two PIDs are checked; currentPlayoutPositionSec and position do
        // not affect the result.
        return Contract.checkNotNull("startCause", startCause)
                && Contract.playbackResolutionValidated(videoEsPid, audioEsPid);
    }

    static boolean playbackMetadataChange(long currentPlayoutPositionSec,
                                          Map<String, String> metadata) {
        // Only the map reference is checked; this method does not inspect its entries.
        return Contract.checkNotNull("metadata", metadata);
    }

    static boolean playbackStopped(long currentPlayoutPositionSec,
                                   Monitor.EndCause endCause) {
        return Contract.checkNotNull("endCause", endCause);
    }

    static boolean playbackErrorReport(int videoUiAreaPerc, Monitor.StreamType forStream, Monitor.PlaybackErrorType playbackErrorType, int count) {
        // videoUiAreaPerc is in no check, and count must pass checkPositive.
        return Contract.checkNotNull("streamType", forStream)
                && Contract.checkNotNull("playbackErrorType", playbackErrorType)
                && Contract.checkPositive("count", count);
    }

    static boolean playbackResolutionChange(long currentPlayoutPositionSec, long videoPid, long audioPid) {
        // Uses the same PID check as playbackStartedVideo and ignores the position.
        return Contract.playbackResolutionValidated(videoPid, audioPid);
    }

    @Deprecated
    static boolean metadataIdentity(String identifier, Monitor.MediaType mediaType, boolean primary, boolean isArtefact) {
        // The identifier is checked under the label referenceCode; primary and isArtefact do not
        // affect the result.
        return Contract.checkNotEmpty("referenceCode", identifier)
                && Contract.checkNotNull("type", mediaType);
    }

    /**
     * The four data values are reported under names data0 to data3.
     */
    static boolean directEvent(int code, long data0, long data1, long data2, long data3, Monitor.Severity severity) {
        // TODO check severity
        return Contract.checkPositive("code", code) &&
                Contract.checkUIntApplicable("data0", data0) &&
                Contract.checkUIntApplicable("data1", data1) &&
                Contract.checkUIntApplicable("data2", data2) &&
                Contract.checkUIntApplicable("data3", data3);
    }

    static boolean profileSet(String key, String value, Monitor.ProfileSetType profileSetType,
                              Monitor.ProfileDataType profileDataType, Monitor.ProfilePrivacyType profilePrivacyType) {
        // All five arguments are checked: key and value with checkNotEmpty, and the three type
        // arguments with checkNotNull.
        return Contract.checkNotEmpty("key", key)
                && Contract.checkNotEmpty("value", value)
                && Contract.checkNotNull("setType", profileSetType)
                && Contract.checkNotNull("dataType", profileDataType)
                && Contract.checkNotNull("privacyType", profilePrivacyType);
    }

    static boolean profileGet(String key, Monitor.OnProfileGetListener listener) {
        // key must pass checkNotEmpty, and listener must pass checkNotNull.
        return Contract.checkNotEmpty("key", key)
                && Contract.checkNotNull("listener", listener);
    }

    static boolean genericAttributesChange(Map<Monitor.GenericAttributeKey, String> genericAttributeChangedMap) {
        // The null check runs first, so genericAttributesKeysValidated only sees a map that has
        // passed it.
        return Contract.checkNotNull("genericAttributes", genericAttributeChangedMap)
                && Contract.genericAttributesKeysValidated(genericAttributeChangedMap);
    }

}
