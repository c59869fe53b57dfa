/*
 * Declares the contract of a monitoring agent and the types it uses. Enumerations give each
 * reported condition a fixed integer code or severity id. Two metadata key sets come with checks
 * for mandatory keys. A long list of reporting calls each return a Status. Most reporting calls
 * come in families of overloads that add an explicit timestamp, a position in the media, or a
 * leading or inserted stream handle taken from getStreamHandle and given back with
 * freeStreamHandle. A profile lookup result travels as a ProfileGetResponse to
 * OnProfileGetListener.onSuccess, with onError as the other outcome.
 */
package com.lannebex.vdc;

import android.app.Application;

import java.util.Map;
import java.util.TreeMap;

public interface Monitor
{
  /**
   * Result type of every call declared below except init, freeStreamHandle and metadataInitialise,
   * which return nothing, getGeneratedUid and encode, which return a String, and getStreamHandle,
   * which returns an int.
   */
  enum Status
  {
    OK,

    NO_COMMS,

    ERROR
  }

  /**
   * Sole argument of getStreamHandle; its codes 0 to 2 follow declaration order, so getValue
   * equals ordinal here.
   */
  enum StreamFunction
  {
    DOWNLOAD_ONLY(0),

    PLAYBACK_ONLY(1),

    DOWNLOAD_AND_PLAYBACK(2);

    /**
     * Code exposed through getValue; the constructor is its only writer, and the same pattern
     * repeats in every coded enum below.
     */
    private final int value;
    StreamFunction(final int newValue)
    {
      value = newValue;
    }

    public int getValue() { return value; }
  }

  /**
   * Passed with an AreaType and an int errorCode to applicationStatus; codes 0 to 4 follow
   * declaration order.
   */
  enum AppStatus
  {
    ACTIVE(0),

    INACTIVE(1),

    ERROR(2),

    NO_CONNECTION(3),

    PREPARING(4),

    ;

    private final int value;
    AppStatus(final int newValue) {   value = newValue;  }
    public int getValue() { return value; }
  }

  /**
   * Application areas for applicationStatus. The eight named areas take codes 0 to 7 and GENERICn
   * takes n + 7, so GENERIC1 is 8 and GENERIC24 is 31; every code equals the constant's ordinal.
   */
  enum AreaType
  {
    EPG(0),

    VOD_PORTAL(1),

    SEARCH(2),

    SETTINGS(3),

    CORE_UI(4),

    LOGIN(5),

    UPGRADE(6),

    ROLLBACK(7),

    GENERIC1(8),

    GENERIC2(9),

    GENERIC3(10),

    GENERIC4(11),

    GENERIC5(12),

    GENERIC6(13),

    GENERIC7(14),

    GENERIC8(15),

    GENERIC9(16),

    GENERIC10(17),

    GENERIC11(18),

    GENERIC12(19),

    GENERIC13(20),

    GENERIC14(21),

    GENERIC15(22),

    GENERIC16(23),

    GENERIC17(24),

    GENERIC18(25),

    GENERIC19(26),

    GENERIC20(27),

    GENERIC21(28),

    GENERIC22(29),

    GENERIC23(30),

    GENERIC24(31),

    ;

    private final int value;
    AreaType(final int newValue) { value = newValue; }
    public int getValue() { return value; }

  }

  /**
   * Error category for dataLoadError and its stream-handle and position overloads; codes 0 to 6
   * follow declaration order, with OTHER last.
   */
  enum LoadErrorType
  {
    SERVER_RESPONSE(0),

    NO_CONNECTION(1),

    USER_ABORT(2),

    SYSTEM_RESOURCE(3),

    DATA_OVERRUN(4),

    DATA_UNDERRUN(5),

    /** use sparingly*/
    OTHER(6),

    ;

    private final int value;

    LoadErrorType(final int newValue)
    {
      value = newValue;
    }

    public int getValue()
    {
      return value;
    }
  }

  /**
   * Cause passed to playbackStopped and its overloads. UNKNOWN is declared first with -1, so each
   * code is one less than the ordinal (END_OF_ASSET has ordinal 3 and code 2); getValue, not
   * ordinal(), gives the code.
   */
  enum EndCause
  {
    UNKNOWN(-1),

    UPDOWN(0),

    CALL(1),

    END_OF_ASSET(2),

    TERMINATED_BY_USER(3),

    TERMINATED_BY_APP(4),

    TERMINATED_BY_START(5),

    ;

    private final int value;

    EndCause(final int newValue)
    {
      value = newValue;
    }

    public int getValue()
    {
      return value;
    }
  }

  /**
   * Cause passed to playbackRequest and playbackStarted. Codes run from -1 to 23 in declaration
   * order in blocks: the INT_AUTO_ constants 0 to 6, REMOTE_USER_ 7 to 13, APP_USER_ 14 to 20,
   * PANEL_USER_ 21 and 22, DEVICE_AUTO_OTHER 23. As in EndCause, each code is the ordinal minus
   * one.
   */
  enum StartCause
  {
    UNKNOWN(-1),

    INT_AUTO_VIEWING(0),

    INT_AUTO_RECORDING(1),

    INT_AUTO_STARTUP(2),

