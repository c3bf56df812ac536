/*
 * Searches the locally stored catalogue from a text field. Each keyboard action runs search, which
 * loads every Content through ContentDao, keeps the case-insensitive matches and groups them by
 * section, in the order each section is first seen. The groups go to a SearchResultListAdapter
 * subclass whose rows show the chosen title and pass the result's id to ProgramDetailsActivity on
 * tap. The empty view shows only after a non-blank query that matched nothing.
 */
package nz.co.solrovik.vod.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skygoepgshared.search.SearchResultListAdapter;
import nz.co.solrovik.skygoepgshared.search.models.SearchResultListEventItem;
import nz.co.solrovik.skygoepgshared.search.network.SearchResultEvent;
import nz.co.solrovik.skygoepgshared.search.network.SearchResultGroup;
import nz.co.solrovik.skygoepgshared.ui.collapsiblelist.models.CollapsibleListItem;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.ui.programdetails.ProgramDetailsActivity;

/**
 * The on-demand catalogue search (the EPG search is SearchActivity): the synced titles whose title, series title
 * or synopsis holds the query, grouped by catalogue section. A result opens its details.
 */
public class VODSearchActivity extends AppCompatActivity {

    /**
     * Created with the activity and attached to the list in onCreate; search hands it a new set of
     * groups on each run.
     */
    private final ResultListAdapter adapter = new ResultListAdapter();
    private TextView emptyView;

    public static void push(Context context) {
        context.startActivity(new Intent(context, VODSearchActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView results = findViewById(R.id.vod_search_results);
        results.setLayoutManager(new LinearLayoutManager(this));
        results.setAdapter(adapter);
        emptyView = findViewById(R.id.vod_search_empty);

        EditText field = findViewById(R.id.vod_search_field);
        // Any editor action, whatever its actionId, runs the search, and returning true consumes
        // the event.
        field.setOnEditorActionListener((view, actionId, keyEvent) -> {
            search(view.getText().toString());
            return true;
        });
    }

    void search(String query) {
        // Both the query and the fields are lower-cased with Locale.ROOT, so matching does not
        // depend on the device locale. A query that trims to empty skips the scan and yields no
        // groups.
        String text = query.trim().toLowerCase(Locale.ROOT);
        // LinkedHashMap keeps sections in the order their first match appears in getAllContent,
        // and that becomes the group order.
        Map<String, List<SearchResultEvent>> sections = new LinkedHashMap<>();
        if (!text.isEmpty()) {
            // Each search reads all content through a new ContentDao on the thread that delivers
            // the editor action.
            for (Content content : new ContentDao().getAllContent()) {
                if (holds(content.getTitle(), text) || holds(content.getSeriesTitle(), text) || holds(content.getSynopsis(), text)) {
                    // A null section is grouped under the empty key, which sectionName then
                    // returns unchanged.
                    String section = content.getSection() == null ? "" : content.getSection();
                    if (!sections.containsKey(section)) {
                        sections.put(section, new ArrayList<>());
                    }
                    sections.get(section).add(toResult(content));
                }
            }
        }
        List<SearchResultGroup> groups = new ArrayList<>();
        for (Map.Entry<String, List<SearchResultEvent>> section : sections.entrySet()) {
            groups.add(new SearchResultGroup(sectionName(section.getKey()), section.getValue()));
        }
        adapter.setData(groups.toArray());
        // Shown only when a real query found nothing. For example, "  " trims to empty and hides
        // the view, while "zzz" with no matches shows it.
        emptyView.setVisibility(!text.isEmpty() && groups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** The section as the On Demand tabs name it; a section they have no tab for keeps its key. */
    private String sectionName(String section) {
        // A switch on a null String would throw, but search never passes null because it maps null
        // sections to "".
        switch (section) {
            case Content.TV_SHOW_SECTION:
                return getString(R.string.title_tvshows_catch_up);
            case Content.MOVIE_SECTION:
                return getString(R.string.title_movies_catch_up);
            case Content.SPORT_SECTION:
                return getString(R.string.title_sports_catch_up);
            case Content.BOXSETS_SECTION:
                return getString(R.string.title_boxsets_catch_up);
            case Content.KIDS_SECTION:
                return getString(R.string.title_kids_catch_up);
            default:
                return section;
        }
    }

    /**
     * Only the field is lower-cased here; search has already lower-cased text. A null field never
     * matches.
     */
    private static boolean holds(String field, String text) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(text);
    }

    private static SearchResultEvent toResult(Content content) {
        // A non-empty series title wins, so a matched episode is listed under its series name;
        // otherwise the item's own title is used.
        String title = content.getSeriesTitle() != null && !content.getSeriesTitle().isEmpty() ? content.getSeriesTitle() : content.getTitle();
        // The channel number goes through Utils.parseInt with 0 as its second argument. Dates
        // become epoch milliseconds, or 0 when null, and a genre becomes a one-element array or
        // null.
        return new SearchResultEvent(content.getId(), title, content.getSynopsis(), Utils.parseInt(content.getChannelNumber(), 0),
                time(content.getAddDate()), time(content.getExpiryDate()), content.getRating(), null,
                content.getGenre() == null ? null : new String[]{content.getGenre()}, null);
    }

    private static long time(Date date) {
        return date == null ? 0 : date.getTime();
    }

    private static class ResultListAdapter extends SearchResultListAdapter {
        @Override
        public CollapsibleListItem createEventItem(SearchResultEvent data, boolean markAsChild) {
            // Every result row starts collapsed with no children; only markAsChild comes from the
            // caller.
            return new ResultItem(data, markAsChild, new ArrayList<>(), false);
        }
    }

    private static class ResultItem extends SearchResultListEventItem {
        private final SearchResultEvent result;

        ResultItem(SearchResultEvent result, boolean child, List<CollapsibleListItem> children, boolean expanded) {
            super(result.getId(), child, children, expanded);
            this.result = result;
        }

        @Override
        public CollapsibleListItem copyItem(List<? extends CollapsibleListItem> children, Boolean expanded) {
            // Rebuilds the item around the same result with a fresh copy of the children. A null
            // expanded keeps the current expansion state.
            return new ResultItem(result, getChild(), new ArrayList<>(children), expanded == null ? getExpanded() : expanded);
        }

        @Override
        public void bindView(View view, Function1<? super Boolean, Unit> expandCallback) {
            // The base binding runs first; then the row gets this result's title, and a tap
            // anywhere on it opens the details for the result's id.
            super.bindView(view, expandCallback);
            ((TextView) view.findViewById(R.id.event_title)).setText(result.getTitle());
            view.setOnClickListener(v -> ProgramDetailsActivity.push(v.getContext(), result.getId()));
        }

        /**
         * Child and root rows both use VOD screen colours.
         */
        @Override
        public int getChildBackgroundColorID() {
            return R.color.vod_tile_bg;
        }

        @Override
        public int getRootBackgroundColorID() {
            return R.color.vod_screen_bg;
        }
    }
}
