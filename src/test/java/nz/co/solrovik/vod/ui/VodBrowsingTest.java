/*
 * Drives the VOD browsing screens under Robolectric against the local backend. The screen is 599
 * dp wide and 4000 dp tall, so long lists lay out most of their items, which matters because the
 * helpers read only laid-out children. Each test signs in, sometimes seeds the viewer's watchlist
 * or a bookmark through the app's own calls, then opens the VOD home as a restart with the session
 * stored. From there it reaches screens through the drawer, rails, tabs, filters and search. texts
 * gathers the text of every visible TextView in a view tree. waitForTexts and waitForTitles idle
 * the app until the wanted text shows, and report what was shown when they time out.
 */
package nz.co.solrovik.vod.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.Backend;
import nz.co.solrovik.skyconrad.AppFlow;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import io.reactivex.Single;
import nz.co.solrovik.skyconrad.network.retrofit.request.GetMPXTokenRequest;
import nz.co.solrovik.skyconrad.network.retrofit.request.UpdateBookmarkRequest;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.data.rest.dto.UpdateBookmarkRequestDTO;
import nz.co.solrovik.vod.playervod.Media;
import nz.co.solrovik.vod.playervod.VODPlayerActivity;
import nz.co.solrovik.vod.ui.catchup.CatchUpActivity;
import nz.co.solrovik.vod.ui.catchup.CatchUpContainerFragment;
import nz.co.solrovik.vod.ui.catchup.CatchUpFragment;
import nz.co.solrovik.vod.ui.catchupfilter.VodFilterActivity;
import nz.co.solrovik.vod.ui.home.FeaturedLinkViewActivity;
import nz.co.solrovik.vod.ui.home.NavigationTarget;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;
import nz.co.solrovik.vod.ui.programdetails.ProgramDetailsActivity;
import nz.co.solrovik.vod.ui.search.VODSearchActivity;