    INT_AUTO_SERVICE(3),

    INT_AUTO_APPLICATION(4),

    /** use sparingly  */
    INT_AUTO_OTHER(5),

    INT_AUTO_RETRY(6),

    REMOTE_USER_INPUT(7),

    REMOTE_USER_UPDOWN(8),

    REMOTE_USER_FAVOURITE(9),

    REMOTE_USER_CHANNEL(10),

    REMOTE_USER_BANNER(11),

    REMOTE_USER_GUIDE(12),

    /** use sparingly*/
    REMOTE_USER_OTHER(13),

    APP_USER_INPUT(14),

    APP_USER_UPDOWN(15),

    APP_USER_FAVOURITE(16),

    APP_USER_CHANNEL(17),

    APP_USER_BANNER(18),

    APP_USER_GUIDE(19),

    /** use sparingly*/
    APP_USER_OTHER(20),

    PANEL_USER_INPUT(21),

    PANEL_USER_UPDOWN(22),

    /** use sparingly*/
    DEVICE_AUTO_OTHER(23),

    ;

    private final int value;

    StartCause(final int newValue)
    {
      value = newValue;
    }

    public int getValue()
    {
      return value;
    }
  }

  /**
   * Used by playbackRequest, dataUnderrun, dataOverrun and the deprecated dataStarting and
   * dataComplete; UNKNOWN is -1 and the others 0 to 2, one below their ordinals.
   */
  enum DeliveryType
  {
    UNKNOWN(-1),

    STREAM(0),

    DOWNLOAD(1),

    FILE(2),

    ;

    private final int value;

    DeliveryType(final int newValue)
    {
      value = newValue;
    }

    public int getValue()
    {
      return value;
    }
  }

  /**
   * Codes do not follow declaration order: UNKNOWN (0) and IDLE (4) come after BROADCAST_CHANNEL
   * (6). No constant's ordinal equals its code; LINEAR_CHANNEL has ordinal 0 but code 1, and IDLE
   * has ordinal 6 but code 4. Codes 0 to 6 are each used exactly once.
   */
  enum MediaType
  {
    LINEAR_CHANNEL(1),

    ON_DEMAND(2),

    PVR(3),

    NETWORK_PVR(5),

    BROADCAST_CHANNEL(6),

    /**
     * Deprecated, yet it still holds code 0; giving 0 to a new constant would leave two constants
     * with the same code.
     */
    @Deprecated
    UNKNOWN(0),

    IDLE(4),

    ;

    private final int value;

    MediaType(final int newValue)
    {
      value = newValue;
    }

    public int getValue()
    {
      return value;
    }
  }

  /**
   * Category passed to playbackErrorReport beside the int errorCode; codes 0 to 10 follow
   * declaration order, and UNKNOWN here is the last code, 10, not -1 as in the other enums.
   */
  enum PlaybackErrorType
  {
    /** See errorCode. */
    PLAYER_SPECIFIC_CODE(0),

    FRAME_ERROR(1),

    FRAME_LOSS(2),

    UNDERFLOW(3),

    OVERFLOW(4),

    NO_ECM_SECTION(5),

    NO_EMM_SECTION(6),

    CONTROL_WORD_ERROR(7),

    KEY_FAILURE(8),

    DESCRAMBLER_ERROR(9),

    UNKNOWN(10);

    private final int value;

    PlaybackErrorType(final int newValue)
    {
      value = newValue;
    }

    public int getValue()
    {
      return value;
    }
  }

  /**
   * Used by playbackErrorReport and playbackProgress; AUDIO_VIDEO has its own code 2, which is not
   * AUDIO and VIDEO combined bitwise (0 | 1 would be 1).
   */
  enum StreamType
  {
    AUDIO(0),

    VIDEO(1),

    AUDIO_VIDEO(2),

    ;

    private final int value;

    StreamType(final int newValue)
    {
      value = newValue;
    }


    public int getValue()
    {
      return value;
    }
  }

  /**
   * Paired with the identifier argument of dataLoadStarting and playbackRequest; UNKNOWN takes -1,
   * so codes are again ordinal minus one.
   */
  enum IdentifiedType
  {
    UNKNOWN(-1),
    REFERENCE(0),
    URL(1);

    private final int value;

    IdentifiedType(final int newValue)
    {
      value = newValue;
    }

    public int getValue()
    {
      return value;
    }
  }

  /**
   * Defines the severity level of direct events.
   */
  enum Severity
  {
    /**
     * System is unusable. eg Power failure that requires operator action.
     */
    EMERGENCY(0x00000000),

    /**
     * Event requires immediate corrective action. eg Alerts are the result of a non-critical
     * event being elevated to ensure attention.
     */
    ALERT(0x00010000),

    /**
     * Critical condition. eg Hardware device failed to self test during power on.
     */
    CRITICAL(0X00020000),

    /**
     * Events that indicate that significant degradation of service may exist.
     */
    ERROR(0X00030000),

    /**
     * Events that indicate that a degradation in service may exist if immediate action is not taken.
     */
    WARNING(0X00040000),

    /**
     * Events that indicate a deviation from normal behaviour that is of interest for analysis,
     * but is not error condition.
     */
    NOTICE(0X00050000),

