/*
 * Robolectric tests that log in through LoginScreen against one BackendServer shared by the whole
 * class, then drive the resulting SharedMain screen and check what its lists, details pages,
 * dialogs and search show. Every test first calls open, which picks the phone or tablet layout and
 * fills the managers field with the session's home managers. UI work that clicks and loads post to
 * the main looper runs only when idle drains it, while slower loads are polled with waitFor. The
 * private helpers walk view trees depth first to find a view by class or text, or to collect texts
 * and stripe titles for the assertions.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import static com.vallenex.android.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.adapters.AppLibraryAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.StripeItemAdapter;
import com.vallenex.android.itvfusion.devices.shared.login.LoginScreen;
import com.vallenex.android.itvfusion.devices.tablets.fragments.VodFiltersFragment;
import com.vallenex.android.remotescheduler.StandInLogin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

/**
 * Browsing after a login on the login screen to the back-end stand-in: the filtered VOD list and
 * its filters, series and seasons, a movie's similar titles and genre chip, a film's other airings,
 * search and the system search's suggestions, settings and about, and the app library, as the main
 * screen shows them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class BrowseTest {

    /**
     * Started once before the first test and stopped after the last, so all tests share the same
     * server and its data.
     */
    private static BackendServer server;
    /**
     * Set by open from the session's home promise; it stays null in a test that has not called
     * open.
     */
    private ManagerHolder managers;

    @BeforeClass
    public static void startServer() throws Exception {
        // start returns the server itself, so starting and assigning happen in one step.
        server = new BackendServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Must run before any other step of a test, because later lookups read managers and the login
     * decides the layout from the qualifiers in force at that moment.
     */
    private SharedMain open(boolean tablet) throws Exception {
        if (tablet) {
            // A smallest width of 600dp in landscape is what makes the login open the tablet
            // MainActivity; the assertion below fails if the layout chosen does not match the
            // flag.
            RuntimeEnvironment.setQualifiers("sw600dp-land");
        }
        // logged in on the login screen, which goes on to the phone or tablet main screen
        SharedMain main = LoginScreen.logIn(server, "alice", "alice123").get();
        assertEquals(tablet ? com.vallenex.android.itvfusion.devices.tablets.MainActivity.class
                : com.vallenex.android.itvfusion.devices.phones.MainActivity.class, main.getClass());
        // Blocks until the home promise resolves, so the config pages and EPG read by the tests
        // are already loaded.
        managers = StandInLogin.await(ItvSession.getInstance().home());
        idle();
        return main;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so fragment transactions and click handlers
        // finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the adapter's own list rather than the laid-out rows, so off-screen items count too;
     * it casts to RecyclerAdapter and CommonInfo, so any other adapter or item type throws
     * ClassCastException.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (Object item : ((RecyclerAdapter<?>) list.getAdapter()).asList()) {
            titles.add(((CommonInfo) item).getTitle());
        }
        return titles;
    }

    /**
     * Depth first and in child order; a view that is INVISIBLE or GONE drops out with its whole
     * subtree, while a visible TextView with empty text still adds "".
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void filterStripeListsOnlyTheMatchingTitles() throws Exception {
        SharedMain main = open(true);
        Stripe drama = null;
        // Keeps the last filter stripe on the home page if there are several.
        for (Stripe stripe : managers.configManager.getPage("home").getStripes()) {
            if (stripe.category instanceof VodStorefrontManager.VodStorefrontFilterStripe) {
                drama = stripe;
            }
        }
        assertNotNull("the stand-in's home page has a filter stripe", drama);
        // the stripe's "see all" opens its list
        main.onAssetClick(drama.category, null, drama);
        final RecyclerView list = main.findViewById(R.id.vod_filters_content_recycler_view);
        assertNotNull(list);
        // The list loads asynchronously, so this polls until the adapter has items instead of
        // idling once.
        waitFor("the filtered list", () -> list.getAdapter().getItemCount() > 0);
        List<String> titles = titles(list);
        assertTrue(titles.toString(), titles.contains("The Quiet Orchard"));
        assertTrue(titles.toString(), titles.contains("Northern Station"));
        assertEquals(titles.toString(), 2, titles.size());
        // a list that loaded shows no error
        assertFalse(texts((View) list.getParent()).contains(main.getString(R.string.critical_server_error)));

        // a second filter from the filters dialog narrows the list further
        main.findViewById(R.id.vod_filters_btn).performClick();
        idle();
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(VodFiltersFragment.TAG)).getView();
        RecyclerView groups = dialog.findViewById(R.id.vod_filter_group_recycler_view);
        // Waits for all three filter groups; the third is then scrolled into view and laid out,
        // because textView only finds views that exist as rows.
        waitFor("the filter groups", () -> groups.getAdapter().getItemCount() == 3);
        groups.scrollToPosition(2);
        idle();
        ((View) textView(dialog, "2020s").getParent()).performClick();
        waitFor("the narrower list", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("The Quiet Orchard"), titles(list));
    }

    /**
     * Returns the first match in depth-first order, or null; contentEquals compares the characters
     * only, so a styled CharSequence still matches plain text.
     */
    private static TextView textView(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Throws AssertionError rather than returning null, so a missing stripe fails the test with
     * the id that was looked for.
     */
    private Stripe stripe(String page, String id) {
        for (Stripe stripe : managers.configManager.getPage(page).getStripes()) {
            if (id.equals(stripe.id)) {
                return stripe;
            }
        }
        throw new AssertionError("no stripe " + id);
    }

    @Test
    public void seriesShowsItsSeasonsAndASeasonItsEpisodes() throws Exception {
        SharedMain main = open(false);
        Stripe series = stripe("ondemand", "st-vod-series");
        PagerPromise<List<?>> pager = series.getPagingPromise();
        pager.checkRefresh();
        CommonInfo station = null;
        // Keeps the last item titled "Northern Station" in the pager's loaded page.
        for (Object item : StandInLogin.await(pager)) {
            if ("Northern Station".equals(((CommonInfo) item).getTitle())) {
                station = (CommonInfo) item;
            }
        }
        assertNotNull(station);
        main.onAssetClick(station, null, series);
        // findViewById returns null until the details page is built, so the null check comes
        // before the cast and the adapter checks.
        waitFor("the seasons", () -> main.findViewById(R.id.details_season_content) != null
                && ((RecyclerView) main.findViewById(R.id.details_season_content)).getAdapter() != null
                && ((RecyclerView) main.findViewById(R.id.details_episode_content)).getAdapter() != null);
        RecyclerView seasons = main.findViewById(R.id.details_season_content);
        RecyclerView episodes = main.findViewById(R.id.details_episode_content);
        assertEquals(Arrays.asList("Season 1", "Season 2"), texts(seasons));
        // Each episode row gives its numbered title followed by an empty visible TextView, hence
        // the "" after every title.
        assertEquals(Arrays.asList("1. Arrival", "", "2. Whiteout", "", "3. Signal", ""), texts(episodes));
        // the second season shows its own episodes
        seasons.getChildAt(1).performClick();
        waitFor("the second season", () -> ((RecyclerView) main.findViewById(R.id.details_episode_content)).getAdapter().getItemCount() == 2);
        // the switch folds the episode list; its title opens it again
        main.findViewById(R.id.details_episode_title).performClick();
        idle();
        assertEquals(Arrays.asList("1. Thaw", "", "2. Fault Line", ""), texts(main.findViewById(R.id.details_episode_content)));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void filmShowsItsOtherAiringsAsWaysToWatch() throws Exception {
        SharedMain main = open(false);
        TvChannel movieMax = null;
        // Keeps the last channel whose call sign is "MMX"; if none exists, movieMax stays null and
        // is passed on as is.
        for (TvChannel channel : managers.epg.getChannelLineup()) {
            if ("MMX".equals(channel.getCallSign())) {
                movieMax = channel;
            }
        }
        // the channel's films repeat, each aired again in the last day and the next two; the film
        // on now, or the next one when alice's rating locks it (and so its airings)
        TvProgram film = StandInLogin.await(managers.epg.promiseCurrentProgram(movieMax));
        // When the current film is restricted, a time just past its end is asked for instead,
        // which falls within the program that follows; that one is then opened.
        if (film.isRestricted()) {
            film = StandInLogin.await(managers.epg.promiseProgram(movieMax, film.getEndDateTime() + 1000));
        }
        main.onAssetClick(film, null, null);
        // The sources section must exist and be shown, and its inner list must have laid-out tiles
        // before getChildAt(0) can be read.
        waitFor("the other ways to watch", () -> main.findViewById(R.id.details_sources) != null
                && main.findViewById(R.id.details_sources).isShown() && waysToWatch(main).getChildCount() > 0);
        View tile = waysToWatch(main).getChildAt(0);
        assertEquals("MMX", ((TextView) tile.findViewById(R.id.source_channel_callsign)).getText().toString());
        // the airing's day and hour, as "Yesterday" and " 7:00 AM"
        assertTrue(((TextView) tile.findViewById(R.id.source_time_value_day)).length() > 0);
        assertTrue(((TextView) tile.findViewById(R.id.source_time_value_hour)).length() > 0);
    }

    private static RecyclerView waysToWatch(SharedMain main) {
        // The other airings are the rows of the stripe list nested inside the sources section.
        return main.findViewById(R.id.details_sources).findViewById(R.id.stripe_recycler_view);
    }

    /** The search field the toolbar's search opens on the search page. */
    private static SearchView openSearch(SharedMain main) {
        // Takes the first Toolbar found in the window; performIdentifierAction runs the search
        // item as if tapped, and idle lets the page switch complete before the action view is
        // read.
        Menu toolbar = find(main.getWindow().getDecorView(), Toolbar.class).getMenu();
        toolbar.performIdentifierAction(R.id.main_menu_search, 0);
        idle();
        return (SearchView) toolbar.findItem(R.id.search_menu_item).getActionView();
    }

    /** The titles of the items the stripes of a page list. */
    private static List<String> stripeItems(View view) {
        List<String> titles = new ArrayList<>();
        // Only a RecyclerView backed by StripeItemAdapter adds titles, read from its whole adapter
        // list; any other RecyclerView is walked as a ViewGroup, and a stripe list's own children
        // are not walked.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof StripeItemAdapter) {
            titles.addAll(titles((RecyclerView) view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                titles.addAll(stripeItems(((ViewGroup) view).getChildAt(i)));
            }
        }
        return titles;
    }

    @Test
    public void searchFindsATitleByAWordAndNothingForAnUnknownWord() throws Exception {
        SharedMain main = open(false);
        // the toolbar's search opens the search page with its field open, ready to type
        SearchView search = openSearch(main);
        assertTrue(main.getCurrentFragment() instanceof SearchFragment);
        assertTrue(search.findViewById(androidx.appcompat.R.id.search_src_text).isShown());
        // true submits the query, the same as pressing search on the keyboard.
        search.setQuery("orchard", true);
        // The same page view is used for both queries, so the second search must update this
        // fragment in place for the later checks to hold.
        View page = main.getCurrentFragment().getView();
        waitFor("the results", () -> !stripeItems(page).isEmpty());
        assertEquals(Arrays.asList("The Quiet Orchard"), stripeItems(page));

        search.setQuery("zebra", true);
        // rowTexts scrolls every row into view; the wait ends once the no-results text appears
        // exactly four times across them.
        waitFor("no results", () -> Collections.frequency(rowTexts(page), main.getString(R.string.search_no_results)) == 4);
        assertEquals(0, stripeItems(page).size());

        // the system search asks the app's suggestions provider (off the main thread, as a binder
        // call would), which searches the same roots
        assertEquals(Arrays.asList("The Quiet Orchard"), suggestions(main, "orchard"));
        assertEquals(0, suggestions(main, "zebra").size());
    }

    @Test
    public void onATabletASearchForALoneQuoteShowsTheSearchPage() throws Exception {
        SharedMain main = open(true);
        SearchView search = openSearch(main);
        // a tablet titles the page with the query less a pair of surrounding quotes: a lone quote is both
        search.setQuery("\"", true);
        idle();
        assertTrue(main.getCurrentFragment() instanceof SearchFragment);
        // The argument keeps the query exactly as typed, even though the tablet strips a
        // surrounding pair of quotes from the page title.
        assertEquals("\"", main.getCurrentFragment().getArguments().getString(SearchFragment.SEARCH_QUERY));
    }

    /** The texts of each row of the page's list, scrolled to in turn (only rows on screen are laid out). */
    private static List<String> rowTexts(View page) {
        // The first RecyclerView found is the page's outer list of rows.
        RecyclerView rows = find(page, RecyclerView.class);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // scrollToPosition only marks the target, so layOut is needed before a holder for
            // position i exists; rows still without a holder are skipped.
            rows.scrollToPosition(i);
            layOut(rows);
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
            if (row != null) {
                texts.addAll(texts(row.itemView));
            }
        }
        // Scrolls back to the top, so the page is left as it was for the next check.
        rows.scrollToPosition(0);
        layOut(rows);
        return texts;
    }

    /**
     * Forces a measure and layout at the view's current size and bounds, which makes a
     * RecyclerView bind the rows for its scroll position without waiting for a frame.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private static List<String> suggestions(SharedMain main, String query) throws Exception {
        Uri uri = Uri.parse("content://" + main.getString(R.string.search_provider_authority) + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "?" + SearchManager.SUGGEST_PARAMETER_LIMIT + "=5");
        FutureTask<List<String>> task = new FutureTask<>(() -> {
            List<String> titles = new ArrayList<>();
            // The query text goes in as the selection argument; column 0 of each row is read as
            // the suggestion's title, and the try block closes the cursor.
            try (Cursor cursor = main.getContentResolver().query(uri, null, " ?", new String[] {query}, null)) {
                while (cursor.moveToNext()) {
                    titles.add(cursor.getString(0));
                }
            }
            return titles;
        });
        // Runs the query on a separate thread, and task.get rethrows any failure in it wrapped in
        // an ExecutionException.
        new Thread(task).start();
        waitFor("the suggestions", task::isDone);
        return task.get();
    }

    @Test
    public void settingsSetTheDecoderAndTheirAboutScreenShowsTheVersion() throws Exception {
        SharedMain main = open(false);
        Menu menu = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        // Selects the settings entry through the drawer controller directly, without opening the
        // drawer.
        main.getDrawerController().onNavigationItemSelected(menu.findItem(R.id.drawer_menu_settings));
        idle();
        assertTrue(main.getCurrentFragment() instanceof SettingsFragment);
        String summary = ((TextView) main.findViewById(R.id.about_summary)).getText().toString();
        // The summary row's text ends with the app version, matching the one checked on the about
        // screen.
        assertTrue(summary, summary.endsWith(" 2.5.0"));

        // the decoder type chosen in the settings is the one the player is told to use
        assertFalse(ItvSession.getInstance().isSoftwareDecoderEnabled());
        main.findViewById(R.id.decoder_row).performClick();
        idle();
        // The newest dialog is the decoder chooser the row opened; nothing changes until the
        // positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.radio_software)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ItvSession.getInstance().isSoftwareDecoderEnabled());

        main.findViewById(R.id.about_row).performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof AboutFragment);
        assertEquals("2.5.0", ((TextView) main.findViewById(R.id.fm_about_app_version_tv)).getText().toString());
        // The build number is compared as an exact string.
        assertEquals("10235_7a53fb6f2", ((TextView) main.findViewById(R.id.fm_about_build_number_tv)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fm_about_app_version_row).getVisibility());
    }

    @Test
    public void appLibraryListsTheConfiguredAppsAndAClickLaunchesOne() throws Exception {
        SharedMain main = open(false);
        Menu menu = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        main.getDrawerController().onNavigationItemSelected(menu.findItem(R.id.drawer_menu_other));
        View page = main.getCurrentFragment().getView();
        waitFor("the apps", () -> !stripeItems(page).isEmpty());
        RecyclerView apps = find(page, RecyclerView.class);
        // Steps into the first row's nested RecyclerView, level by level, until it reaches the
        // list backed by AppLibraryAdapter.
        while (!(apps.getAdapter() instanceof AppLibraryAdapter)) {
            apps = find((ViewGroup) apps.getChildAt(0), RecyclerView.class);
        }
        List<String> names = new ArrayList<>();
        for (CommonInfo app : ((AppLibraryAdapter) apps.getAdapter()).asList()) {
            // Each app's English name is read with the "eng" language code.
            names.add(((AppLibraryItem) app).getName("eng"));
        }
        // the set-top box's app is not for this device
        assertEquals(Arrays.asList("Weather", "Radio"), names);

        // The second laid-out tile is "Radio", per the list checked above.
        apps.getChildAt(1).performClick();
        idle();
        // Robolectric records started activities instead of launching them; this reads the one the
        // click started.
        Intent launched = shadowOf(main).getNextStartedActivity();
        assertNotNull(launched);
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals("https://radio.example.com/app", launched.getDataString());
    }

    @Test
    public void movieShowsSimilarTitlesAndItsGenreChipSearchesTheGenre() throws Exception {
        SharedMain main = open(false);
        // orchard stays null if the first page of movies does not contain the title.
        Stripe movies = stripe("ondemand", "st-vod-movies");
        PagerPromise<List<?>> pager = movies.getPagingPromise();
        pager.checkRefresh();
        CommonInfo orchard = null;
        for (Object item : StandInLogin.await(pager)) {
            if ("The Quiet Orchard".equals(((CommonInfo) item).getTitle())) {
                orchard = (CommonInfo) item;
            }
        }
        main.onAssetClick(orchard, null, movies);
        waitFor("the similar titles", () -> main.findViewById(R.id.details_similar) != null
                && !stripeItems(main.findViewById(R.id.details_similar)).isEmpty());
        // the stand-in's similar list of the movie, then the titles sharing a genre
        assertEquals(Arrays.asList("Iron Meridian", "Paper Comets", "Northern Station"), stripeItems(main.findViewById(R.id.details_similar)));

        // The genre chip is found by its label, and clicking it opens a search page for that
        // genre.
        textView(main.getCurrentFragment().getView(), "Family").performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof SearchFragment);
        View page = main.getCurrentFragment().getView();
        waitFor("the genre's titles", () -> !stripeItems(page).isEmpty());
        // Lists only the titles that share the genre, in the order the page's stripes give them.
        assertEquals(Arrays.asList("The Quiet Orchard", "Paper Comets"), stripeItems(page));
    }
}