/** The VOD screens as the signed-in test viewer reaches them from the VOD home, against the backend's catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w599dp-h4000dp")
public class VodBrowsingTest {

    private Backend backend;
    private LoginActivity login;
    /**
     * Set by openHome. openSection and the tests that read rails or started intents use it, so
     * openHome must come first.
     */
    private VODHomeActivity home;
    /**
     * Every screen built through launch, kept so stopBackend can take each one down after the
     * test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() {
        backend = Backend.startForApp();
        login = AppFlow.signIn();
    }

    @After
    public void stopBackend() {
        // screens left open would go on hearing the app's events in the next test
        for (ActivityController<?> screen : opened) {
            // Pause, stop and destroy, in the order the lifecycle requires.
            screen.pause().stop().destroy();
        }
        backend.shutdown();
    }

    private <A extends Activity> A launch(Class<A> screen, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The VOD home, as the app opens it when started again with the viewer's session stored. */
    private VODHomeActivity openHome() {
        // startApp returns the intent the app starts on launch. Checking it opens the VOD home
        // shows the stored session skipped sign-in.
        Intent intent = AppFlow.startApp();
        assertEquals(VODHomeActivity.class.getName(), intent.getComponent().getClassName());
        home = launch(VODHomeActivity.class, intent);
        return home;
    }

    private Fragment openSection(NavigationTarget target, String fragment) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Runs the drawer item just as a tap in the drawer would.
        nav.getMenu().performIdentifierAction(target.getId(), 0);
        // Waits until the container holds a resumed fragment whose class has the given simple
        // name. The name is matched as a string, so a renamed class fails here.
        AppFlow.idleUntil(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return f != null && f.isResumed() && f.getClass().getSimpleName().equals(fragment);
        });
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void drawerOpensEachSection() {
        openHome();
        // each section with a text it shows from the backend's data or for an empty list (the live
        // TV screen's are the live tests')
        String[][] sections = {
                {"LIVE", "LiveTvFragment", null},
                {"WATCHLIST", "WatchlistFragment", "Your watchlist is empty."},
                {"TV_GUIDE", "EPGGridFragment", "Looking for a complete list of Northstar channels?\nDownload our Electronic Programme Guide"},
                {"ON_DEMAND", "CatchUpFragment", "Harbour Patrol"},
                {"DOWNLOADS", "DownloadsFragment", "Find content to download"},
                {"SETTINGS", "SettingsFragment", "Alex Tane"},
                {"HOME", "HomeFragment", "FEATURED"}};
        for (String[] section : sections) {
            Fragment shown = openSection(NavigationTarget.valueOf(section[0]), section[1]);
            if (section[2] != null) {
                // Null texts are skipped.
                waitForTexts(shown.getView(), section[2]);
            }
        }
    }

    @Test
    public void homeRailsFillFromCatalogueAndFeed() {
        // What the viewer did on another device: three titles on the watchlist (the phone's
        // threshold for its rail) and an episode watched part-way.
        for (String id : new String[] {"M1002", "S2002", "S2003"}) {
            // Three titles are added one at a time, and each waits for success before the next.
            addToWatchlist(id);
        }
        String mpxToken = AppFlow.await(subscribe(new GetMPXTokenRequest(login).getData())).getToken();
        // Stores a bookmark of 600_000 ms (10 min) into 2_580_000 ms (43 min) for episode E2001-2
        // of series S2001. This is what feeds Continue watching.
        AppFlow.await(subscribe(new UpdateBookmarkRequest(login, mpxToken,
                new UpdateBookmarkRequestDTO(600_000, 2_580_000, "E2001-2", "S2001")).getData()));

        openHome();
        RecyclerView rails = home.findViewById(R.id.rails_list);
        // Waits for every rail title before any rail is looked up, since rail only finds rows that
        // are laid out.
        waitForTexts(rails, "FEATURED", "WATCH TV", "MOVIES", "TV SHOWS", "Watchlist", "Continue watching", "BOX SETS", "SPORT");

        assertTrue(texts(rail(rails, "MOVIES")).containsAll(Arrays.asList("The Long Harbour", "Paper Kites")));
        assertTrue(texts(rail(rails, "Watchlist")).containsAll(Arrays.asList("Paper Kites", "Coastline", "Rugby Weekly")));
        List<String> continueWatching = texts(rail(rails, "Continue watching"));
        // The rail item shows the series title and its PG rating.
        assertTrue(continueWatching.toString(), continueWatching.containsAll(Arrays.asList("Harbour Patrol", "PG")));

        RecyclerView featured = rail(rails, "FEATURED");
        assertEquals(3, featured.getAdapter().getItemCount());
        // The last featured item is scrolled to so its view is laid out, because texts reads only
        // laid-out children.
        featured.scrollToPosition(2);
        AppFlow.idleUntil(() -> texts(featured).contains("This week on Harbour"));
        // The click goes to the item's carousel layout, not the item root.
        clickChildWithText(featured, "This week on Harbour", R.id.carosalLayout);
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(FeaturedLinkViewActivity.class.getName(), link.getComponent().getClassName());
        FeaturedLinkViewActivity page = launch(FeaturedLinkViewActivity.class, link);
        // The link page loads the backend's page in its web view.
        assertEquals(backend.url() + "/web/whats-on", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        RecyclerView movies = rail(rails, "MOVIES");
        // The last item of the movies rail is the one that opens the full catalogue.
        movies.scrollToPosition(movies.getAdapter().getItemCount() - 1);
        AppFlow.idleUntil(() -> movies.findViewHolderForAdapterPosition(movies.getAdapter().getItemCount() - 1) != null);
        movies.findViewHolderForAdapterPosition(movies.getAdapter().getItemCount() - 1).itemView.performClick();
        Intent viewMore = shadowOf(home).getNextStartedActivity();
        assertEquals(CatchUpActivity.class.getName(), viewMore.getComponent().getClassName());
        CatchUpActivity catchUp = launch(CatchUpActivity.class, viewMore);
        waitForTitles(grid(catchUp.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "movies"),
                "The Long Harbour", "Paper Kites");
        // Index 1 is the Movies tab, the second of the labels checked in the next test.
        assertEquals(1, ((TabLayout) catchUp.findViewById(R.id.tabs)).getSelectedTabPosition());

        clickChildWithText(rail(rails, "Continue watching"), "Harbour Patrol", 0);
        Intent details = shadowOf(home).getNextStartedActivity();
        // The episode bookmarked above opens the series details with the episode as subContentid.
        assertEquals("S2001", details.getStringExtra("contentid"));
        assertEquals("E2001-2", details.getStringExtra("subContentid"));
    }

    @Test
    public void onDemandTabsSortAndFilterTheCatalogue() {
        openHome();
        Fragment onDemand = openSection(NavigationTarget.ON_DEMAND, "CatchUpFragment");
        assertEquals(Arrays.asList("TV Shows", "Movies", "Sport", "Box Sets", "Kids"), texts(onDemand.getView().findViewById(R.id.tabs)));
        waitForTitles(grid(onDemand, "tvshows"), "Harbour Patrol");

        ((TabLayout) onDemand.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting tab 1 sets the static CatchUpFragment.currentOpenedFragment to "movies".
        assertEquals("movies", CatchUpFragment.currentOpenedFragment);
        View movies = page(onDemand, "movies");
        RecyclerView grid = movies.findViewById(R.id.sportsGrid);
        // latest first, then A-Z, Z-A on a second tap, and the one that expires first
        waitForTitles(grid, "The Long Harbour", "Paper Kites");
        movies.findViewById(R.id.azSortFilterView).performClick();
        waitForTitles(grid, "Paper Kites", "The Long Harbour");
        movies.findViewById(R.id.azSortFilterView).performClick();
        // The second tap switches the label to Z-A, and the order reverses.
        assertEquals("Z-A", ((TextView) movies.findViewById(R.id.textViewSortAZ)).getText().toString());
        waitForTitles(grid, "The Long Harbour", "Paper Kites");
        movies.findViewById(R.id.lastChanceFilterView).performClick();
        // Last chance orders by first expiry, which puts The Long Harbour first.
        waitForTitles(grid, "The Long Harbour", "Paper Kites");

        movies.findViewById(R.id.filterButtonView).performClick();
        // The filter screen is started for a result from the home activity that hosts the grid, so
        // the result must be handed back to home.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        VodFilterActivity filters = Robolectric.buildActivity(VodFilterActivity.class, request).setup().get();
        RecyclerView options = filters.findViewById(R.id.filter_main_list);
        waitForTexts(options, "All Genres", "All Channels", "All Ratings");
        // Tapping All Genres replaces the top list with the genres to pick from.
        clickChildWithText(options, "All Genres", 0);
        waitForTexts(options, "All Genres", "Drama", "Family");
        clickChildWithText(options, "Family", 0);
        // Picking a genre finishes the filter screen at once.
        assertTrue(filters.isFinishing());
        // Hands the filter's result code and intent to home, as the system would when the filter
        // finishes.
        shadowOf(home).receiveResult(request, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        assertEquals("Family", ((TextView) movies.findViewById(R.id.textViewSelFilter)).getText().toString());
        waitForTitles(grid, "Paper Kites");

        movies.findViewById(R.id.imageViewCloseFilter).performClick();
        // Closing the chosen filter hides the selection row, and the grid returns to both titles.
        assertEquals(View.GONE, movies.findViewById(R.id.selFiterView).getVisibility());
        waitForTitles(grid, "The Long Harbour", "Paper Kites");
    }

    @Test
    public void aChannelGroupFilterKeepsOnlyThatGroupsTitles() {
        openHome();
        Fragment onDemand = openSection(NavigationTarget.ON_DEMAND, "CatchUpFragment");
        ((TabLayout) onDemand.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        View movies = page(onDemand, "movies");
        RecyclerView grid = movies.findViewById(R.id.sportsGrid);
        waitForTitles(grid, "The Long Harbour", "Paper Kites");

        movies.findViewById(R.id.filterButtonView).performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        VodFilterActivity filters = Robolectric.buildActivity(VodFilterActivity.class, request).setup().get();
        RecyclerView options = filters.findViewById(R.id.filter_main_list);
        clickChildWithText(options, "All Channels", 0);
        waitForTexts(options, "All Channels", "Entertainment Channels", "Lifestyle Channels");
        // Paper Kites is on channel 004, one of the Entertainment group's; The Long Harbour on 002, in no group
        clickChildWithText(options, "Entertainment Channels", 0);
        // The result is handed back the same way as the genre pick above.
        shadowOf(home).receiveResult(request, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        assertEquals("Entertainment Channels", ((TextView) movies.findViewById(R.id.textViewSelFilter)).getText().toString());
        waitForTitles(grid, "Paper Kites");
    }

    @Test
    public void programDetailsShowEpisodesWatchlistAndMoreFromTheChannel() {
        openHome();
        RecyclerView rails = home.findViewById(R.id.rails_list);
        waitForTexts(rails, "TV SHOWS");
        clickChildWithText(rail(rails, "TV SHOWS"), "Harbour Patrol", 0);
        ProgramDetailsActivity details = launch(ProgramDetailsActivity.class, shadowOf(home).getNextStartedActivity());

        // the season opens at its latest episode
        assertEquals("HARBOUR PATROL SEASON 1", text(details, R.id.textProgramTitle));
        // The season opens at Episode 3, the last in the list of episodes.
        assertEquals("EPISODE 3: NIGHT WATCH", text(details, R.id.textProgramSubTitle));
        assertEquals("45 min", text(details, R.id.textViewduration));
        assertEquals("A cargo ship loses power at the wharf.", text(details, R.id.textViewSynopsis));
        RecyclerView episodes = details.findViewById(R.id.episodesRecyclerView);
        waitForTexts(episodes, "Storm Warning", "Lost Dinghy", "Night Watch");
        // Only laid-out rows are searched, and the click goes to the episode title's text view.
        for (int i = 0; i < episodes.getChildCount(); i++) {
            TextView title = episodes.getChildAt(i).findViewById(R.id.episode_title_text);
            if (title.getText().toString().equals("Storm Warning")) {
                title.performClick();
            }
        }
        assertEquals("EPISODE 1: STORM WARNING", text(details, R.id.textProgramSubTitle));
        assertEquals("A yacht is caught in a southerly.", text(details, R.id.textViewSynopsis));

        View watchlist = details.findViewById(R.id.watchListButton);
        // The content description holds the watchlist state as "true" or "false".
        assertEquals("false", watchlist.getContentDescription());
        watchlist.performClick();
        // Waiting for isEnabled as well means the button is ready before the second tap removes
        // the title again.
        AppFlow.idleUntil(() -> "true".equals(watchlist.getContentDescription()) && watchlist.isEnabled());
        watchlist.performClick();
        AppFlow.idleUntil(() -> "false".equals(watchlist.getContentDescription()) && watchlist.isEnabled());

        View moreFrom = details.findViewById(R.id.moreProgramsView);
        waitForTexts(moreFrom, "More from HARBOUR ONE", "Coastline");
        clickChildWithText(details.findViewById(R.id.moreProgramsRecyclerView), "Coastline", 0);
        // Coastline's details are opened with content id S2002.
        assertEquals("S2002", shadowOf(details).getNextStartedActivity().getStringExtra("contentid"));

        details.findViewById(R.id.playButton).performClick();
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals(VODPlayerActivity.class.getName(), play.getComponent().getClassName());
        Media media = (Media) play.getSerializableExtra("CONTENT_TO_PLAY");
        // Play follows the episode picked above, E2001-1, not the latest one. The media id is the
        // content id with a "MEDIA-" prefix.
        assertEquals("E2001-1", media.contentId);
        assertEquals("MEDIA-E2001-1", media.mediaID);
    }

    @Test
    public void theHomeWatchlistRailWaitsForThreeTitlesOnAPhone() {
        addToWatchlist("M1002");
        addToWatchlist("S2002");
        openHome();
        RecyclerView rails = home.findViewById(R.id.rails_list);
        // MOVIES and SPORT are awaited first, so the rails have loaded before the absence of a
        // Watchlist rail is checked.
        waitForTexts(rails, "MOVIES", "SPORT");
        assertFalse(texts(rails).contains("Watchlist"));

        addToWatchlist("S2003");
        // The third title is added with home still open, and the rail appears without reopening
        // it.
        waitForTexts(rails, "Watchlist", "Rugby Weekly");
    }

    @Test
    public void backOnTheFilterScreenStepsBackThenLeavesTheGridAsItWas() {
        openHome();
        Fragment onDemand = openSection(NavigationTarget.ON_DEMAND, "CatchUpFragment");
        View shows = page(onDemand, "tvshows");
        RecyclerView grid = shows.findViewById(R.id.sportsGrid);
        waitForTitles(grid, "Harbour Patrol");
        shows.findViewById(R.id.filterButtonView).performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        VodFilterActivity filters = Robolectric.buildActivity(VodFilterActivity.class, request).setup().get();
        RecyclerView options = filters.findViewById(R.id.filter_main_list);
        clickChildWithText(options, "All Ratings", 0);
        waitForTexts(options, "G", "PG", "M", "R16", "R18");

        // The first back returns from the ratings to the top list and keeps the filter screen
        // open.
        filters.onBackPressed();
        waitForTexts(options, "All Genres", "All Channels", "All Ratings");
        assertFalse(filters.isFinishing());
        filters.onBackPressed();
        assertTrue(filters.isFinishing());
        // The second back finishes it with RESULT_CANCELED. Handing that back to home must leave
        // the grid unfiltered.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filters).getResultCode());
        shadowOf(home).receiveResult(request, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        assertEquals(View.GONE, shows.findViewById(R.id.selFiterView).getVisibility());
        waitForTitles(grid, "Harbour Patrol");
    }

    @Test
    public void watchlistScreenListsTheViewersTitlesNewestFirst() {
        addToWatchlist("S2003");
        addToWatchlist("M1001");
        openHome();
        Fragment watchlist = openSection(NavigationTarget.WATCHLIST, "WatchlistFragment");
        RecyclerView grid = watchlist.getView().findViewById(R.id.watchlist_grid);

        // M1001 was added last, so The Long Harbour comes before Rugby Weekly.
        waitForTitles(grid, "The Long Harbour", "Rugby Weekly");
        assertEquals(View.GONE, watchlist.getView().findViewById(R.id.watchlist_empty).getVisibility());
        clickChildWithText(grid, "Rugby Weekly", 0);
        assertEquals("S2003", shadowOf(home).getNextStartedActivity().getStringExtra("contentid"));
    }

    @Test
    public void vodSearchGroupsTheMatchingTitlesAndOpensOne() {
        openHome();
        openSection(NavigationTarget.ON_DEMAND, "CatchUpFragment");
        // The search icon sits in the action bar's custom view.
        home.getSupportActionBar().getCustomView().findViewById(R.id.imageView_search).performClick();
        VODSearchActivity search = launch(VODSearchActivity.class, shadowOf(home).getNextStartedActivity());

        EditText field = search.findViewById(R.id.vod_search_field);
        field.setText("lighthouse");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A term with no match shows the empty view.
        assertEquals(View.VISIBLE, search.findViewById(R.id.vod_search_empty).getVisibility());
        field.setText("harbour");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = search.findViewById(R.id.vod_search_results);
        waitForTexts(results, "Movies", "The Long Harbour", "TV Shows", "Harbour Patrol");
        // the group headers, named as the On Demand tabs, stand light on the screen's dark background
        assertEquals(search.getColor(R.color.snowwhite), ((TextView) results.getChildAt(0).findViewById(R.id.title_text)).getCurrentTextColor());
        assertEquals(View.GONE, search.findViewById(R.id.vod_search_empty).getVisibility());

        clickChildWithText(results, "Harbour Patrol", 0);
        Intent details = shadowOf(search).getNextStartedActivity();
        assertEquals(ProgramDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("S2001", details.getStringExtra("contentid"));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The page of the On Demand tab of this type. */
    private static View page(Fragment onDemand, String type) {
        // AppFlow.await is given a lookup that yields null until some child fragment has that
        // KEY_TYPE argument and has created its view.
        return AppFlow.await(() -> onDemand.getChildFragmentManager().getFragments().stream()
                .filter(f -> type.equals(f.getArguments().getString(CatchUpContainerFragment.KEY_TYPE)) && f.getView() != null)
                .map(Fragment::getView).findFirst().orElse(null));
    }

    private static RecyclerView grid(Fragment onDemand, String type) {
        return page(onDemand, type).findViewById(R.id.sportsGrid);
    }

    /** Runs the app until the grid shows these titles, in this order. */
    static void waitForTitles(RecyclerView grid, String... titles) {
        try {
            // Equality means exactly these titles, in this order, and no others among the laid-out
            // children.
            AppFlow.idleUntil(() -> titles(grid).equals(Arrays.asList(titles)));
        } catch (AssertionError e) {
            // Rethrows with the titles shown at the time, so a failure tells what the grid held.
            throw new AssertionError("shown: " + titles(grid), e);
        }
    }

    static List<String> titles(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        // Only laid-out children are read, so items scrolled out of view are missing from the
        // list.
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.textViewTitle)).getText().toString());
        }
        return out;
    }

    private void addToWatchlist(String id) {
        boolean[] done = new boolean[1];
        // The callback sets the flag only on success, so a failed add leaves it false and the wait
        // fails.
        UserManager.getInstance(login).addToWatchlist((success, message) -> done[0] = success, id);
        AppFlow.idleUntil(() -> done[0]);
    }

    private static <T> Supplier<T> subscribe(Single<T> single) {
        // One slot, so the subscriber lambda can store the value. The supplier returns null until
        // the Single has emitted.
        Object[] result = new Object[1];
        single.subscribe(value -> result[0] = value);
        // The unchecked cast is sound because only values of type T are stored in the slot.
        @SuppressWarnings("unchecked") Supplier<T> value = () -> (T) result[0];
        return value;
    }

    /** The horizontal list of the home rail with this title. */
    static RecyclerView rail(RecyclerView rails, String title) {
        for (int i = 0; i < rails.getChildCount(); i++) {
            View row = rails.getChildAt(i);
            // The title view may hold any CharSequence, so String.valueOf turns it into a string
            // before comparing.
            if (title.equals(String.valueOf(((TextView) row.findViewById(R.id.vod_rail_title)).getText()))) {
                return row.findViewById(R.id.featured_recycler_view);
            }
        }
        // The error lists every visible text of the rails, which shows which rails had loaded.
        throw new AssertionError("no rail " + title + " in " + texts(rails));
    }

    /** Clicks the item of the list that shows this text (or its view with the id, when not 0). */
    static void clickChildWithText(RecyclerView list, String text, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // The first laid-out item whose visible texts include the text is clicked. With id 0
            // the whole item is clicked, otherwise its child view with that id.
            if (texts(item).contains(text)) {
                (id == 0 ? item : item.findViewById(id)).performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + texts(list));
    }

    /** Runs the app until the view shows each of the texts. */
    static void waitForTexts(View view, String... wanted) {
        try {
            AppFlow.idleUntil(() -> texts(view).containsAll(Arrays.asList(wanted)));
        } catch (AssertionError e) {
            throw new AssertionError("shown: " + texts(view), e);
        }
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is GONE or INVISIBLE adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Any TextView, buttons included, adds its own text. A ViewGroup adds its children's texts
        // in child order, and other views add nothing.
        if (view instanceof TextView) {
            out.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