    /**
     * Informational event only. No action required.
     */
    INFO(0X00060000),

    /**
     * Detailed informational event only. No action required.
     */
    DEBUG(0X00070000),

    /**
     * Used to clear existing events at the same severity level and event ID.
     */
    CLEARANCE(0x00080000),

    /**
     * unknown severity
     */
    UNKNOWN(0x7FFFFFFF);

    /**
     * Equal to UNKNOWN's id, so code holding only an int can test for the unknown severity without
     * the enum; it is package-private.
     */
    static final int UNKNOWN_ID = 0x7FFFFFFF;

    /**
     * Each ordered level's id is its rank shifted left 16 bits (WARNING is 4 << 16 = 0x40000),
     * leaving the low 16 bits zero; UNKNOWN takes the largest positive int. The field is not
     * final, but the constructor is its only writer in the code here.
     */
    private int id;

    private Severity(final int severityId)
    {
      this.id = severityId;
    }

    /**
     * Ids rise in declaration order from EMERGENCY (0) through DEBUG (0x70000), then CLEARANCE
     * (0x80000), with UNKNOWN far above; directEvent takes the Severity itself, not this int.
     */
    public int getId()
    {
      return id;
    }
  }

  /**
   * Metadata key names, matched against a Map<String, String> by constant name in any letter case.
   * The two flags mark membership in two alternative required sets checked by hasMandatoryFields.
   */
  enum MetadataType1
  {
    /**
     * PROGRAMME_LABEL and RUNTIME form the first required set; RUNTIME also belongs to the second.
     */
    PROGRAMME_LABEL(true, false),
    RUNTIME(true, true),
    COUNTRY_OF_ORIGIN(false, false),
    LANGUAGE(false, false),
    GENRE(false, false),
    SYNOPSIS(false, false),
    PARENTAL_RATING(false, false),
    SERIES_NUMBER(false, false),
    EPISODE_NUMBER(false, false),
    EPISODE_LABEL(false, false),
    URL(false, false),
    /**
     * ALBUM, ARTIST, TRACK and TRACK_NUMBER, together with RUNTIME, form the second required set.
     */
    ALBUM(false, true),
    ARTIST(false, true),
    TRACK(false, true),
    TRACK_NUMBER(false, true);


    private final boolean mandatory;
    private final boolean mandatoryB;

    MetadataType1(boolean isMandatory, boolean isMandatoryB)
    {
      this.mandatory = isMandatory;
      this.mandatoryB = isMandatoryB;
    }

    public boolean isMandatory()
    {
      return mandatory;
    }

    public boolean isMandatoryB()
    {
      return mandatoryB;
    }

    /**
     * Linear scan comparing key with each constant name while ignoring case, so 'genre' and
     * 'Genre' both give true; a null key gives false, because equalsIgnoreCase(null) returns
     * false.
     */
    public static boolean containKey(final String key)
    {
      boolean result = false;
      for (final MetadataType1 element : MetadataType1.values())
      {
        if (element.toString().equalsIgnoreCase(key))
        {
          result = true;
          break;
        }
      }

      return result;
    }

    /**
     * True when the map holds every key of the first required set, or failing that every key of
     * the second. Example: {programme_label, Runtime} passes on the first set; {runtime, album,
     * artist, track, track_number} lacks PROGRAMME_LABEL but passes the second; {genre} fails
     * both. A null map throws from size().
     */
    public static boolean hasMandatoryFields(final Map<String, String> metadata)
    {
      // An empty map fails at once, before either set is tried.
      boolean result = (metadata.size() > 0);
      if (result)
      {
        // Copying into a case-insensitive TreeMap lets a key written in any case match. Keys that
        // differ only in case collapse into one entry, and a null key in the source makes putAll
        // throw.
        final TreeMap<String, String> map =
                new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.putAll(metadata);

        for (final MetadataType1 element : MetadataType1.values())
        {
          final String key = element.toString();
          // With the case-insensitive map both lookups are equivalent, so 'programme_label',
          // 'PROGRAMME_LABEL' and 'Programme_Label' all count.
          if (element.isMandatory() &&
                  !map.containsKey(key.toLowerCase()) &&
                  !map.containsKey(key.toUpperCase()))
          {
            result = false;
            break;
          }
        }
        // Reached only when a first-set key is missing; the result is then decided wholly by the
        // second set.
        if (!result)
        {
          // Fall back to the alternative set of mandatory fields
          for (final MetadataType1 element : MetadataType1.values())
          {
            final String key = element.toString();
            if (element.isMandatoryB() &&
                    !map.containsKey(key.toLowerCase()) &&
                    !map.containsKey(key.toUpperCase()))
            {
              // Returns as soon as one second-set key is missing, so later keys are not checked.
              return false;
            }
          }
          // Every second-set key was found, so the map passes even without PROGRAMME_LABEL.
          result = true;
        }
      }

      return result;
    }
  }

  /**
   * Second key set: FULL_LABEL and SHORT_LABEL are required, EPG_DIGITS is optional, and no
   * alternative set applies.
   */
  enum MetadataType2
  {
    FULL_LABEL(true),
    SHORT_LABEL(true),
    EPG_DIGITS(false);


