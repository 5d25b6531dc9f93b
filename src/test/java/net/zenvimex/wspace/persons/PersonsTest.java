/*
 * Runs the persons screens against data that syncAll loads before each test. The list sorts people
 * by last name, caches thumbnails, filters on the search text and opens the detail activity with
 * the person's id. On a large screen the first person opens beside the list. The tests also check
 * the detail screen's text, photo, caption, links and tags, case-insensitive filtering in the
 * adapter, the app indexing action, and how Person falls back from English to Polish text.
 */
package net.zenvimex.wspace.persons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zenvimex.wspace.AppTest;
import net.zenvimex.wspace.R;
import net.zenvimex.wspace.helpers.ListItemStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class PersonsTest extends AppTest {

    /**
     * Runs before every test so the list and detail screens have rows to show.
     */
    @Before
    public void sync() {
        syncAll();
    }

    /** The rows the list shows, laid out as the screen lays them out. */
    private static View row(RecyclerView list, int position) {
        // RecyclerView creates child views only during layout. Measuring and laying out at 480×800
        // on every call keeps the children in step with the adapter, for example after a filter.
        // The index is a child index, which equals the adapter position only while no row has
        // scrolled off the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.pl_content)).getText().toString();
    }

    @Test
    public void listIsSortedByLastNameWithThumbnailsAndSearchFiltersIt() {
        PersonListActivity activity = Robolectric.buildActivity(PersonListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.person_list);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        // The order Kowalski, Nowak, Zielińska follows last names. Sorting by first name would
        // instead put Anna first.
        assertEquals("Jan Kowalski", name(list, 0));
        assertEquals("Anna Nowak", name(list, 1));
        assertEquals("Maria Zielińska", name(list, 2));
        ImageView thumbnail = row(list, 0).findViewById(R.id.pl_image);
        waitUntil(() -> thumbnail.getDrawable() != null);
        // The loaded thumbnail is also saved in the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "mini_kowalski.png").exists());

        // "ann" is lower case yet matches "Anna Nowak", so the search ignores case. None of the
        // other names contains "ann".
        activity.onQueryTextChange("ann");
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Anna Nowak", name(list, 0));

        row(list, 0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The detail activity receives the person's id in the "item_id" extra.
        assertEquals("person-nowak", opened.getStringExtra("item_id"));
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsTheFirstPersonBesideTheList() {
        // The "large" qualifier selects the two-pane layout. Without any click, the first person
        // in sort order (Kowalski) fills the detail container.
        PersonListActivity activity = Robolectric.buildActivity(PersonListActivity.class).setup().get();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.person_list_detail_container) != null);
        PersonDetailFragment detail = (PersonDetailFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.person_list_detail_container);
        assertEquals("person-kowalski", detail.getArguments().getString(PersonDetailFragment.ARG_ITEM_ID));
    }

    @Test
    public void detailShowsTextPhotoCaptionAndLinks() {
        Intent intent = new Intent().putExtra("item_id", "person-nowak");
        PersonDetailActivity activity = Robolectric.buildActivity(PersonDetailActivity.class, intent).setup().get();
        TextView caption = activity.findViewById(R.id.caption);
        // The caption becomes visible only once the detail has loaded, so the assertions wait for
        // that.
        waitUntil(() -> caption != null && caption.getVisibility() == View.VISIBLE);

        assertEquals("Anna Nowak", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("<p>A painter and printmaker.</p>",
                shadowOf((WebView) activity.findViewById(R.id.person_detail_lead)).getLastLoadData().data);
        assertEquals("Anna Nowak in her studio", caption.getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.detail_img)).getDrawable());
        assertTrue(new File(activity.getFilesDir(), "nowak.png").exists());

        ListView links = activity.findViewById(R.id.content_person_detail_list);
        assertEquals(2, links.getAdapter().getCount());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.tags_pane)).getChildCount());
    }

    @Test
    public void hashMapAdapterFiltersByNameIgnoringCase() {
        List<ListItemStub> people = new ArrayList<>();
        people.add(new PersonListItem("1", "Anna", "Nowak", "", 0));
        people.add(new PersonListItem("2", "Jan", "Kowalski", "", 1));
        PersonDetailHashMapAdapter adapter = new PersonDetailHashMapAdapter(people);

        // "NOW" in capitals still matches Nowak. Filtering is asynchronous, so the test waits for
        // the count to change.
        adapter.getFilter().filter("NOW");
        waitUntil(() -> adapter.getCount() == 1);
        assertEquals("Anna Nowak", adapter.getItem(0).getName());
        // An empty filter brings back both people.
        adapter.getFilter().filter("");
        waitUntil(() -> adapter.getCount() == 2);
    }

    @Test
    public void indexApiActionDescribesTheListPageAsViewed() {
        // The activity is built without setup(), so no lifecycle method has run when
        // getIndexApiAction is called.
        PersonListActivity activity = Robolectric.buildActivity(PersonListActivity.class).get();
        Action action = activity.getIndexApiAction();
        assertEquals(Action.TYPE_VIEW, action.getType());
        assertEquals(Action.STATUS_TYPE_COMPLETED, action.getActionStatus());
        assertEquals("PersonList Page", action.getObject().getName());
    }

    @Test
    public void englishTextsFallBackToPolishWhenBlank() throws Exception {
        // "briefen" is a single space, which counts as blank, so the English brief falls back to
        // the Polish one. "extendeden" has text, so English keeps it.
        Person person = new Person("{\"_id\":\"p\",\"content\":{\"brief\":\"Po polsku\",\"extended\":\"Dalej\"},"
                + "\"contenten\":{\"briefen\":\" \",\"extendeden\":\"More\"},\"tags\":[],\"events\":[],\"places\":[]}");
        assertEquals("Po polsku", person.getBrief("en"));
        assertEquals("More", person.getContentMain("en"));
        assertEquals("Dalej", person.getContentMain("pl"));

        // With no "contenten" object at all, English falls back to Polish throughout. getContent
        // joins brief and extended with "<br />".
        Person polishOnly = new Person("{\"_id\":\"q\",\"content\":{\"brief\":\"Po polsku\",\"extended\":\"Dalej\"}}");
        assertEquals("Po polsku", polishOnly.getBrief("en"));
        assertEquals("Po polsku<br />Dalej", polishOnly.getContent("en"));
        assertEquals("Dalej", polishOnly.getContentMain("en"));
    }
}
