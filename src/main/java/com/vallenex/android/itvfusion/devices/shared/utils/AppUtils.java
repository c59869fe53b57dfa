/*
 * Static helpers shared by the phone and tablet screens. They open external links with an error
 * dialog as fallback, read the app version and build from a fixed string, and build VOD filter
 * chips into a FlowLayout or a HorizontalScrollView. They also lock screen orientation by device
 * type and push account tags to OneSignal. The poster and stripe size helpers derive pixel sizes
 * from the screen width and resource dimensions. getStripeHeight and getStripePosterWidthHeight
 * both start from getPosterHeight, so changing its coefficients moves every stripe size. None of
 * the helpers keep state between calls, apart from the constant tables.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.android.gms.common.images.Size;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAddress;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.interfaces.OnFilterClickListener;
import com.vallenex.android.itvfusion.devices.shared.views.FlowLayout;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    public static final String ABOUT_PLAYER_NAME_AND_VERSION = "player";
    public static final String ABOUT_DRM_VERSION = "drmVersion";

    private static final String PREFERRED_DVR_ID = "preferredDvrId";

    private static final float REGULAR_STRIPE_HEIGHT_TO_WIDTH_COEFFICIENT = 1.4444444f;
    private static final float REGULAR_STRIPE_HORIZONTAL_WIDTH_TO_HEIGHT_COEFFICIENT = 1.7777778f;
    private static final float REGULAR_STRIPE_VERTICAL_WIDTH_TO_HEIGHT_COEFFICIENT = 0.6923077f;
    private static final float SUPERHERO_TABLET_HEIGHT_TO_WIDTH_COEFFICIENT = 0.34615386f; // (when using tablet) height * 2.88889 = width
    private static final float SUPERHERO_PHONE_HEIGHT_TO_WIDTH_COEFFICIENT = 0.5625f;
    private static final float VISIBILITY_COEF = 1.05f; // posters are cut off when stripe scrolls, so they're a bit smaller

    /**
     * Maps avatar id strings to their drawables; a lookup with any other key returns null.
     */
    public static final Map<String, Integer> AVATARS = new HashMap<String, Integer>() {
        {
            put("6", R.drawable.log_in_avatar_01);
            put("2", R.drawable.log_in_avatar_02);
            put("8", R.drawable.log_in_avatar_03);
            put("4", R.drawable.log_in_avatar_04);
        }
    };

    /**
     * Opens the given url with a VIEW intent (used to launch playStore,browser...).
     * Shows an error dialog if no app can handle it.
     *
     * @param activity activity used to start the intent
     * @param url      url to open
     * @param context  context used to build the error dialog
     */
    public static void goToExternalUrl(Activity activity, String url, Context context) {
        // The intent is started from the activity, while the error dialog is built with the
        // separate context argument.
        Uri uri = Uri.parse(url);
        Intent int1 = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(int1);
        } catch (android.content.ActivityNotFoundException anfe) {
            final Resources res = activity.getResources();
            final AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(res.getString(R.string.error));

            // Any url beginning with "http", including https, gets the unhandled-intent message;
            // every other url, including an empty one, is reported as a wrong link.
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                dialog.setMessage(res.getString(R.string.unhandled_url_intent));
            } else {
                dialog.setMessage(res.getString(R.string.error_wrong_link));
            }
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // just disappear
                }
            });
            dialog.show();
        }
    }

    /**
     * Obtains the version of this app from the "version-build" string.
     *
     * @return The version of this application, or null if it could not be extracted.
     */
    public static String getAppVersion() {
        // Splits on "-" and returns the part before the first hyphen. A string without a hyphen
        // still yields one element, so this branch is always taken.
        String[] versionData = "2.5.0-10235_7a53fb6f2".split("-");
        if (versionData.length >= 1) {
            return versionData[0];
        }
        return null;
    }

    /**
     * Obtains the build of this app from the "version-build" string.
     *
     * @return The build number of this application, or null if it could not be extracted.
     */
    public static String getAppBuild() {
        // Returns the part between the first and second hyphen, or null when the string has no
        // hyphen.
        String[] versionData = "2.5.0-10235_7a53fb6f2".split("-");
        if (versionData.length >= 2) {
            return versionData[1];
        }
        return null;
    }


    public static ProgressDialog getFiltersProgressDialog(Context context) {
        final Resources res = context.getResources();
        ProgressDialog ringProgressDialog = new ProgressDialog(context);
        ringProgressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled by the user, so the caller must dismiss it when loading
        // ends.
        ringProgressDialog.setCancelable(false);
        ringProgressDialog.setTitle(res.getString(R.string.ccl_loading));
        ringProgressDialog.setMessage(res.getString(R.string.updating_content));
        return ringProgressDialog;
    }

    public static boolean isUsingNewDetailsInfo(SharedFragment fragment) {
        return fragment.getType() == ItvFragmentType.MX_DETAILS_INFO;
    }

    public static TextView makeTitleView(LayoutInflater inflater, ViewGroup parent, int textColor) {
        // Inflated with attachToRoot false, so the caller must add the returned view to a parent
        // itself.
        TextView titleView = (TextView) inflater.inflate(R.layout.epg_day, parent, false);
        titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleView.setTextColor(textColor);
        return titleView;
    }

    public static String getSearchProviderString(Resources res, String query) {
        String litSearch = res.getString(R.string.phone_search_title);
        // Every occurrence of the literal token ##QUERY## in the localized title is replaced with
        // the query.
        String searchingFor = litSearch.replace("##QUERY##", query);
        return searchingFor;
    }


    /**
     * Generates a View that will hold all the current VodFilters
     * ObjectType: either FLOWLAYOUT or HORIZONTALSCROLLVIEW filterState: (vod/object id/ Long.MIN_VALUE for all vods)
     */
    public static void generateFilterView(FlowLayout flowLayout, final OnFilterClickListener filterListener, List<VodFilterItem> vodFilterItems, long filterState) {
        // Old chips are removed first, so repeated calls replace the filters instead of adding to
        // them.
        flowLayout.removeAllViews();
        generateFilterList(flowLayout, filterListener, vodFilterItems, filterState);
    }

    public static void generateFilterView(HorizontalScrollView hsv, final OnFilterClickListener filterListener, List<VodFilterItem> vodFilterItems, long filterState) {
        // A HorizontalScrollView accepts only one direct child, so the chips go into a single
        // LinearLayout that is added after it is filled.
        hsv.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout parentLayout = new LinearLayout(hsv.getContext());
        parentLayout.setLayoutParams(params);
        generateFilterList(parentLayout, filterListener, vodFilterItems, filterState);
        hsv.addView(parentLayout);
    }

    private static void generateFilterList(ViewGroup flowLayout, final OnFilterClickListener filterListener, List<VodFilterItem> vodFilterItems, long filterState) {
        for (VodFilterItem item : vodFilterItems) {
            LinearLayout filterLinearLayout = (LinearLayout) LayoutInflater.from(flowLayout.getContext()).inflate(R.layout.vod_filter_item, flowLayout, false);
            final TextView filterNameTV = (TextView) filterLinearLayout.findViewById(R.id.vod_filter_name);
            final ImageView remove = (ImageView) filterLinearLayout.findViewById(R.id.vod_filter_item_remove_iv);

            int colorUnapplied = ContextCompat.getColor(flowLayout.getContext(), android.R.color.white);
            int colorApplied = ContextCompat.getColor(flowLayout.getContext(), android.R.color.black);

            filterNameTV.setText(item.getName());
            // The click listener clears itself before notifying, so a chip reports at most one
            // click until the view is rebuilt.
            filterLinearLayout.setOnClickListener(v -> {
                //prevent multiple clicks
                filterLinearLayout.setOnClickListener(null);
                filterListener.onFilterClicked(item);
            });

            // The style depends only on filterState, not on the item. With Long.MIN_VALUE every
            // chip gets black text, the applied background and a visible remove icon; any other
            // value gives white text, the plain background and no icon.
            if (filterState == Long.MIN_VALUE) {
                filterNameTV.setTextColor(colorApplied);
                filterLinearLayout.setBackgroundResource(R.drawable.vod_filter_background_applied);
                remove.setVisibility(View.VISIBLE);
            } else {
                filterNameTV.setTextColor(colorUnapplied);
                filterLinearLayout.setBackgroundResource(R.drawable.vod_filter_background);
                remove.setVisibility(View.GONE);
            }

            flowLayout.addView(filterLinearLayout);
        }
    }

    // checking if screen rotation is allowed
    public static boolean isSystemRotationAllowed(ContentResolver resolver) {
        // The setting defaults to 0 when it is absent, so rotation counts as allowed only when the
        // value is exactly 1.
        return Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static void setTabletOrientation(ContentResolver resolver, Activity activity) {
        // Tablets stay in landscape; the sensor variant lets them flip between the two landscape
        // sides only when the user allows auto-rotation.
        if (isSystemRotationAllowed(resolver)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public static void setOrientation(ContentResolver contentResolver, Activity activity) {
        if (LayoutUtils.isTablet()) {
            setTabletOrientation(contentResolver, activity);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Sends account, device and region ids as OneSignal tags, and adds zip code and city only when
     * the session has a user address. The subscription is switched on before the tags are sent.
     * The result arrives later in the handler and is only logged.
     */
    public static void sendOneSignalTags() {
        try {
            SessionDataManager mainSession = ItvSession.getInstance().getSessionData();
            UserAddress userAddress = mainSession.getUserAddress();

            JSONObject data = new JSONObject();
            data.put("account_id", mainSession.getAccountId());
            data.put("device_id", mainSession.getDeviceId());
            if (userAddress != null) {
                data.put("zip_code", userAddress.zip);
                data.put("city", userAddress.city);
            }
            data.put("region_id", mainSession.getRegionId());

            OneSignal.setSubscription(true);

            OneSignal.sendTags(data, new OneSignal.ChangeTagsUpdateHandler() {
                        @Override
                        public void onSuccess(JSONObject tags) {
                            ItvLog.d(TAG, "sendOneSignalTags() successfully set: tags = [" + tags + "]");
                        }

                        @Override
                        public void onFailure(OneSignal.SendTagsError error) {
                            ItvLog.w(TAG, "sendOneSignalTags() failed with: error = [" + error.getMessage() + "]");
                        }
                    }
            );
        } catch (JSONException e) {
            // When the JSON cannot be built, nothing is sent to OneSignal.
            ItvLog.w(TAG, "sendOneSignalTags() failed to create JSON!", e);
        }
    }


    public static Pair<Integer, Integer> getStripePosterWidthHeight(Context context, int stripeStyle, int orientation) {
        int screenWidth = LayoutUtils.getScreenWidth();
        int posterHeight = getPosterHeight(context, stripeStyle);
        // Style 64 fills the whole screen width with the poster height from getPosterHeight.
        if (stripeStyle == 64) { // superhero stripe
            return new Pair<>(screenWidth, posterHeight);
        } else {
            final float heightToWidthCoef;

            // The coefficient turns height into width. With a poster height of 457, orientation 1
            // gives 457 × 1.7777778 ≈ 812 wide, orientation 2 gives about 316, and any other
            // orientation gives a square.
            if (orientation == 1) {
                heightToWidthCoef = REGULAR_STRIPE_HORIZONTAL_WIDTH_TO_HEIGHT_COEFFICIENT;
            } else if (orientation == 2) {
                heightToWidthCoef = REGULAR_STRIPE_VERTICAL_WIDTH_TO_HEIGHT_COEFFICIENT;
            } else {
                heightToWidthCoef = 1;
            }

            return new Pair<>((int) (posterHeight * heightToWidthCoef), posterHeight);
        }
    }

    public static Size getGridPosterSize(Context context, int stripeStyle, int orientation){
        // Orientation 1 uses the horizontal column count; every other value uses the vertical
        // count.
        int columns = context.getResources().getInteger(R.integer.grid_row_vertical_items_count);
        if(orientation == 1) {
            columns = context.getResources().getInteger(R.integer.grid_row_horizontal_items_count);
        }
        Resources resources = context.getResources();
        int itemsPadding = resources.getDimensionPixelSize(R.dimen.vod_item_padding);
        int itemHzPadding = resources.getDimensionPixelSize(R.dimen.vod_filter_padding_top);
        // The outer padding is removed on both sides before the width is split into columns, and
        // the item padding is then taken off both sides of each column. With a 1080 px screen, 16
        // px outer padding, 3 columns and 8 px item padding, (1080 − 32) / 3 = 349 in integer
        // division, and 349 − 16 = 333.
        int width = ((LayoutUtils.getScreenWidth() - itemHzPadding*2)/columns)-2*itemsPadding;
        final float heightToWidthCoef; //has to be reversed so height can be calculated
        if(orientation == 1){
            // The height is the width times the coefficient, so for orientation 1 the 333 px width
            // from above gives 333 × 0.5625 ≈ 187.
            heightToWidthCoef = SUPERHERO_PHONE_HEIGHT_TO_WIDTH_COEFFICIENT;
        } else if(orientation == 2){
            heightToWidthCoef = REGULAR_STRIPE_HEIGHT_TO_WIDTH_COEFFICIENT;
        } else {
            heightToWidthCoef = 1;
        }
        return new Size(width, (int)(width*heightToWidthCoef));
    }

    public static int getPosterHeight(Context context, int stripeStyle) {
        int posterHeight;
        int screenWidth = LayoutUtils.getScreenWidth();

        if (StripeStyle.isSuperhero(stripeStyle)) {
            // Superhero height is a fixed fraction of the screen width, for example 1080 × 0.5625
            // ≈ 607 on a phone.
            posterHeight = (int) (screenWidth * (LayoutUtils.isTablet() ? SUPERHERO_TABLET_HEIGHT_TO_WIDTH_COEFFICIENT : SUPERHERO_PHONE_HEIGHT_TO_WIDTH_COEFFICIENT));
        } else {
            Resources resources = context.getResources();
            int gridRowVerticalItemsCount = resources.getInteger(R.integer.grid_row_vertical_items_count);
            // The left margin and one item offset per column are subtracted, and the rest is
            // divided by the column count scaled by VISIBILITY_COEF, so the items come out
            // slightly smaller than an exact fit. With 1080 px, a 32 px margin, a 16 px offset and
            // 3 columns, that is (1080 − 32 − 48) / 3.15 ≈ 317. The height is then 317 × 1.4444444
            // ≈ 457.
            int itemWidth = (int) ((screenWidth - resources.getDimensionPixelOffset(R.dimen.stripe_margin_left) - (resources.getDimensionPixelOffset(R.dimen.stripe_items_offset) * gridRowVerticalItemsCount)) / (gridRowVerticalItemsCount * VISIBILITY_COEF));
            posterHeight = (int) (itemWidth * REGULAR_STRIPE_HEIGHT_TO_WIDTH_COEFFICIENT);
        }

        return posterHeight;
    }

    public static int getStripeHeight(Context context, int stripeStyle) {
        int stripeHeight = getPosterHeight(context, stripeStyle);

        // Superhero stripes are just the poster height; only other styles get room for text under
        // the poster.
        if (!StripeStyle.isSuperhero(stripeStyle)) {
            Resources resources = context.getResources();

            // Expanded metadata reserves five text lines plus bottom padding. Otherwise three
            // lines are reserved, but only while bit 0x200 of the style is clear; when it is set,
            // no text room is added.
            if (StripeStyle.shouldShowExpandedMetadata(stripeStyle)) {
                stripeHeight += resources.getDimensionPixelOffset(R.dimen.asset_item_info_area_text_size) * 5 + resources.getDimensionPixelOffset(R.dimen.asset_item_info_area_padding_bottom);
            } else if ((stripeStyle & 0x200) == 0) {
                stripeHeight += resources.getDimensionPixelOffset(R.dimen.asset_item_info_area_text_size) * 3 + resources.getDimensionPixelOffset(R.dimen.asset_item_info_area_padding_bottom);
            }

            // Bit 0x400 adds the progress bar height on top of whatever text room was reserved.
            if ((stripeStyle & 0x400) != 0) {
                stripeHeight += resources.getDimensionPixelOffset(R.dimen.stripe_progress_bar_height);
            }
        }

        return stripeHeight;
    }

    /**
     * A null or empty string, or a null map, is returned unchanged.
     */
    public static String replacePlaceholders(String initialString, Map<String, String> placeholdersAndTheirValues){
        String replacedString = initialString;
        if(!TextUtils.isEmpty(initialString)) {
            if(placeholdersAndTheirValues!=null) {
                //replace each placeholder with its value and drop it from the map
                Iterator iterator = placeholdersAndTheirValues.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
                    // String.replace matches the key literally, not as a regex, and replaces all
                    // its occurrences. Keys are applied in the map's iteration order, so a value
                    // that contains another key may itself be replaced later.
                    replacedString = replacedString.replace(entry.getKey(), entry.getValue());
                    // Each entry is removed after it is applied, so the caller's map is empty when
                    // the method returns.
                    iterator.remove();
                }
            }
        }
        return replacedString;
    }
}