    private final boolean mandatory;

    MetadataType2(boolean isMandatory)
    {
      this.mandatory = isMandatory;
    }

    public boolean isMandatory()
    {
      return mandatory;
    }

    /**
     * Same case-ignoring name scan as MetadataType1.containKey, over these three constants.
     */
    public static boolean containKey(final String key)
    {
      boolean result = false;
      for (final MetadataType2 element : MetadataType2.values())
      {
        if (element.toString().equalsIgnoreCase(key))
        {
          result = true;
          break;
        }
      }

      return result;
    }

    /**
     * Checks the map as given, without a case-insensitive copy, so only an all-upper or all-lower
     * spelling matches: 'FULL_LABEL' or 'full_label' counts, but 'Full_Label' does not. Example:
     * {FULL_LABEL, short_label} gives true; {FULL_LABEL, EPG_DIGITS} gives false for lack of
     * SHORT_LABEL; an empty map gives false.
     */
    public static boolean hasMandatoryFields(final Map<String, String> metadata)
    {
      boolean result = (metadata.size() > 0);
      if (result)
      {
        for (final MetadataType2 element : MetadataType2.values())
        {
          final String key = element.toString();
          if (element.isMandatory() &&
                  !metadata.containsKey(key.toUpperCase()) &&
                  !metadata.containsKey(key.toLowerCase()))
          {
            result = false;
            break;
          }
        }
      }

      return result;
    }
  }

  /**
   * Keys of the attr maps given to dataLoadStarting, playbackRequest and genericAttributesChange;
   * codes 0 to 4 equal the ordinals.
   */
  enum GenericAttributeKey
  {
    KEY_0(0),
    KEY_1(1),
    KEY_2(2),
    KEY_3(3),
    KEY_4(4);

    private final int value;

    GenericAttributeKey(final int newValue) { value = newValue; }

    public int getValue() { return value; }
  }

  /**
   * Argument of the five-argument profileSet, as are ProfileDataType and ProfilePrivacyType; none
   * of the three defines a numeric code, so only name() or ordinal() identifies a constant.
   */
  enum ProfileSetType
  {
    WRITE_ONCE,

    KEEP_HISTORY,

    IGNORE_HISTORY,

    ADD_NUMBER,

    APPEND;
  }

  enum ProfilePrivacyType
  {
    SECRET,

    PRIVATE,

    SHARED,

    PUBLIC;
  }

  /**
   * Also the type field of ProfileGetResponse, whose setType parses these exact names.
   */
  enum ProfileDataType
  {
    NUMBER,

    STRING,

    LIST,

    DATE,

    URL,

    BLOB;
  }

  /**
   * Keys of the map given to login(Map); the values are typed Object, so the map itself fixes no
   * value type per key. The trailing comma after DEVICE_ID is legal Java.
   */
  enum LoginAttribute
  {
    SUBSCRIBER_ID,

    ENCODE_SUBSCRIBER_ID,

    PLAYER_TYPE,

    PLAYER_VERSION,

    APP_VERSION,

    GD_OPERATOR_CODE,

    MIRIMON_URL,

    @Deprecated
    MIRIMON_SERVER,

    MDS_SERVER,

    USER_ID,

    ENCODE_USER_ID,

    GDPR_CONSENT,

    APP_ID,

    USER_TYPE,

    DEVICE_ID,

  }

  /**
   * Takes the Application rather than a plain Context; being void, it reports no Status.
   */
  void init(final Application application);

  /**
   * The returned Status carries no profile value, so the value can reach the caller only as a
   * ProfileGetResponse through the listener.
   */
  Status profileGet(final String id, final OnProfileGetListener onProfileGetListener);

  Status profileSet(final String id, final String value);

  Status profileSet(final String id,
                    final String category,
                    final ProfileSetType setType,
                    final ProfileDataType dataType,
                    final ProfilePrivacyType privacyType);

  /**
   * Takes an event id, four long payload values and a Severity; the overloads below add a leading
   * stream handle, a trailing timestamp, or both.
   */
  Status directEvent(final int eventId,
                     final long integer0,
                     final long integer1,
                     final long integer2,
                     final long integer3,
                     final Severity severity);

  Status directEventWithStreamHandle(final int streamHandle,
                                     final int eventId,
                                     final long integer0,
                                     final long integer1,
                                     final long integer2,
                                     final long integer3,
                                     final Severity severity);

  Status directEvent(final int eventId,
                     final long integer0,
                     final long integer1,
                     final long integer2,
                     final long integer3,
                     final Severity severity,
                     final long timestamp);

  Status directEventWithStreamHandle(final int streamHandle,
                                     final int eventId,
                                     final long integer0,
                                     final long integer1,
                                     final long integer2,
                                     final long integer3,
                                     final Severity severity,
                                     final long timestamp);

  /**
   * Deprecated forms with no Severity argument, with and without a timestamp.
   */
  @Deprecated
  Status directEvent(final int eventId,
                     final long integer0,
                     final long integer1,
                     final long integer2,
                     final long integer3);

