/*
 * Models one entry of an external app library and holds the static logic that loads, filters,
 * picks and launches those entries. getApplicationLibrary fetches the apps configuration from the
 * edge manager and turns each Tab entry into an item. It keeps an item only if the session's
 * region, device type and subscribed services match, then orders the items by stripe order.
 * AppLibraryRoot pages that list and filters it again for stripe or menu use. At playback time,
 * needLaunch picks an item by its triggers and priority, findEventByAppItem picks that item's
 * event, and constructLinkWithParams builds the launch URL. The item and its nested types are
 * Parcelable, so the read order in each parcel constructor must mirror its writeToParcel.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLibraryItem extends ItvCommonObject {
  private static final String TAG = "AppLibraryItem";
  /**
   * Language keys of the name map; the JSON constructor requires both inside the name object and
   * throws if either is missing.
   */
  public static final String ENGLISH_NAME = "eng";
  public static final String SPANISH_NAME = "spa";
  /**
   * Only this OS value is accepted, compared case-insensitively with each configured deviceOs in
   * SupportedDevices.
   */
  private static final String ANDROID_VALUE = "Android";
  /**
   * getApplicationLibrary builds items only from config entries whose appType equals this exactly,
   * case-sensitively; other entries are skipped without parsing.
   */
  private static final String TAB_VALUE = "Tab";

  //App Library keys
  private static final String APPS = "apps";
  private static final String APP_ID = "id";
  private static final String APP_REGIONS = "regions";
  private static final String DEVICE_OS = "deviceOs";
  private static final String DEVICE_TYPE = "deviceType";
  private static final String APP_SUPPORTED_DEVICES = "deviceTypes";
  private static final String APP_SERVICES = "services";
  private static final String APP_STRIPE_ORDER = "appStripeOrder";
  private static final String NAME = "name";
  private static final String APP_IMAGE = "appImage";
  private static final String APP_TRICKPLAY_IMAGE = "trickPlayImage";
  private static final String APP_TRIGGERS = "triggers";
  private static final String APP_EVENTS = "events";
  private static final String APP_TYPE = "appType";
  private static final String SVG_LAYOUT = "svgLayout";
  private static final String UNIVERSAL_LINK = "universalLink";

  // Prompt displaying keys
  private static final String NOTIFICATION_TIMEOUT = "notificationTimeout";
  private static final String RETRY_TIMEOUT = "retryTimeout";
  private static final String ERROR_RETRY_COUNT = "errorRetryCount";
  private static final String SOFT_EXIT_TIMEOUT = "softExitTimeout";
  private static final String UNLOCK_TIMEOUT = "unlockTimeout";
  private static final String MAX_RETRIES = "maxRetries";
  private static final String OFFERED_TIME = "offeredTime";
  private static final String OFFER_DELAY = "offerDelay";
  private static final String TIME_TO_REGISTER = "timeToRegister";
  private static final String PROMPT_SKIN = "promptSkin";
  private static final String PROMPT_ICON_URL = "iconURL";
  private static final String PROMPT_TEXT = "text";
  private static final String PROMPT_NO_WRAP = "noWrap";



  //Events keys
  private static final String EVENT_TYPE = "type";
  private static final String EVENT_AUTO_LAUNCH = "autoLaunch";
  private static final String EVENT_SOURCE = "source";
  private static final String EVENT_PATH = "path";
  private static final String TRIGGER_PRIORITY = "priority";

  // Trigger keys
  private static final String TRIGGER_CHANNEL = "channel";
  private static final String TRIGGER_PROGRAM = "program";
  private static final String TRIGGER_ASSET = "asset";

  //Image keys
  private static final String SCALE = "scaleFactor";
  private static final String SCALE_HORIZONTAL = "horizontal";
  private static final String SCALE_VERTICAL = "vertical";
  private static final String BACKGROUND_COLOR = "bgColour";
  private static final String URL = "url";

  /**
   * The same key is read at two levels: top-level default properties of the app and per-event
   * properties, both through AppEvents.parseProperties.
   */
  private static final String EVENT_PROPERTIES = "properties";

  /**
   * Query keys in constructLinkWithParams: a configured source_type value is replaced by its
   * NetflixData mapping, and the payload key is added beside it for epg and channel sources.
   */
  private static final String KEY_SOURCE_TYPE = "source_type";
  private static final String KEY_SOURCE_TYPE_PAYLOAD = "source_type_payload";

  /**
   * Overwritten by every getApplicationLibrary call: true only if at least one item passed all
   * filters, false when the fetch failed before any item was collected.
   */
  public static boolean externalAppConfigExist;


  private String id;
  /**
   * After JSON construction this holds exactly the eng and spa entries.
   */
  private HashMap<String, String> name = new HashMap<>();
  private AppImageData image;
  private String playbarImage;
  private String universalLink;
  /**
   * Appended to the link in constructLinkWithParams when the chosen event has no path of its own.
   */
  private String defaultPath;
  /**
   * Grouping and ordering key in getApplicationLibrary; stripe pages in AppLibraryRoot drop items
   * whose order is below 1.
   */
  private int stripeOrder;
  /**
   * Service ids; an empty list means no subscription is needed, and otherwise any single
   * subscribed id is enough (see hasServiceMatch).
   */
  private ArrayList<Integer> services = new ArrayList<>();
  /**
   * Numeric region ids; an empty list lets the item show in every region (see hasRegionMatch).
   */
  private ArrayList<Integer> regions = new ArrayList<>();
  /**
   * Allowed device combinations; an empty list lets the item show on every device (see
   * hasDeviceTypeMatch).
   */
  private ArrayList<SupportedDevices> supportedDevices = new ArrayList<>();
  /**
   * Base query parameters for the launch link; event properties with the same key override them in
   * constructLinkWithParams.
   */
  private HashMap<String, String> defaultProperties = new HashMap<>();
  private ArrayList<AppEvents> events = new ArrayList<>();
  private int triggerPriority = 10000; // Default for trigger priority if not provided by API
  /**
   * Trigger id lists for needLaunch; an empty list places no constraint on the matching channel,
   * program or asset argument.
   */
  private ArrayList<String> triggerChannelIds = new ArrayList<>();
  private ArrayList<String> triggerProgramIds = new ArrayList<>();
  private ArrayList<String> triggerAssetIds = new ArrayList<>();
  /**
   * Always created by the JSON constructor, so only a null JSON object leaves it null.
   */
  private PromptData prompt;

  /**
   * Image descriptor. A null JSON object leaves url and color null, absent keys read as empty
   * strings, and an absent scaleFactor object leaves both scales at 0.
   */
  public static class AppImageData implements Parcelable {

    private String url;
    private String backgroundColor;
    private int horizontalScale;
    private int verticalScale;

    public AppImageData(JSONObject data) {
      if (null != data) {
        url = data.optString(URL);
        backgroundColor = data.optString(BACKGROUND_COLOR);
        JSONObject scaleFactor = data.optJSONObject(SCALE);
        if (null != scaleFactor) {
          horizontalScale = scaleFactor.optInt(SCALE_HORIZONTAL);
          verticalScale = scaleFactor.optInt(SCALE_VERTICAL);
        }
      }
    }

    /**
     * Reads url, color, horizontal and vertical scale in the order writeToParcel writes them;
     * changing one side alone shifts every later field.
     */
    protected AppImageData(Parcel in) {
      url = in.readString();
      backgroundColor = in.readString();
      horizontalScale = in.readInt();
      verticalScale = in.readInt();
    }

    public String getUrl() {
      return url;
    }

    public String getBackgroundColor() {
      return backgroundColor;
    }

    public int getHorizontalScale() {
      return horizontalScale;
    }

    public int getVerticalScale(){
      return verticalScale;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
      parcel.writeString(url);
      parcel.writeString(backgroundColor);
      parcel.writeInt(horizontalScale);
      parcel.writeInt(verticalScale);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public static final Creator<AppImageData> CREATOR = new Creator<AppImageData>() {
      @Override
      public AppImageData createFromParcel(Parcel in) {
        return new AppImageData(in);
      }

      @Override
      public AppImageData[] newArray(int size) {
        return new AppImageData[size];
      }
    };
  }

  /**
   * One configured action of an app: when it fires (type), which screens it applies to (source),
   * whether it starts without user input, and the path and query properties added to the launch
   * link.
   */
  public static class AppEvents implements Parcelable {
    public enum Type {
      Select, AfterPlay, Unknown;

      /**
       * Matches by exact, case-sensitive constant name; any other string, including the empty
       * string optString gives for a missing key, yields Unknown instead of throwing.
       */
      static Type parse(String str) {
        try {
          return Type.valueOf(str);
        } catch (IllegalArgumentException ex) {
          return Unknown;
        }
      }
    }

    public enum Source {

      EPG, AppStripe, FullScreen, NavPanelItem, NavPanelAd, Unknown;

      /**
       * Same rule as Type.parse: an unrecognized or empty source name becomes Unknown, so one bad
       * entry does not fail the whole event.
       */
      static Source parse(String str) {
        try {
          return Source.valueOf(str);
        } catch (IllegalArgumentException ex) {
          return Unknown;
        }
      }
    }

    private Type type;
    private boolean autoLaunch;
    /**
     * One event may list several sources; findEventByAppItem checks every entry of this list.
     */
    private ArrayList<Source> source = new ArrayList<>();
    private String path;
    private HashMap<String, String> properties = new HashMap<>();


    /**
     * Reads fields in writeToParcel's order. type comes back from its ordinal, with -1 standing
     * for null, and sources from a list of ordinals, so both sides rely on the same enum
     * declaration order.
     */
    protected AppEvents(Parcel in) {
      path = in.readString();
      in.readMap(properties, String.class.getClassLoader());
      autoLaunch = in.readByte() != 0;
      int tempType = in.readInt();
      type = (tempType == -1) ? null : Type.values()[tempType];

      ArrayList<Integer> tempSource = new ArrayList<>();
      in.readList(tempSource, Integer.class.getClassLoader());
      for (int i = 0; i < tempSource.size(); i++) {
        int val = tempSource.get(i);
        source.add(Source.values()[val]);
      }
    }

    /**
     * Missing autoLaunch reads false, missing path reads as an empty string, and a missing source
     * array leaves the source list empty, as the loop over srcs assumes.
     */
    AppEvents(JSONObject event) {
      type = Type.parse(event.optString(EVENT_TYPE));
      autoLaunch = event.optBoolean(EVENT_AUTO_LAUNCH);

      ArrayList<String> srcs = ListUtils.fromJsonArrayToArrayListString(event.optJSONArray(EVENT_SOURCE));
      for (int i = 0; i < srcs.size(); i++) {
        source.add(Source.parse(srcs.get(i)));
      }

      path = event.optString(EVENT_PATH);

      properties = parseProperties(event.optJSONArray(EVENT_PROPERTIES));
    }

    public ArrayList<Source> getSource() {
      return source;
    }

    public String getPath() {
      return path;
    }

    public HashMap<String, String> getProperties() {
      return properties;
    }

    public boolean isAutoLaunch() {
      return autoLaunch;
    }

    /**
     * Flattens an array of JSON objects into one string map. A null array gives an empty map, and
     * elements that are not objects are skipped.
     */
    public static HashMap<String, String> parseProperties(JSONArray jsonArray) {
      HashMap<String, String> map = new HashMap<>();
      if (jsonArray != null) {
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
          JSONObject obj = jsonArray.optJSONObject(i);
          if (obj != null) {
            Iterator<String> it = obj.keys();

            while (it.hasNext()) {
              String key = it.next();
              // optString turns numbers and booleans into their string form, and a key repeated in
              // a later object overwrites the earlier one. Example: [{a:1},{b:"x",a:2}] gives
              // {a:"2", b:"x"}.
              map.put(key, obj.optString(key));
            }
          }
        }
      }
      return map;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
      parcel.writeString(path);
      parcel.writeMap(properties);
      parcel.writeByte((byte) (autoLaunch ? 1 : 0));
      parcel.writeInt(type == null ? -1 : type.ordinal());
      ArrayList<Integer> sources = new ArrayList<>();
      for (int j = 0; j < source.size(); j++) {
        sources.add(source.get(j).ordinal());
      }
      parcel.writeList(sources);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public static final Creator<AppEvents> CREATOR = new Creator<AppEvents>() {
      @Override
      public AppEvents createFromParcel(Parcel in) {
        return new AppEvents(in);
      }

      @Override
      public AppEvents[] newArray(int size) {
        return new AppEvents[size];
      }
    };
  }

  /**
   * One allowed OS and device-type pair; a field that is null acts as a wildcard in isMatching.
   */
  private static class SupportedDevices implements Parcelable {

    String deviceType;
    String deviceOs;

    SupportedDevices(JSONObject obj) {
      // The null default keeps absent keys null, which isMatching treats as match-anything; the
      // plain optString default would give an empty string, which matches no real value.
      deviceOs = obj.optString(DEVICE_OS, null);
      deviceType = obj.optString(DEVICE_TYPE, null);
    }

    protected SupportedDevices(Parcel in) {
      deviceType = in.readString();
      deviceOs = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
      parcel.writeString(deviceType);
      parcel.writeString(deviceOs);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    /**
     * The device OS must match Android and the given type must match deviceType. Example:
     * {deviceOs:"android", deviceType absent} supports any type, while {deviceOs:"iOS"} supports
     * none.
     */
    public boolean isSupported(String deviceType) {
      return isMatching(ANDROID_VALUE, deviceOs) && isMatching(deviceType, this.deviceType);
    }

    private boolean isMatching(String current, String configured) {
      return configured == null || current.equalsIgnoreCase(configured);
    }

    public static final Creator<SupportedDevices> CREATOR = new Creator<SupportedDevices>() {
      @Override
      public SupportedDevices createFromParcel(Parcel in) {
        return new SupportedDevices(in);
      }

      @Override
      public SupportedDevices[] newArray(int size) {
        return new SupportedDevices[size];
      }
    };
  }

  /**
   * Superclass state is read first, then every field in exactly the order writeToParcel writes it;
   * the list fields are filled in place into their initialized instances.
   */
  protected AppLibraryItem(Parcel in) {
    super(in);
    id = in.readString();
    in.readMap(name, String.class.getClassLoader());
    image = in.readParcelable(AppImageData.class.getClassLoader());
    playbarImage = in.readString();
    universalLink = in.readString();
    defaultPath = in.readString();
    stripeOrder = in.readInt();
    in.readList(services, Integer.class.getClassLoader());
    in.readList(supportedDevices, SupportedDevices.class.getClassLoader());
    in.readList(regions, Integer.class.getClassLoader());
    in.readList(events, AppEvents.class.getClassLoader());
    in.readMap(defaultProperties, String.class.getClassLoader());
    triggerPriority = in.readInt();
    in.readList(triggerChannelIds, String.class.getClassLoader());
    in.readList(triggerProgramIds, String.class.getClassLoader());
    in.readList(triggerAssetIds, String.class.getClassLoader());
    prompt = in.readParcelable(PromptData.class.getClassLoader());
  }

  /**
   * A null object returns early and leaves id null and every list and map empty. Otherwise id,
   * both names and appStripeOrder are required, and getString or getInt throws JSONException if
   * they are absent.
   */
  public AppLibraryItem(JSONObject obj) throws JSONException {
    super(ItvObjectType.APP_LIBRARY_ITEM);
    if (null == obj) {
      return;
    }
    id = obj.getString(APP_ID);
    name.put(ENGLISH_NAME, obj.getJSONObject(NAME).getString(ENGLISH_NAME));
    name.put(SPANISH_NAME, obj.getJSONObject(NAME).getString(SPANISH_NAME));
    // optJSONObject gives null for a missing appImage, and AppImageData accepts null, so image is
    // never null after this constructor.
    image = new AppImageData(obj.optJSONObject(APP_IMAGE));
    playbarImage = obj.optString(APP_TRICKPLAY_IMAGE);
    universalLink = obj.optString(UNIVERSAL_LINK);
    stripeOrder = obj.getInt(APP_STRIPE_ORDER);
    services = ListUtils.fromJsonArrayToArrayListInt(obj.optJSONArray(APP_SERVICES));
    regions = ListUtils.fromJsonArrayToArrayListInt(obj.optJSONArray(APP_REGIONS));
    defaultProperties = AppEvents.parseProperties(obj.optJSONArray(EVENT_PROPERTIES));

    JSONArray eventsJson = obj.optJSONArray(APP_EVENTS);
    if (eventsJson != null) {
      int eventsLen = eventsJson.length();
      for (int i = 0; i < eventsLen; i++) {
        // getJSONObject throws if an element is not an object, which fails the whole item;
        // getApplicationLibrary then skips it.
        events.add(new AppEvents(eventsJson.getJSONObject(i)));
      }
    }

    JSONArray devicesJson = obj.optJSONArray(APP_SUPPORTED_DEVICES);
    if (devicesJson != null) {
      int deviceLen = devicesJson.length();
      for (int i = 0; i < deviceLen; i++) {
        supportedDevices.add(new SupportedDevices(devicesJson.getJSONObject(i)));
      }
    }

    // process trigger priority
    triggerPriority = obj.optInt(TRIGGER_PRIORITY, 10000);

    // process trigger channel, program and asset IDs
    JSONObject triggerJSON = obj.optJSONObject(APP_TRIGGERS);
    // Without a triggers object all three lists stay empty. needLaunch then matches this item for
    // any channel, program or asset, but skips it for FullScreen.
    if (triggerJSON != null) {
      triggerChannelIds = ListUtils.fromJsonArrayToArrayListString(triggerJSON.optJSONArray(TRIGGER_CHANNEL));
      triggerProgramIds = ListUtils.fromJsonArrayToArrayListString(triggerJSON.optJSONArray(TRIGGER_PROGRAM));
      triggerAssetIds = ListUtils.fromJsonArrayToArrayListString(triggerJSON.optJSONArray(TRIGGER_ASSET));
    }

    // Prompt settings are read from the same top-level object as the app keys, with the English
    // name put into the prompt text.
    prompt = new PromptData(obj, name.get(ENGLISH_NAME));
  }

  public String getId() {
    return id;
  }

  /**
   * Returns null for any language other than the two stored keys.
   */
  public String getName(String language) {
    return name.get(language);
  }

  public AppImageData getImage(){
    return image;
  }

  public String getTrickplayImage(){
    return playbarImage;
  }

  public String getUniversalLink() {
    return universalLink;
  }

  public String getDefaultPath() {
    return defaultPath;
  }

  public int getStripeOrder() {
    return stripeOrder;
  }

  public ArrayList<Integer> getServices(){
    return services;
  }

  public ArrayList<Integer> getRegions() {
    return regions;
  }

  public PromptData getPrompt() {
    return prompt;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    super.writeToParcel(parcel, i);
    parcel.writeString(id);
    parcel.writeMap(name);
    parcel.writeParcelable(image, i);
    parcel.writeString(playbarImage);
    parcel.writeString(universalLink);
    parcel.writeString(defaultPath);
    parcel.writeInt(stripeOrder);
    parcel.writeList(services);
    parcel.writeList(supportedDevices);
    parcel.writeList(regions);
    parcel.writeList(events);
    parcel.writeMap(defaultProperties);
    parcel.writeInt(triggerPriority);
    parcel.writeList(triggerChannelIds);
    parcel.writeList(triggerProgramIds);
    parcel.writeList(triggerAssetIds);
    parcel.writeParcelable(prompt, i);
  }

  public static final Creator<AppLibraryItem> CREATOR = new Creator<AppLibraryItem>() {
    @Override
    public AppLibraryItem createFromParcel(Parcel in) {
      return new AppLibraryItem(in);
    }

    @Override
    public AppLibraryItem[] newArray(int size) {
      return new AppLibraryItem[size];
    }
  };

  @Deprecated
  public static List<CommonInfo> getAppLibraryFromFile(Context context) {
    AssetManager assetManager = context.getAssets();

    String json;
    List<CommonInfo> entries = new ArrayList<>();

    try {
      InputStream is = assetManager.open("app-library.json");
      int size = is.available();
      byte[] buffer = new byte[size];
      is.read(buffer);
      json = new String(buffer, "UTF-8");

      JSONObject info = new JSONObject(json);

      JSONArray appLibrary = info.getJSONArray(APPS);

      for (int i = 0; i < appLibrary.length(); i++) {
        entries.add(new AppLibraryItem(appLibrary.getJSONObject(i)));
      }
    } catch (IOException | JSONException e) {
      ItvLog.w(TAG, e.getMessage());
    }
    return entries;
  }

  // Assembles universal link with query parameters if such exist
  public static String constructLinkWithParams(AppLibraryItem appItem, AppEvents appEvent) {
    return constructLinkWithParams(null, appItem, appEvent);
  }
  /**
   * Builds the link in this order: merge properties, map source_type and maybe add a channel
   * payload, append the event or default path, then append sorted, URL-encoded key=value pairs.
   * object is only used for the epg or channel payload.
   */
  public static String constructLinkWithParams(CommonInfo object, AppLibraryItem appItem, AppEvents appEvent) {
    String universalLink = appItem.universalLink;
    HashMap<String, String> map = appItem.defaultProperties;
    boolean needPayload = false;

    // Event properties override defaults with the same key; with no defaults the event's own map
    // is used as is.
    if (appEvent != null) {
      if (map == null || map.isEmpty()) {
        map = appEvent.properties;
      } else {
        for (Map.Entry<String, String> entry : appEvent.properties.entrySet()) {
          map.put(entry.getKey(), entry.getValue());
        }
      }
    }

    // source_type is rewritten only when the NetflixData mapper knows the value; an unknown value
    // stays in the query unchanged.
    String source_type = map.get(KEY_SOURCE_TYPE);
    if (source_type != null) {
      NetflixData netflixData = new NetflixData();
      String mappedSourceType = netflixData.getParamMapper().get(source_type);
      if (mappedSourceType != null) {
        // The payload is added only for epg and channel sources and only when a program or channel
        // object was given; a menu source only gets its code mapped.
        if (("epg".equals(source_type) || "channel".equals(source_type)) && object != null) {
          needPayload = true;
        }

        if (needPayload) {
          StringBuilder payload = new StringBuilder();
          HashMap<String, String> payloadMap = netflixData.getNetflixPayload(object);

          // Joins the payload as k=v&k=v in HashMap iteration order, so the pair order is not
          // fixed. The whole string becomes one query value and is encoded once later, so its =
          // and & arrive percent-encoded.
          for(Map.Entry<String, String> entry : payloadMap.entrySet()) {
            payload.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
          }

          if (payload.length() > 0) {
            payload.deleteCharAt(payload.length() - 1);
          }

          map.put(KEY_SOURCE_TYPE_PAYLOAD, payload.toString());
        }
        map.put(KEY_SOURCE_TYPE, mappedSourceType);
      }
    }

    // The path goes directly after universalLink and before the query string; without an event no
    // path is added, not even the default one.
    StringBuilder query = new StringBuilder(universalLink);

    if (appEvent != null) {
      String path = appEvent.getPath();
      if (path == null || path.isEmpty()) {
        path = appItem.getDefaultPath();
      }
      if (!TextUtils.isEmpty(path)) {
        query.append(path);
      }
    }

    if (map.size() > 0) {
      // The separator is chosen by looking only at universalLink, so a query already present in
      // the link gets & and further pairs.
      query.append(universalLink.contains("?") ? '&' : '?');
    }

    ArrayList<String> keys = new ArrayList<>(map.keySet());
    Collections.sort(keys);
    for (String key : keys) {
      Object value = map.get(key);

      if (value == null) {
        continue;
      }

      String valueString = String.valueOf(value);

      if (TextUtils.isEmpty(valueString)) {
        continue;
      }

      query.append(Uri.encode(key)).append('=').append(Uri.encode(valueString)).append('&');
    }

    // drop the trailing separator only when one was appended
    if (map.size() > 0) {
      query.deleteCharAt(query.length() - 1);
    }
    ItvLog.d(TAG, "universalLink with all params = " + query.toString());

    return query.toString();
  }

  /**
   * Returns the last event listing source, except that once an autoLaunch event is chosen only
   * another autoLaunch event can replace it. Example: events [A auto, B, C] all on source give A;
   * [A, B auto, C auto] give C. Returns null if none matches.
   */
  public static AppEvents findEventByAppItem(AppEvents.Source source, AppLibraryItem appItem) {
    AppEvents resultEvent = null;
    for (AppEvents entry : appItem.events) {
      for (AppEvents.Source s : entry.source) {
        if (s == source && (entry.autoLaunch || null == resultEvent || !resultEvent.autoLaunch)) {
          resultEvent = entry;
        }
      }
    }
    return resultEvent;
  }

  /**
   * Returns AppLibraryItem should be launch for provided events and events params.
   *
   * @param source - source where event was fired
   * @param commonInfos - app library
   * @param channelId - zapped channel id.
   * Should be NULL if EPG wasn't displayed before full screen swipe.
   * @param programId - program id from EPG.
   * Should be NULL if EPG is not present on screen.
   * @param assetId - content asset id on AfterPlay event
   * @return pair of AppLibraryItem and it's AppEvent
   */
  public static Pair<AppLibraryItem, AppEvents> needLaunch(AppEvents.Source source, List<CommonInfo> commonInfos,
                                                           String channelId, String programId, String assetId) {
    // Among items whose triggers accept the given ids, returns the one with the lowest
    // triggerPriority and its event for source, or null if no item qualifies.
    AppLibraryItem resultItem = null;
    AppEvents resultEvent = null;

    if (commonInfos != null) {
      // The strict comparison keeps the earlier item on equal priority. Example: priorities 5, 3,
      // 3 in list order select the second item; items without a priority use 10000.
      int bestPriority = Integer.MAX_VALUE;
      for (CommonInfo commonInfo : commonInfos) {
        AppLibraryItem appItem = (AppLibraryItem) commonInfo;
        boolean noChannelTriggers = appItem.triggerChannelIds.isEmpty();
        // A null or empty argument means the caller has no such context, so it never excludes an
        // item; only a known id that is absent from a non-empty trigger list does.
        boolean hasChannelOfInterest = noChannelTriggers || TextUtils.isEmpty(channelId) || appItem.triggerChannelIds.contains(channelId);
        boolean noProgramTriggers = appItem.triggerProgramIds.isEmpty();
        boolean hasProgramOfInterest = noProgramTriggers || TextUtils.isEmpty(programId) || appItem.triggerProgramIds.contains(programId);
        boolean noAssetTriggers = appItem.triggerAssetIds.isEmpty();
        boolean hasAssetOfInterest = noAssetTriggers || TextUtils.isEmpty(assetId) || appItem.triggerAssetIds.contains(String.valueOf(assetId));
        // Asset triggers are not counted here, so an item with only asset triggers is skipped on
        // FullScreen.
        boolean atLeastOneTriggerPresent = !noChannelTriggers || !noProgramTriggers;

        // on full screen, apps without channel or program triggers are ignored
        if (source == AppEvents.Source.FullScreen && !atLeastOneTriggerPresent) {
          continue;
        }
        if (!hasChannelOfInterest || !hasProgramOfInterest || !hasAssetOfInterest) {
          continue;
        }
        if (bestPriority > appItem.triggerPriority) {
          // The event may be null when no event lists this source; the pair is still returned with
          // a null second element.
          AppEvents appEvent = findEventByAppItem(source, appItem);
          resultItem = appItem;
          resultEvent = appEvent;
          bestPriority = appItem.triggerPriority;
        }
      }
    }

    if (resultItem != null) {
      return new Pair<>(resultItem, resultEvent);
    }

    return null;
  }

  /**
   * Returns the first item whose id equals assetId, ignoring case, or null. Every element is cast,
   * so the list must hold only AppLibraryItem instances.
   */
  public static AppLibraryItem getAppForVodLaunch(List<CommonInfo> commonInfoList, String assetId) {
    AppLibraryItem appItem;
    if (null != commonInfoList) {
      for (CommonInfo commonInfo : commonInfoList) {
        appItem = (AppLibraryItem) commonInfo;
        if (appItem.id.equalsIgnoreCase(assetId)) {
          return appItem;
        }
      }
    }
    return null;
  }

  public static boolean hasRegionMatch(AppLibraryItem appItem) {
    // The trimmed session region is compared either to the literal "default" or, parsed as an
    // integer, to the item's region ids.
    String currentCustomerRegion = ItvSession.getInstance().getSessionData().getRegionId().trim();

    if (null == appItem.regions || appItem.regions.isEmpty() || currentCustomerRegion.equals("default")) {
      return true;
    }
    int region;
    try {
      // A non-numeric region fails the match, unless the item has no regions, which already
      // returned true above. Example: region " 12 " matches regions [12, 15].
      region = Integer.parseInt(currentCustomerRegion);
    } catch (NumberFormatException nfe) {
      return false;
    }
    return appItem.regions.contains(region);
  }

  /**
   * Passes when the item lists no devices or when any listed pair accepts the session's device
   * type from getFollowArgType.
   */
  public static boolean hasDeviceTypeMatch(AppLibraryItem appItem) {
    if ( null != appItem.supportedDevices && !appItem.supportedDevices.isEmpty()) {
      String deviceType = ItvSession.getInstance().getDeviceType().getFollowArgType();
      for (SupportedDevices devices : appItem.supportedDevices) {
        if (devices.isSupported(deviceType)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  public static boolean hasServiceMatch(AppLibraryItem appItem) {
    // Customer services are fetched before the emptiness check, so the session data must be
    // present even for items with no service requirement.
    ServicePackage customerServices = ItvSession.getInstance().getSessionData().getCustomerResult().getSubscribedServices();
    if (null == appItem.services || appItem.services.isEmpty()) {
      return true;
    }
    // One subscribed feature among the item's service ids is enough to pass.
    for (Integer service : appItem.services) {
      if (customerServices.hasFeatureWithId(service)) {
        return true;
      }
    }
    return false;
  }

  /**
   * offset and limit are not used here: the whole configuration is fetched, filtered and returned
   * in one list ordered by stripe order.
   */
  public static List<CommonInfo> getApplicationLibrary(int offset, int limit, ItvEdgeManager edgeManager) {
    List<CommonInfo> list = new ArrayList<>();
    SortedMap<Integer, ArrayList<AppLibraryItem>> sortedMap = new TreeMap<>();
    try {
      JSONArray jsonArray = edgeManager.getAppsConfiguration();
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        if (TAB_VALUE.equals(jsonObject.optString(APP_TYPE))) {
          AppLibraryItem appItem;
          try {
            appItem = new AppLibraryItem(jsonObject);
          } catch (Exception e) {
            // A parse failure skips only this item, logged with its index, while the rest of the
            // array is still processed.
            ItvLog.w(TAG, String.format(Locale.ROOT, "Ignore appItem %d. Unable to parse it!", i), e);
            continue;
          }
          if (hasRegionMatch(appItem) && hasDeviceTypeMatch(appItem) && hasServiceMatch(appItem)) {
            // TreeMap grouping keeps stripe orders ascending and keeps config order among items
            // that share the same stripe order.
            ArrayList<AppLibraryItem> array = sortedMap.get(appItem.stripeOrder);
            if (null == array) {
              array = new ArrayList<>();
            }
           array.add(appItem);
            sortedMap.put(appItem.stripeOrder, array);
          }
        }
      }
    } catch (IOException | EdgeCommException | JSONException e) {
      // On a fetch or array-level failure the items collected so far are still returned and
      // counted in externalAppConfigExist.
      ItvLog.w(TAG, "Unable to parse external apps config!", e);
    }

    for (Map.Entry<Integer, ArrayList<AppLibraryItem>> entry : sortedMap.entrySet()) {
      list.addAll(entry.getValue());
    }

    externalAppConfigExist = list.size() > 0;

    return list;
  }

  /**
   * Timing and text settings for an app's prompt. The timing values come from top-level keys of
   * the app JSON, and the title, description, logo and wrap flag come from its promptSkin object.
   */
  public static class PromptData implements Parcelable {
    private int notificationTimeout = 7;
    private int retryTimeout = 180;
    private int maxRetries = 1;
    private int offeredTime;
    private int offerDelay = 3;
    private int softExitTimeout = 10;
    private int errorRetryCount = 3;
    private int unlockTimeout = 3600;
    private int timeToRegister = 60;
    private String title;
    private String description;
    private String logoUrl;
    private boolean noWrap;


    /**
     * Reads every field in writeToParcel's order; noWrap travels as an int, 1 for true.
     */
    protected PromptData(Parcel in) {
      notificationTimeout = in.readInt();
      retryTimeout = in.readInt();
      maxRetries = in.readInt();
      offeredTime = in.readInt();
      offerDelay = in.readInt();
      softExitTimeout = in.readInt();
      errorRetryCount = in.readInt();
      unlockTimeout = in.readInt();
      timeToRegister = in.readInt();
      title = in.readString();
      description = in.readString();
      logoUrl = in.readString();
      noWrap = (in.readInt() == 1);
    }

    /**
     * Each timing value takes the given default only when its key is absent or not numeric.
     */
    protected PromptData(JSONObject jsonObject, String appName) {
      notificationTimeout = jsonObject.optInt(NOTIFICATION_TIMEOUT, 10000);
      retryTimeout = jsonObject.optInt(RETRY_TIMEOUT, 180);
      maxRetries = jsonObject.optInt(MAX_RETRIES, 1);
      offeredTime = jsonObject.optInt(OFFERED_TIME, 0);
      offerDelay = jsonObject.optInt(OFFER_DELAY, 3);
      softExitTimeout = jsonObject.optInt(SOFT_EXIT_TIMEOUT, 10);
      errorRetryCount = jsonObject.optInt(ERROR_RETRY_COUNT, 3);
      unlockTimeout = jsonObject.optInt(UNLOCK_TIMEOUT, 3600);
      timeToRegister = jsonObject.optInt(TIME_TO_REGISTER, 60);
      JSONObject skinObj = jsonObject.optJSONObject(PROMPT_SKIN);
      // Without promptSkin, title, description and logoUrl stay null and noWrap stays false. With
      // promptSkin, noWrap defaults to true.
      if (skinObj != null) {
        String text = skinObj.optString(PROMPT_TEXT);
        logoUrl = skinObj.optString(PROMPT_ICON_URL);
        if (!TextUtils.isEmpty(text)) {
          // Substitutes $name$ with the app name, then splits at the first $newline$ into title
          // and description and turns any further $newline$ into line breaks. Example: "Open
          // $name$$newline$Press OK$newline$to start" with name Foo gives title "Open Foo" and
          // description "Press OK\nto start".
          String[] splits = text.replaceAll("\\$name\\$", appName).split("\\$newline\\$", 2);
          title = splits[0];
          if (splits.length == 2) {
            description = splits[1].replaceAll("\\$newline\\$", "\n");
          }
        }
        noWrap = skinObj.optBoolean(PROMPT_NO_WRAP, true);
      }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
      parcel.writeInt(notificationTimeout);
      parcel.writeInt(retryTimeout);
      parcel.writeInt(maxRetries);
      parcel.writeInt(offeredTime);
      parcel.writeInt(offerDelay);
      parcel.writeInt(softExitTimeout);
      parcel.writeInt(errorRetryCount);
      parcel.writeInt(unlockTimeout);
      parcel.writeInt(timeToRegister);
      parcel.writeString(title);
      parcel.writeString(description);
      parcel.writeString(logoUrl);
      parcel.writeInt(noWrap ? 1 : 0);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public int getNotificationTimeout() {
      return notificationTimeout;
    }

    public int getRetryTimeout() {
      return retryTimeout;
    }

    public int getMaxRetries() {
      return maxRetries;
    }

    public int getOfferedTime() {
      return offeredTime;
    }

    public int getOfferDelay() {
      return offerDelay;
    }

    public int getSoftExitTimeout() {
      return softExitTimeout;
    }

    public int getErrorRetryCount() {
      return errorRetryCount;
    }

    public int getUnlockTimeout() {
      return unlockTimeout;
    }

    public int getTimeToRegister() {
      return timeToRegister;
    }

    public String getDescription() {
      return description;
    }

    public String getTitle() {
      return title;
    }

    public String getLogoUrl() {
      return logoUrl;
    }

    public boolean hasNoWrap() {
      return noWrap;
    }


    public static final Creator<PromptData> CREATOR = new Creator<PromptData>() {
      @Override
      public PromptData createFromParcel(Parcel in) {
        return new PromptData(in);
      }

      @Override
      public PromptData[] newArray(int size) {
        return new PromptData[size];
      }
    };
  }

  /**
   * Holds the mapping from source_type values to the codes written into the launch link, and
   * builds the channel-position payload for epg and channel launches. Each instance builds its own
   * mapper in the initializer block.
   */
  public static class NetflixData {
    private final HashMap<String, String> mParamMapper;
    {
      mParamMapper = new HashMap<>();
      mParamMapper.put("channel", "18");
      mParamMapper.put("epg", "17");
      mParamMapper.put("menu", "3");
    }

    public HashMap<String, String> getParamMapper() {
      return mParamMapper;
    }

    /**
     * Describes the channel of the given program or channel by its number and the numbers of its
     * neighbours in the lineup. It returns an empty map when the session has no EPG manager.
     */
    public HashMap<String, String> getNetflixPayload(CommonInfo commonInfo) {
      HashMap<String, String> map = new HashMap<>();
      EpgDataManager epgDataManager = ItvSession.getInstance().getEpg();

      if (epgDataManager != null) {
        TvChannel[] tvChannels = epgDataManager.getChannelLineup();
        TvChannel tvChannel = null;
        // Used as the lineup index when commonInfo is neither a program nor a channel, so the
        // first channel is reported.
        int currentIndex = 0;

        if (commonInfo instanceof TvProgram) {
          tvChannel = ((TvProgram)commonInfo).getChannel();
        } else if (commonInfo instanceof TvChannel) {
          tvChannel = (TvChannel)commonInfo;
        }

        if (tvChannel != null) {
          // The value from findChannel is used directly as the index into tvChannels.
          currentIndex = epgDataManager.findChannel(tvChannel, tvChannels);
        }

        int chID = tvChannels[currentIndex].getChannelIntNumber();
        int nextIndex = currentIndex + 1;
        int prevChID = -1;
        int nexChID = -1;

        // Neighbours past either end of the lineup are reported as -1. Example: in a lineup of 3
        // at index 2, nextChID is -1 and prevChID comes from index 1.
        if (nextIndex != tvChannels.length) {
          nexChID = tvChannels[nextIndex].getChannelIntNumber();
        }

        if (currentIndex != 0) {
          currentIndex = currentIndex - 1;
          prevChID = tvChannels[currentIndex].getChannelIntNumber();
        }

        map.put("chID", String.valueOf(chID));
        map.put("prevChID", String.valueOf(prevChID));
        map.put("nextChID", String.valueOf(nexChID));
        map.put("category", "OTHER");
      }

      return map;
    }
  }

  /**
   * Root category for the app library. The pager's single page is the filtered result of
   * getApplicationLibrary, further filtered by the isStripe and isVod flags.
   */
  public static class AppLibraryRoot extends ItvParentObject {
    ItvSession session = ItvSession.getInstance();
    boolean isStripe = false;
    boolean isVod = false;

    public AppLibraryRoot(Context context) {
      super(ItvObjectType.CATEGORY);
      setTitle(context.getString(R.string.app_library));
    }

    public AppLibraryRoot(Context context, boolean isStripe, boolean isVod) {
      super(ItvObjectType.CATEGORY);
      setTitle(context.getString(R.string.app_library));
      this.isStripe = isStripe;
      this.isVod = isVod;
    }

    @Override
    protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
      return new PagerPromise.PageFactory<List<CommonInfo>>() {
        @Override
        public Object getState(long i) {
          // Returns a constant, so the state is the same for every index.
          return AppLibraryRoot.class;
        }

        @Override
        public List<CommonInfo> getPage(int offset, int page, List<CommonInfo> previous) throws Exception {
          // All data comes on the first page; any later offset gets an empty list, which ends the
          // paging.
          if (offset == 0) {
            List<CommonInfo> list = AppLibraryItem.getApplicationLibrary(offset, page, session.getEdgeManager());
            if (!isVod) {
              Iterator<CommonInfo> iterator = list.iterator();
              while (iterator.hasNext()) {
                AppLibraryItem appLibraryItem = ((AppLibraryItem)iterator.next());
                boolean noUniversalLink = TextUtils.isEmpty(appLibraryItem.universalLink);

                // VOD lists are left unfiltered. Stripes drop items without a link or with stripe
                // order below 1, and menus drop items without a link. Example: a linked item with
                // order 0 stays in a menu but leaves a stripe.
                boolean removeStripes = (isStripe && (noUniversalLink || appLibraryItem.getStripeOrder() < 1));
                boolean removeMenus = (!isStripe && (!isVod && noUniversalLink));

                if (removeStripes || removeMenus) {
                  iterator.remove();
                }
              }
            }
            return list;
          }
          return Collections.emptyList();
        }

        @Override
        public List<CommonInfo> accumulate(List<CommonInfo> total, List<CommonInfo> current) {
          // Returns the latest page instead of appending to the total; since only offset 0 yields
          // items, that page is the full list.
          return current;
        }

        @Override
        public int size(List<CommonInfo> page) {
          return page.size();
        }
      };
    }
  }
}
