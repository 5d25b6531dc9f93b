/*
 * Checks the events module on top of a full sync. The calendar marks the days of the shown month
 * that have events and opens a day's detail. The detail screen lists every event that shares the
 * day and month across years, with links, tags and a way back to the month. Two tests add their
 * own rows: one dated in another pattern, to check the fallback date text, and one dated today, to
 * check how today is marked.
 */
package net.zenvimex.wspace.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;

import java.util.Calendar;
import java.util.Map;

import hirondelle.date4j.DateTime;

import net.zenvimex.wspace.AppTest;
import net.zenvimex.wspace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EventsTest extends AppTest {

    @Before
    public void sync() {
        syncAll();
    }

    private static EventsActivity calendar(String month, String year) {
        // Month and year travel as strings; with both null the calendar opens on the current
        // month.
        Intent intent = new Intent().putExtra(EventsActivity.CURRENTMONTH, month).putExtra(EventsActivity.CURRENTYEAR, year);
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class, intent).setup().get();
        // Idles once, so work posted to the main thread during setup has run before the marks are
        // read.
        waitUntil(() -> true);
        return events;
    }

    private static CaldroidFragment fragment(EventsActivity events) {
        return (CaldroidFragment) events.getSupportFragmentManager().findFragmentById(R.id.calendar1);
    }

    private static DateTime day(int year, int month, int day) {
        // Midnight DateTime, the form of the keys the marks map is checked with.
        return new DateTime(year, month, day, 0, 0, 0, 0);
    }

    @Test
    public void calendarMarksTheDaysWithEventsAndOpensThem() {
        // The month extra is zero-based: "5" shows the month that DateTime numbers 6.
        EventsActivity events = calendar("5", "2024");
        CaldroidFragment caldroid = fragment(events);
        assertTrue(caldroid.getBackgroundForDateTimeMap().containsKey(day(2024, 6, 15)));
        assertFalse(caldroid.getBackgroundForDateTimeMap().containsKey(day(2024, 3, 3)));

        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.JUNE, 15);
        // Selecting a marked day opens the detail of an event on that day; no view is passed.
        caldroid.getCaldroidListener().onSelectDate(day.getTime(), null);
        Intent opened = shadowOf(events).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra(EventDetailActivity.ARG_ITEM_ID).startsWith("event-"));

        // onChangeMonth takes a one-based month, and the marks are replaced rather than added to.
        caldroid.getCaldroidListener().onChangeMonth(3, 2024);
        assertTrue(caldroid.getBackgroundForDateTimeMap().containsKey(day(2024, 3, 3)));
        assertFalse(caldroid.getBackgroundForDateTimeMap().containsKey(day(2024, 6, 15)));
    }

    @Test
    public void eventDetailShowsEveryEventOfThatDayWithItsLinks() {
        Intent intent = new Intent().putExtra(EventDetailActivity.ARG_ITEM_ID, "event-exhibition")
                .putExtra(EventDetailActivity.CURRENTYEAR, 2024);
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        waitUntil(() -> ((TextView) detail.findViewById(R.id.day_text)).getText().length() > 0);

        assertEquals("15", ((TextView) detail.findViewById(R.id.day_text)).getText().toString());
        assertEquals("June", ((TextView) detail.findViewById(R.id.month_text)).getText().toString());
        String content = shadowOf((android.webkit.WebView) detail.findViewById(R.id.event_detail)).getLastLoadData().data;
        // Both events of the day appear even though their years differ, each led by its date in
        // bold.
        assertTrue(content, content.contains("<b>15.06.1930</b> - Anna Nowak's first exhibition."));
        assertTrue(content, content.contains("<b>15.06.1955</b> - Jan Kowalski played his symphony."));

        ListView links = detail.findViewById(R.id.content_event_detail_list);
        // The link list and the tag pane are checked by count, then one tag and the first link are
        // tapped.
        assertEquals(4, links.getAdapter().getCount());
        LinearLayout tags = detail.findViewById(R.id.tags_pane);
        assertEquals(2, tags.getChildCount());
        tags.getChildAt(0).performClick();
        assertEquals("net.zenvimex.wspace.tags.TagDetailActivity",
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // The first link in the list leads to a person.
        shadowOf(links).performItemClick(0);
        assertEquals("net.zenvimex.wspace.persons.PersonDetailActivity",
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        detail.openMonth(null);
        Intent month = shadowOf(detail).getNextStartedActivity();
        // The month comes back zero-based, and both values come back as strings, the form the
        // calendar reads.
        assertEquals("5", month.getStringExtra(EventsActivity.CURRENTMONTH));
        assertEquals("2024", month.getStringExtra(EventsActivity.CURRENTYEAR));
    }

    @Test
    public void aLoneEventShowsOnlyItsOwnTextAndLinks() {
        Intent intent = new Intent().putExtra(EventDetailActivity.ARG_ITEM_ID, "event-lecture");
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        waitUntil(() -> ((TextView) detail.findViewById(R.id.day_text)).getText().length() > 0);

        String content = shadowOf((android.webkit.WebView) detail.findViewById(R.id.event_detail)).getLastLoadData().data;
        // Every paragraph is led by the event's date, so one event with two paragraphs gives two
        // dated lines.
        assertEquals("<p><b>3.03.1920</b> - Maria Zielińska spoke on the structure of the atom.</p>"
                + "<p><b>3.03.1920</b> - The hall was full.</p>", content);
        assertEquals(2, ((ListView) detail.findViewById(R.id.content_event_detail_list)).getAdapter().getCount());
    }

    @Test
    public void anEventDatedInAnotherPatternStillOpens() {
        // certainDate has no time part here. stringdate gives the text shown before the brief, and
        // the empty extended part adds no paragraph.
        insert("events", "_ID", "event-undated", "title", "Undated", "content", "{\"brief\":\"<p>Undated.</p>\",\"extended\":\"\"}", "contenten", "",
                "certainDate", "1944-08-01", "stringdate", "1944", "tags", "[]", "places", "[]", "persons", "[]");
        Intent intent = new Intent().putExtra(EventDetailActivity.ARG_ITEM_ID, "event-undated");
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        waitUntil(() -> ((TextView) detail.findViewById(R.id.day_text)).getText().length() > 0);
        assertEquals("<p><b>1944</b> - Undated.</p>",
                shadowOf((android.webkit.WebView) detail.findViewById(R.id.event_detail)).getLastLoadData().data);
    }

    @Test
    public void todaysEventIsFramedAndTheOthersFilled() {
        Calendar today = Calendar.getInstance();
        ContentValues event = new ContentValues();
        event.put("_ID", "event-today");
        // Stored through the content provider in the local format the sync writes, so the event
        // falls on today in the calendar.
        event.put("certainDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(today.getTime()));
        RuntimeEnvironment.getApplication().getContentResolver().insert(EventsContract.EventCol.CONTENT_URI, event);

        // No month or year extras are given, so the calendar opens on the current month.
        CaldroidFragment caldroid = fragment(calendar(null, null));
        Map<DateTime, Drawable> marks = caldroid.getBackgroundForDateTimeMap();
        // Calendar months are zero-based and DateTime months are one-based, hence the +1.
        DateTime day = day(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
        // Today's mark is the red border drawable.
        assertEquals(R.drawable.red_border_my, shadowOf(marks.get(day)).getCreatedFromResId());
        for (Map.Entry<DateTime, Drawable> mark : marks.entrySet()) {
            // Every other marked day has a plain colour fill.
            assertTrue(mark.getKey().equals(day) || mark.getValue() instanceof ColorDrawable);
        }
    }
}