  @Deprecated
  Status directEvent(final int eventId,
                     final long integer0,
                     final long integer1,
                     final long integer2,
                     final long integer3,
                     final long timestamp);

  /**
   * Combines an AreaType, an AppStatus and an int error code; the next overload adds a timestamp.
   */
  Status applicationStatus(final AreaType areaType,
                           final AppStatus appStatus,
                           final int errorCode);

  Status applicationStatus(final AreaType areaType,
                           final AppStatus appStatus,
                           final int errorCode,
                           final long timestamp);

  /**
   * Deprecated; it takes raw int area, log point and severity ids rather than enum types.
   */
  @Deprecated
  Status applicationLogPoint(final int areaId,
                             final int logPointId,
                             final int severity);

  /**
   * Opens a data load with an identifier of the given IdentifiedType, its MediaType, a URL and
   * generic attributes. The later load calls (dataLoadServer, contentReadyToPlay,
   * dataLoadComplete, dataLoadError) take no identifier, only an optional stream handle, timestamp
   * or position. In the stream-handle forms the handle comes third, after the identifier.
   */
  Status dataLoadStarting(final IdentifiedType identifiedType,
                          final String identifier,
                          final MediaType mediaType,
                          final String url,
                          final Map<GenericAttributeKey, String> attr);

  Status dataLoadStartingWithStreamHandle(final IdentifiedType identifiedType,
                                          final String identifier,
                                          final int streamHandle,
                                          final MediaType mediaType,
                                          final String url,
                                          final Map<GenericAttributeKey, String> attr);

  Status dataLoadStarting(final IdentifiedType identifiedType,
                          final String identifier,
                          final MediaType mediaType,
                          final String url,
                          final Map<GenericAttributeKey, String> attr,
                          final long timestamp);

  Status dataLoadStartingWithStreamHandle(final IdentifiedType identifiedType,
                                          final String identifier,
                                          final int streamHandle,
                                          final MediaType mediaType,
                                          final String url,
                                          final Map<GenericAttributeKey, String> attr,
                                          final long timestamp);

  /**
   * Deprecated forms with no identifier at all, or with only a URL and a DeliveryType.
   */
  @Deprecated
  Status dataLoadStarting();

  @Deprecated
  Status dataStarting(final String url,
                      final DeliveryType deliveryType);

  @Deprecated
  Status dataLoadStarting(long timestamp);

  /**
   * Takes a timestamp only; the two-argument overload further down adds a position in the media.
   */
  Status contentReadyToPlay(final long timestamp);

  Status contentReadyToPlayWithStreamHandle(final int streamHandle,
                                            final long timestamp);

  /**
   * Server URL and IP address are both plain strings; the interface checks no format.
   */
  Status dataLoadServer(final String url,
                        final String serverIpAddress);

  Status dataLoadServerWithStreamHandle(final int streamHandle,
                                        final String url,
                                        final String serverIpAddress);

  Status dataLoadServer(final String url,
                        final String serverIpAddress,
                        final long timestamp);

  Status dataLoadServerWithStreamHandle(final int streamHandle,
                                        final String url,
                                        final String serverIpAddress,
                                        final long timestamp);

  Status contentReadyToPlay(final long timestamp,
                            final long position);

  Status contentReadyToPlayWithStreamHandle(final int streamHandle,
                                            final long timestamp,
                                            final long position);


  /**
   * The no-argument form carries no time; the long overload passes the timestamp explicitly.
   */
  Status dataLoadComplete();

  Status dataLoadCompleteWithStreamHandle(final int streamHandle);

  Status dataLoadComplete(final long timestamp);

  Status dataLoadCompleteWithStreamHandle(final int streamHandle,
                                          final long timestamp);

  @Deprecated
  Status dataComplete(final DeliveryType deliveryType);

  @Deprecated
  Status dataError(final int errorCode);

  /**
   * Takes a LoadErrorType rather than the raw int of the deprecated dataError; the forms with
   * positionInMediaStream also record where in the media the error struck.
   */
  Status dataLoadError(final LoadErrorType errorType,
                       final long timestamp);

  Status dataLoadErrorWithStreamHandle(final int streamHandle,
                                       final LoadErrorType errorType,
                                       final long timestamp);

  Status dataLoadError(final LoadErrorType error,
                       final long timestamp,
                       final long positionInMediaStream);

  Status dataLoadErrorWithStreamHandle(final int streamHandle,
                                       final LoadErrorType errorType,
                                       final long timestamp,
                                       final long positionInMediaStream);

  /**
   * Underrun and overrun have no stream-handle variant; they identify only a DeliveryType and
   * optionally a timestamp.
   */
  Status dataUnderrun(final DeliveryType deliveryType);

  Status dataUnderrun(final DeliveryType type,
                      final long timestamp);

  Status dataOverrun(final DeliveryType type);

  Status dataOverrun(final DeliveryType type,
                     final long timestamp);

  @Deprecated
  Status playbackError(final int errorCode);

  /**
   * Takes an event id, the affected StreamType and a PlaybackErrorType; errorCode is the value
   * PLAYER_SPECIFIC_CODE refers to.
   */
  Status playbackErrorReport(final int eventId,
                             final StreamType streamType,
                             final PlaybackErrorType playbackErrorType,
                             final int errorCode);

