package com.vallenex.android.itvfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layouts the screens inflate hold the views their code looks up, with the types it casts to. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Inflation runs under the app's theme, so theme attributes the layouts refer to resolve as
     * they would in the app.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** Inflates the layout and checks each (id, type) pair; id 0 stands for the root view. */
    private View check(int layout, Object... idsAndTypes) {
        // Inflating against a FrameLayout without attaching gives the root layout params from its
        // layout_ attributes and returns the layout's own root.
        View root = LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
        // Arguments come in pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
        // non-Integer id or a non-Class type throws ClassCastException.
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            int id = (Integer) idsAndTypes[i];
            // Resource ids are never 0, so 0 cannot clash with a real id.
            View view = id == 0 ? root : root.findViewById(id);
            String name = context.getResources().getResourceEntryName(layout) + "/" + (id == 0 ? "root" : context.getResources().getResourceEntryName(id));
            assertNotNull(name, view);
            // isInstance accepts subclasses, so View.class only requires that the id exists.
            assertTrue(name + " is " + view.getClass().getName(), ((Class<?>) idsAndTypes[i + 1]).isInstance(view));
        }
        return root;
    }

    @Test
    public void loginScreens() {
        check(R.layout.initializer_activity, R.id.video_view, VideoView.class);
        View login = check(R.layout.login, 0, RelativeLayout.class, R.id.login_itv_logo, ImageView.class,
                R.id.login_device_id, TextView.class, R.id.login_flipper, FrameLayout.class);
        // Layout params take the parent's type, so this pins login_flipper as a direct child of a
        // RelativeLayout.
        assertTrue(login.findViewById(R.id.login_flipper).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        check(R.layout.login_backoffice, R.id.login_server, AppCompatEditText.class, R.id.login_user, AppCompatEditText.class,
                R.id.login_pass, AppCompatEditText.class, R.id.login_device_name, AppCompatEditText.class,
                R.id.login_save, CheckBox.class, R.id.login_text_title, TextView.class, R.id.html_txt_sign_up, TextView.class,
                R.id.html_txt_forgot_credentials, TextView.class, R.id.login_button, View.class);
        check(R.layout.login_list_accounts, R.id.login_users_pager, ViewPager.class, R.id.login_list_indicators_holder, LinearLayout.class);
        check(R.layout.single_user_fragment, R.id.single_user_username_tv, TextView.class, R.id.single_user_avatar_iv, ImageView.class);
        check(R.layout.cognito_auth, R.id.webview, WebView.class, R.id.loading_indicator, View.class);
        // No pairs are given, so the layout only has to inflate.
        check(R.layout.login_no_features_enabled);
    }

    @Test
    public void mainScreenParts() {
        check(R.layout.drawer_header, R.id.drawer_header_layout, View.class, R.id.drawer_header_user_iv, ImageView.class,
                R.id.drawer_header_user_tv, TextView.class, R.id.drawer_header_switch_user_iv, View.class);
        // Both frames must carry the same three ids.
        for (int frame : new int[]{R.layout.live_tv, R.layout.fragment_frame}) {
            check(frame, R.id.content, FrameLayout.class, R.id.title, ViewGroup.class, R.id.fragment_controller, View.class);
        }
        Menu drawer = new MenuBuilder(context);
        // SupportMenuInflater reads the app: menu attributes, such as an action view class, that
        // the framework inflater ignores.
        new androidx.appcompat.view.SupportMenuInflater(context).inflate(R.menu.drawer_menu, drawer);
        for (int item : new int[]{R.id.drawer_menu_remote_controller, R.id.drawer_menu_switch_mse_cast, R.id.drawer_menu_parental,
                R.id.drawer_menu_manage_account, R.id.drawer_menu_manage_account_placeholder, R.id.drawer_menu_manage_devices,
                R.id.drawer_menu_settings, R.id.drawer_menu_logout, R.id.drawer_menu_other, R.id.drawer_menu_debug_settings}) {
            assertNotNull(drawer.findItem(item));
        }
        Menu search = new MenuBuilder(context);
        new androidx.appcompat.view.SupportMenuInflater(context).inflate(R.menu.search_menu, search);
        assertNotNull(search.findItem(R.id.main_menu_search));
        // The action view must be the AppCompat SearchView, which is not a subclass of the
        // framework one.
        assertTrue(search.findItem(R.id.search_menu_item).getActionView() instanceof SearchView);
    }

    @Test
    public void storefrontAndItems() {
        check(R.layout.vod_storefront, R.id.vod_expanded_galleries, RecyclerView.class,
                R.id.details_info_quota_section, ConstraintLayout.class, R.id.details_quota_text, TextView.class,
                R.id.details_quota_progress_bar, ProgressBar.class);
        View stripe = check(R.layout.vod_storefront_single_view, R.id.vod_expanded_single_gallery_title, AppCompatTextView.class,
                R.id.regular_stripe_header_view, View.class, R.id.regular_stripe_header_group, Group.class,
                R.id.regular_stripe_header_image, AppCompatImageView.class, R.id.regular_stripe_header_text, AppCompatTextView.class,
                R.id.show_all, AppCompatTextView.class, R.id.stripe_container, FrameLayout.class,
                R.id.stripe_recycler_view, RecyclerView.class, R.id.stripe_no_results, TextView.class, R.id.stripe_loading_indicator, View.class);
        // As with login_flipper, these params pin the header image inside a ConstraintLayout and
        // the recycler view inside a FrameLayout.
        assertTrue(stripe.findViewById(R.id.regular_stripe_header_image).getLayoutParams() instanceof ConstraintLayout.LayoutParams);
        assertTrue(stripe.findViewById(R.id.stripe_recycler_view).getLayoutParams() instanceof FrameLayout.LayoutParams);
        View asset = check(R.layout.asset_item, R.id.assets_item_poster, ImageView.class, R.id.assets_subcat_title, TextView.class,
                R.id.assets_item_tint, View.class, R.id.assets_progress_bar, ProgressBar.class, R.id.channel_number, TextView.class,
                R.id.assets_title_below_the_poster, TextView.class, R.id.assets_additional_info_below_the_poster, TextView.class,
                R.id.assets_metadata_text, TextView.class);
        // channel stripes pin the poster to the item's bottom through its ConstraintLayout params
        assertTrue(asset.findViewById(R.id.assets_item_poster).getLayoutParams() instanceof ConstraintLayout.LayoutParams);
        check(R.layout.channel_assets_item, R.id.channel_logo, ImageView.class, R.id.channel_callsign, TextView.class,
                R.id.channel_number, TextView.class, R.id.channel_title, TextView.class, R.id.current_schedule_title, TextView.class,
                R.id.current_schedule_episode_info, TextView.class, R.id.current_schedule_progress_bar, ProgressBar.class,
                R.id.assets_item_tint, View.class);
        check(R.layout.series_assets_item, R.id.assets_item_poster, ImageView.class, R.id.assets_subcat_title, TextView.class,
                R.id.assets_subcat_season, TextView.class);
        check(R.layout.superhero_item, R.id.superhero_poster, ImageView.class, R.id.superhero_item_title, TextView.class,
                R.id.superhero_item_subtitle, TextView.class, R.id.superhero_item_description, TextView.class,
                R.id.superhero_item_rating, TextView.class, R.id.superhero_item_is_hd, View.class);
        // Id 0 checks the root, which here is a bare TextView.
        check(R.layout.comm_error, 0, TextView.class);
        check(R.layout.epg_day, 0, TextView.class);
    }

    @Test
    public void detailsAndRecordings() {
        // details_loaded is found as a ViewStub because nothing has inflated the stub yet. Once
        // inflated, the stub is replaced in the tree.
        check(R.layout.details_flipper, R.id.details_loaded, ViewStub.class, R.id.details_loading, View.class);
        check(R.layout.details_info_button, 0, ConstraintLayout.class, R.id.button_image, ImageView.class, R.id.button_text, TextView.class);
        check(R.layout.details_info_type_layout, 0, TextView.class);
        check(R.layout.details_info_content_layout, 0, TextView.class);
        check(R.layout.details_ways_to_watch_item, R.id.source_channel_logo, ImageView.class, R.id.source_channel_callsign, TextView.class,
                R.id.source_progress_bar, ProgressBar.class, R.id.source_time_value_day, TextView.class, R.id.source_time_value_hour, TextView.class);
        check(R.layout.season_content_item, R.id.name, TextView.class);
        check(R.layout.episode_content_item, R.id.episode_image, ImageView.class, R.id.episode_progress_bar, ProgressBar.class,
                R.id.episode_name, TextView.class, R.id.episode_content, TextView.class, R.id.protect_image, ImageView.class,
                R.id.play_image, ImageView.class);
        check(R.layout.recording_category_layout, 0, LinearLayout.class, R.id.category_title, TextView.class, R.id.category_options, RadioGroup.class);
        check(R.layout.recording_category_radio_button, 0, RadioButton.class);
        check(R.layout.recording_quota_button, 0, Button.class);
        check(R.layout.update_recording_button, 0, Button.class);
        check(R.layout.vod_filter_group_recycler_view, R.id.vod_filter_group_recycler_view, RecyclerView.class,
                R.id.filters_error_view, View.class, R.id.vod_filter_retry_btn, Button.class, R.id.done_button, View.class);
        check(R.layout.vod_filter_item, 0, LinearLayout.class, R.id.vod_filter_name, TextView.class, R.id.vod_filter_item_remove_iv, ImageView.class);
    }

    @Test
    public void playerAndCast() {
        check(R.layout.von_player, 0, RelativeLayout.class, R.id.von_player_parent, RelativeLayout.class,
                R.id.buffering_view, ProgressBar.class, R.id.watermark_icon, View.class, R.id.curtain, View.class);
        check(R.layout.fullscreen_error_layout, 0, LinearLayout.class, R.id.error_massage, TextView.class,
                R.id.dismiss_button, View.class, R.id.details_button, Button.class, R.id.error_image, ImageView.class);
        check(R.layout.fullscreen_parental_layout, 0, LinearLayout.class, R.id.unlock_massage, TextView.class,
                R.id.restricted_image, ImageView.class, R.id.unlock_button, View.class);
        View binge = check(R.layout.player_binge_view, 0, ConstraintLayout.class, R.id.binge_poster_iv, ImageView.class,
                R.id.binge_suggestion_tv, TextView.class, R.id.binge_title_tv, TextView.class, R.id.binge_subtitle_tv, TextView.class,
                R.id.binge_description_tv, TextView.class, R.id.binge_play_iv, View.class, R.id.binge_show_details_btn, Button.class,
                R.id.binge_cancel_btn, View.class);
        // The cancel button and the poster must sit directly in the ConstraintLayout root.
        for (int id : new int[]{R.id.binge_cancel_btn, R.id.binge_poster_iv}) {
            assertTrue(binge.findViewById(id).getLayoutParams() instanceof ConstraintLayout.LayoutParams);
        }
        check(R.layout.details_overlay, 0, ConstraintLayout.class, R.id.fullscreen_top_view, ConstraintLayout.class,
                R.id.fullscreen_bottom_view, ConstraintLayout.class, R.id.fullscreen_title, TextView.class,
                R.id.fullscreen_subtitle, TextView.class, R.id.fullscreen_channel_number, TextView.class, R.id.fullscreen_year, TextView.class,
                R.id.fullscreen_channel_callsign, TextView.class, R.id.fullscreen_channel_logo, ImageView.class);
        check(R.layout.fullscreen_toolbar, 0, Toolbar.class);
        check(R.layout.fullscreen_media_layout, 0, ConstraintLayout.class, R.id.audio_view_list, LinearLayout.class,
                R.id.subtitle_view_list, LinearLayout.class, R.id.exit_button, ImageView.class, R.id.bottom_element, View.class);
        // This repeats the fullscreen layout's list ids and adds subtitle_not_available, which
        // must be a RadioButton.
        check(R.layout.cast_media_layout, 0, ConstraintLayout.class, R.id.audio_view_list, LinearLayout.class,
                R.id.subtitle_view_list, LinearLayout.class, R.id.subtitle_not_available, RadioButton.class, R.id.exit_button, ImageView.class);
        check(R.layout.fullscreen_media_radio_button, 0, RadioButton.class);
        check(R.layout.cast_controller_dialog_custom_layout, 0, ConstraintLayout.class, R.id.iconView, ImageView.class, R.id.titleView, TextView.class);
        check(R.layout.cast_expanded_controller_activity, R.id.toolbar, Toolbar.class, R.id.text_views, View.class,
                R.id.textview1, TextView.class, R.id.textview2, TextView.class, R.id.channel_logo, ImageView.class,
                R.id.media_view, FrameLayout.class, R.id.status_text, TextView.class, R.id.background_image_view, ImageView.class,
                R.id.blurred_background_image_view, View.class, R.id.cast_seek_bar, View.class, R.id.seek_bar_indicators, View.class,
                R.id.controllers, View.class);
    }

    @Test
    public void settingsAndMultiscreen() {
        check(R.layout.settings_fragment_layout, R.id.about_row, View.class, R.id.about_summary, TextView.class,
                R.id.decoder_row, View.class, R.id.toktv_row, View.class, R.id.toktv_switch, Switch.class);
        check(R.layout.decoder_type_dialog_layout, 0, RadioGroup.class, R.id.radio_hardware, RadioButton.class, R.id.radio_software, RadioButton.class);
        check(R.layout.about_fragment, R.id.fm_about_app_version_tv, TextView.class, R.id.fm_about_build_number_tv, TextView.class,
                R.id.fm_about_player_version_tv, TextView.class, R.id.fm_about_cas_drm_version_tv, TextView.class,
                R.id.fm_about_chromecast_version_tv, TextView.class, R.id.fm_about_device_id_tv, TextView.class,
                R.id.fm_about_app_version_row, View.class, R.id.fm_about_player_version_row, View.class,
                R.id.fm_about_cas_drm_version_row, View.class, R.id.fm_about_chromecast_version_row, View.class, R.id.fm_about_device_id_row, View.class);
        check(R.layout.mse_list, 0, LinearLayout.class, R.id.mse_list_title, TextView.class, R.id.mse_list, ListView.class);
        check(R.layout.mse_actions, 0, LinearLayout.class, R.id.mse_actions_holder, LinearLayout.class, R.id.mse_actions_title, TextView.class);
        check(R.layout.itv_screen_actions, R.id.itv_screen_action_name, TextView.class, R.id.itv_screen_action_icon, ImageView.class);
        check(R.layout.itv_screen, R.id.itv_screen_icon, ImageView.class, R.id.itv_screen_name, TextView.class, R.id.itv_screen_pull, View.class);
    }

    @Test
    public void valuesTheCodeBranchesOn() throws Exception {
        // These are the default qualifiers, a phone configuration in which R.bool.tablet is false.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertFalse(res.getBoolean(R.bool.tablet));
        assertTrue("login asks for the server", res.getString(R.string.predefined_server).isEmpty());
        assertFalse("Cast is on", res.getString(R.string.cast_app_id).isEmpty());
        // MseFlipper and SlidingView read their attributes by position
        assertEquals(R.attr.listTitle, R.styleable.MseFlipper[1]);
        // Positions checked: listTitle at index 1 of MseFlipper, and these six at indices 0 to 5
        // of SlidingView, in this order.
        int[] sliding = {R.attr.contentLayout, R.attr.contentWidth, R.attr.thumbLayout, R.attr.thumbLayoutHeight,
                R.attr.thumbPosition, R.attr.thumbLayoutWidth};
        for (int i = 0; i < sliding.length; i++) assertEquals(sliding[i], R.styleable.SlidingView[i]);
        // the self-signed server certificates parse, and the edge keystore opens with the code's password
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        for (int raw : new int[]{R.raw.xtvfusion10ca, R.raw.xtvfusion5}) {
            // generateCertificate throws CertificateException when a raw file is not a parseable
            // X.509 certificate.
            try (InputStream in = res.openRawResource(raw)) { assertNotNull(x509.generateCertificate(in)); }
        }
        // BKS is the Bouncy Castle keystore format. load throws on a wrong password or a damaged
        // file, and at least one alias must be present.
        KeyStore keyStore = KeyStore.getInstance("BKS");
        try (InputStream in = res.openRawResource(R.raw.edgekeystore)) { keyStore.load(in, "M1nerVa".toCharArray()); }
        assertTrue(keyStore.aliases().hasMoreElements());
    }

    @Test
    public void tabletQualifierSwitchesTheLayout() {
        // The qualifiers hold for the rest of this test only. sw800dp selects the resources in
        // which tablet is true.
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        assertTrue(RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.tablet));
    }
}
