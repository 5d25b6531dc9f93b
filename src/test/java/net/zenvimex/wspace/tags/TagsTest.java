/*
 * Robolectric tests of the tag screens, each run after syncAll has loaded the sample data. The tag
 * list must show the synced tags in title order and open the detail screen with the clicked tag's
 * id. It must also still bind a row for a tag inserted with a null icon. The detail screen for one
 * tag must show its title and list the tagged persons, places, events and routes, each row opening
 * the screen for its kind.
 */
package net.zenvimex.wspace.tags;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvimex.wspace.AppTest;
import net.zenvimex.wspace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TagsTest extends AppTest {

    @Before
    public void sync() {
        syncAll();
    }

    @Test
    public void listShowsTagsByTitleAndOpensThem() {
        TagListActivity activity = Robolectric.buildActivity(TagListActivity.class).setup().get();
        TagListActivityFragment fragment = (TagListActivityFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.tag_list_container);
        ListView list = fragment.getListView();
        // The condition allows for the adapter still being null, so the test waits until it exists
        // and holds all three synced tags before reading rows.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        String[] titles = {"Art", "History", "Science"};
        for (int i = 0; i < titles.length; i++) {
            // A null convertView makes the adapter build a fresh row, so each check reads newly
            // bound text.
            assertEquals(titles[i], ((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.text1_en)).getText().toString());
        }

        // Position 1 is "History" in the titles above, so the started intent must carry the id
        // tag-history.
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("tag-history", opened.getStringExtra(TagDetailActivity.ARG_ITEM_ID));
    }

    @Test
    public void listBindsATagWithoutIcon() {
        // A null icon tests that binding copes with a missing icon; "Zoo" sorts after "Science",
        // so its row is at index 3.
        insert("tags", "_ID", "tag-zoo", "title", "Zoo", "titleen", "Zoo", "icon", null);
        TagListActivity activity = Robolectric.buildActivity(TagListActivity.class).setup().get();
        ListView list = ((TagListActivityFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.tag_list_container)).getListView();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        View zoo = list.getAdapter().getView(3, null, list);
        assertEquals("Zoo", ((TextView) zoo.findViewById(R.id.text1_en)).getText().toString());
    }

    @Test
    public void detailListsEverythingTaggedGroupedByKind() {
        // This place carries only tag-history-walks, an id that merely starts with tag-history, so
        // it must not appear among the five expected rows.
        insert("places", "_ID", "place-walks", "title", "Walks", "tags", "[\"tag-history-walks\"]");
        Intent intent = new Intent().putExtra(TagDetailActivity.ARG_ITEM_ID, "tag-history");
        TagDetailActivity activity = Robolectric.buildActivity(TagDetailActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.toolbar_title);
        // The toolbar title is empty until the tag has loaded.
        waitUntil(() -> title.getText().length() > 0);
        assertEquals("History", title.getText().toString());

        ListView list = activity.findViewById(R.id.content_tags_detail_list);
        String[] expected = {"persons person-kowalski", "places place-market", "places place-castle",
                "events event-concert", "routes route-old-town"};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            // Column 0 of each row is the kind and column 1 the item id, so "places place-market"
            // is a place row.
            assertEquals(expected[i], row.getString(0) + " " + row.getString(1));
        }

        String[] screens = {"persons.PersonDetailActivity", "places.PlaceDetailActivity", "places.PlaceDetailActivity",
                "events.EventDetailActivity", "routes.RoutesActivity"};
        for (int i = 0; i < screens.length; i++) {
            shadowOf(list).performItemClick(i);
            // Rows open the screen for their kind; a route row opens RoutesActivity rather than a
            // detail screen.
            assertEquals("net.zenvimex.wspace." + screens[i],
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