  Status playbackErrorReport(final int eventId,
                             final StreamType streamType,
                             final PlaybackErrorType playbackErrorType,
                             final int errorCode,
                             final long timestamp);

  Status playbackErrorReportWithStreamHandle(final int streamHandle,
                                             final int eventId,
                                             final StreamType streamType,
                                             final PlaybackErrorType playbackErrorType,
                                             final int errorCode);

  Status playbackErrorReportWithStreamHandle(final int streamHandle,
                                             final int eventId,
                                             final StreamType streamType,
                                             final PlaybackErrorType playbackErrorType,
                                             final int errorCode,
                                             final long timestamp);

  /**
   * Audio start carries a codec string, while video start below carries width and height instead.
   */
  Status playbackStartedAudio(final long timestamp,
                              final String codec);

  Status playbackStartedAudio(final long timestamp,
                              final String codec,
                              final long position);

  Status playbackStartedAudioWithStreamHandle(final int streamHandle,
                                              final long timestamp,
                                              final String codec);

  Status playbackStartedAudioWithStreamHandle(final int streamHandle,
                                              final long timestamp,
                                              final String codec,
                                              final long position);

  Status playbackStartedVideo(final long timestamp,
                              final int width,
                              final int height);

  Status playbackStartedVideo(final long timestamp,
                              final int width,
                              final int height,
                              final long position);

  Status playbackStartedVideoWithStreamHandle(final int streamHandle,
                                              final long timestamp,
                                              final int width,
                                              final int height);

  Status playbackStartedVideoWithStreamHandle(final int streamHandle,
                                              final long timestamp,
                                              final int width,
                                              final int height,
                                              final long position);

  /**
   * Combined start report with StartCause, frame size and a consumption method string; unlike the
   * split audio and video calls, it has no position or stream-handle overload.
   */
  Status playbackStarted(final long timestamp,
                         final StartCause cause,
                         final int width,
                         final int height,
                         final String consumptionMethod);

  /**
   * Resumed, paused, accelerated, seek and the change calls below follow one pattern: a timestamp,
   * an optional position, and an optional leading stream handle.
   */
  Status playbackResumed(final long timestamp);

  Status playbackResumed(final long timestamp, final long position);

  Status playbackResumedWithStreamHandle(final int streamHandle,
                                         final long timestamp);

  Status playbackResumedWithStreamHandle(final int streamHandle,
                                         final long timestamp,
                                         final long position);

  Status playbackResumedAudio(final long timestamp);

  Status playbackResumedAudio(final long timestamp, final long position);

  Status playbackResumedAudioWithStreamHandle(final int streamHandle,
                                              final long timestamp);

  Status playbackResumedAudioWithStreamHandle(final int streamHandle,
                                              final long timestamp,
                                              final long position);

  Status playbackResumedVideo(final long timestamp);

  Status playbackResumedVideo(final long timestamp, final long position);

  Status playbackResumedVideoWithStreamHandle(final int streamHandle,
                                              final long timestamp);

  Status playbackResumedVideoWithStreamHandle(final int streamHandle,
                                              final long timestamp,
                                              final long position);

  Status playbackPaused(final long timestamp);

  Status playbackPaused(final long timestamp, final long position);

  Status playbackPausedWithStreamHandle(final int streamHandle,
                                        final long timestamp);

  Status playbackPausedWithStreamHandle(final int streamHandle,
                                        final long timestamp,
                                        final long position);

  /**
   * Speed is a float, so fractional rates can be passed.
   */
  Status playbackAccelerated(final long timestamp, final float speed);

  Status playbackAccelerated(final long timestamp, final float speed, final long position);

  Status playbackAcceleratedWithStreamHandle(final int streamHandle,
                                             final long timestamp,
                                             final float speed);

  Status playbackAcceleratedWithStreamHandle(final int streamHandle,
                                             final long timestamp,
                                             final float speed,
                                             final long position);

  Status playbackResolutionChange(final long timestamp,
                                  final int ulWidth,
                                  final int ulHeight);

  /**
   * Here and in the second stream-handle form, position is a boxed Long, so it can be null, unlike
   * the primitive long positions elsewhere.
   */
  Status playbackResolutionChange(final long timestamp,
                                  final int ulWidth,
                                  final int ulHeight,
                                  final Long position);

  Status playbackResolutionChangeWithStreamHandle(int streamHandle, long timestamp, int ulWidth, int ulHeight);

  Status playbackResolutionChangeWithStreamHandle(int streamHandle, long timestamp, int width, int height, Long position);

  Status playbackLanguageChange(final long timestamp,
                                final String language);

  Status playbackLanguageChange(final long timestamp,
                                final String language,
                                final long position);

  Status playbackLanguageChangeWithStreamHandle(final int streamHandle,
                                                final long timestamp,
                                                final String language);

  Status playbackLanguageChangeWithStreamHandle(final int streamHandle,
                                                final long timestamp,
                                                final String language,
                                                final long position);

  Status playbackConsumptionMethodChange(final long timestamp,
                                         final String consumptionMethod);

  Status playbackConsumptionMethodChange(final long timestamp,
                                         final String consumptionMethod,
                                         final long position);

  Status playbackConsumptionMethodChangeWithStreamHandle(final int streamHandle,
                                                         final long timestamp,
                                                         final String consumptionMethod);

  Status playbackConsumptionMethodChangeWithStreamHandle(final int streamHandle,
                                                         final long timestamp,
                                                         final String consumptionMethod,
                                                         final long position);

  /**
   * Takes the free-form String map that MetadataType1 and MetadataType2 can test with containKey
   * and hasMandatoryFields; no overload adds a position.
   */
  Status playbackMetadataChange(final long timestamp,
                                final Map<String, String> metadata);

  Status playbackMetadataChangeWithStreamHandle(final int streamHandle,
                                                final long timestamp,
                                                final Map<String, String> metadata);

  /**
   * As with dataLoadComplete, a no-argument form sits beside the timestamped and stream-handle
   * forms.
   */
  Status playbackStopRequested();

  Status playbackStopRequested(final long timestamp);

  Status playbackStopRequestedWithStreamHandle(final int streamHandle,
                                               final long timestamp);

  Status playbackStopRequestedWithStreamHandle(final int streamHandle);

  /**
   * Counterpart of getStreamHandle; being void, it reports no Status for the release.
   */
  void freeStreamHandle(final int handle);

  /**
   * Takes an EndCause, whose codes start at -1; the position overloads follow.
   */
  Status playbackStopped(final long timestamp,
                         final EndCause cause);

  Status playbackStoppedWithStreamHandle(final int streamHandle,
                                         final long timestamp,
                                         final EndCause cause);

  Status playbackStopped(final long timestamp,
                         final EndCause cause,
                         final long position);

  Status playbackStoppedWithStreamHandle(final int stream,
                                         final long timestamp,
                                         final EndCause cause,
                                         final long position);

  /**
   * Fullest request form: the identifier and its type; the delivery, media and stream types;
   * StartCause, URL and title; generic attributes keyed by GenericAttributeKey; free-form string
   * metadata; then a timestamp. The following overloads drop the timestamp or insert a stream
   * handle after the identifier.
   */
  Status playbackRequest(final IdentifiedType type,
                         final String identifier,
                         final DeliveryType deliveryType,
                         final MediaType mediaType,
                         final StreamType streamType,
                         final StartCause cause,
                         final String url,
                         final String title,
                         final Map<GenericAttributeKey, String> attr,
                         final Map<String, String> metadata, final long timestamp);

  Status playbackRequestWithStreamHandle(final IdentifiedType type,
                                         final String identifier,
                                         final int streamHandle,
                                         final DeliveryType deliveryType,
                                         final MediaType mediaType,
                                         final StreamType streamType,
                                         final StartCause cause,
                                         final String url,
                                         final String title,
                                         final Map<GenericAttributeKey, String> attr,
                                         final Map<String, String> metadata,
                                         final long timestamp);

  Status playbackRequest(final IdentifiedType type,
                         final String identifier,
                         final DeliveryType deliveryType,
                         final MediaType mediaType,
                         final StreamType streamType,
                         final StartCause cause,
                         final String url,
                         final String title,
                         final Map<GenericAttributeKey, String> attr,
                         final Map<String, String> metadata);

  Status playbackRequestWithStreamHandle(final IdentifiedType type,
                                         final String identifier,
                                         final int streamHandle,
                                         final DeliveryType deliveryType,
                                         final MediaType mediaType,
                                         final StreamType streamType,
                                         final StartCause cause,
                                         final String url,
                                         final String title,
                                         final Map<GenericAttributeKey, String> attr,
                                         final Map<String, String> metadata);

  /**
   * Deprecated forms without url, title and attr.
   */
  @Deprecated
  Status playbackRequest(final IdentifiedType type,
                         final String identifier,
                         final DeliveryType deliveryType,
                         final MediaType mediaType,
                         final StreamType streamType,
                         final StartCause cause,
                         final Map<String, String> metadata);

  @Deprecated
  Status playbackRequest(final IdentifiedType type,
                         final String identifier,
                         final DeliveryType deliveryType,
                         final MediaType mediaType,
                         final StreamType streamType,
                         final StartCause cause,
                         final Map<String, String> metadata,
                         final long timestamp);

  /**
   * The only metadata call here that is not deprecated.
   */
  Status metadataDimensions(final int width,
                            final int height);

  @Deprecated
  Status metadataDuration(final long duration);

  @Deprecated
  void metadataInitialise();

  @Deprecated
  Status metadataDetails(final String progLabel,
                         final String progLabelShort,
                         final String epgNumber,
                         final String countryOfOrigin,
                         final String language,
                         final String genre,
                         final String synopsis,
                         final String parentalRating);

  @Deprecated
  Status metadataIdentity(final String programmeID,
                          final MediaType mediaType,
                          final boolean live,
                          final boolean recording);

  @Deprecated
  Status playbackStartRequested();

  Status logout();

  Status login();

  /**
   * Login with attributes keyed by LoginAttribute; the argument-free login() beside it passes
   * none.
   */
  Status login(final Map<LoginAttribute, Object> loginAttributes);

  /**
   * Deprecated; its first two arguments are playbackOffset then timestamp, the reverse of the
   * current overloads, so moving a call to them means swapping that order.
   */
  @Deprecated
  Status playbackProgress(final long playbackOffset,
                          final long timestamp,
                          final boolean isPlaying);

  /**
   * Takes buffer levels, cumulative download and decoder counts and frame counts for one
   * StreamType; the next overload adds cumulativeErrorCount, and the stream-handle forms mirror
   * both.
   */
  Status playbackProgress(final long timestamp,
                          final long playbackOffset,
                          final boolean isPlaying,
                          final long currentBufferLevel,
                          final long maxBufferLevel,
                          final long cumulativeDownloadCount,
                          final long cumulativeDecoderCount,
                          final StreamType streamType,
                          final long cumulativeFramesDisplayed,
                          final long cumulativeFramesDropped);

  Status playbackProgress(final long timestamp,
                          final long playbackOffset,
                          final boolean isPlaying,
                          final long currentBufferLevel,
                          final long maxBufferLevel,
                          final long cumulativeDownloadCount,
                          final long cumulativeDecoderCount,
                          final StreamType streamType,
                          final long cumulativeFramesDisplayed,
                          final long cumulativeFramesDropped,
                          final long cumulativeErrorCount);

  Status playbackProgressWithStreamHandle(final int streamHandle,
                                          final long timestamp,
                                          final long playbackOffset,
                                          final boolean isPlaying,
                                          final long currentBufferLevel,
                                          final long maxBufferLevel,
                                          final long cumulativeDownloadCount,
                                          final long cumulativeDecoderCount,
                                          final StreamType streamType,
                                          final long cumulativeFramesDisplayed,
                                          final long cumulativeFramesDropped);

  Status playbackProgressWithStreamHandle(final int streamHandle,
                                          final long timestamp,
                                          final long playbackOffset,
                                          final boolean isPlaying,
                                          final long currentBufferLevel,
                                          final long maxBufferLevel,
                                          final long cumulativeDownloadCount,
                                          final long cumulativeDecoderCount,
                                          final StreamType streamType,
                                          final long cumulativeFramesDisplayed,
                                          final long cumulativeFramesDropped,
                                          final long cumulativeErrorCount);

  Status playbackSeek(final long timestamp);

  Status playbackSeek(final long timestamp, final long position);

  Status playbackSeekWithStreamHandle(final int streamHandle,
                                      final long timestamp);

  Status playbackSeekWithStreamHandle(final int streamHandle,
                                      final long timestamp,
                                      final long position);

  /**
   * Deprecated statistics calls taking int counts and bitrate values.
   */
  @Deprecated
  Status statisticsFrameErrors(final int numFrameErrors);

  @Deprecated
  Status statisticsBitrate(final int measuredBitrate,
                           final int totalTimeForCalculation);

  /**
   * Takes the same GenericAttributeKey map as dataLoadStarting and playbackRequest, but outside
   * any load or request call.
   */
  Status genericAttributesChangeWithStreamHandle(final int streamHandle,
                                                 final Map<GenericAttributeKey, String> attrs);

  Status genericAttributesChange(final Map<GenericAttributeKey, String> attrs);

  String getGeneratedUid();

  String encode(final String value);

  /**
   * Returns an int handle for the given StreamFunction; the *WithStreamHandle calls take it as an
   * argument and freeStreamHandle releases it.
   */
  int getStreamHandle(StreamFunction streamFunction);

  /**
   * Callback for profileGet: onError receives no details, while onSuccess receives a
   * ProfileGetResponse.
   */
  interface OnProfileGetListener
  {
    void onError();

    void onSuccess(final ProfileGetResponse response);
  }

  /**
   * Mutable holder whose fields are package-private, so code in this package can also set them
   * directly. appId, key, type and value start as null and lastModified as 0.
   */
  class ProfileGetResponse
  {
    String appId;
    String key;
    long lastModified;
    ProfileDataType type;
    Object value;
    /**
     * Defaults to false; no getter or setter for it is declared here, so only same-package code
     * reads or writes it.
     */
    boolean success = false;

    public String getKey()
    {
      return key;
    }

    public void setKey(final String key)
    {
      this.key = key;
    }

    public Object getValue()
    {
      return value;
    }

    public void setValue(final Object value)
    {
      this.value = value;
    }

    public ProfileDataType getType()
    {
      return type;
    }

    /**
     * Takes the type as a name matched exactly and case-sensitively against ProfileDataType:
     * 'LIST' gives LIST, while 'list', an unknown name or null (valueOf throws for each) falls
     * back to STRING.
     */
    public void setType(final String typeName)
    {
      try
      {
        type = ProfileDataType.valueOf(typeName);
      }
      catch (final Exception e)
      {
        // Unknown or missing type names are treated as strings
        type = ProfileDataType.STRING;
      }
    }

    public long getLastModified()
    {
      return lastModified;
    }

    public void setLastModified(final long lastModified)
    {
      this.lastModified = lastModified;
    }

    public String getAppId()
    {
      return appId;
    }

    public void setAppId(final String appId)
    {
      this.appId = appId;
    }
  }
}
