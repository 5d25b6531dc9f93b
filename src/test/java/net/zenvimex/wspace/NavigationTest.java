/*
 * Checks navigation: the module buttons on the main screen and on each module screen, the options
 * menu, the intro screen's info buttons, and the toolbar logo. Each check fires a click or a menu
 * item, then reads the next started activity through started(). That call takes the intent off the
 * queue, so every assertion sees only what the click just before it started.
 */
package net.zenvimex.wspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.zenvimex.wspace.events.EventsActivity;
import net.zenvimex.wspace.helpers.MenuHelper;
import net.zenvimex.wspace.persons.PersonListActivity;
import net.zenvimex.wspace.places.PlaceDetailActivity;
import net.zenvimex.wspace.places.PlacesActivity;
import net.zenvimex.wspace.routes.RoutesListActivity;
import net.zenvimex.wspace.tags.TagListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class NavigationTest extends AppTest {

    @Test
    public void mainScreenButtonsOpenEachModule() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Parallel arrays: button i must open screen i.
        int[] buttons = {R.id.menu_event, R.id.menu_place, R.id.menu_person, R.id.menu_route, R.id.menu_tag};
        Class<?>[] screens = {EventsActivity.class, PlacesActivity.class, PersonListActivity.class,
                RoutesListActivity.class, TagListActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], started(main));
        }
    }

    @Test
    public void aScreenBackInFrontOpensTheModuleThatWasLeft() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An events screen is created and destroyed first, so the click is tested after that
        // module has been left.
        Robolectric.buildActivity(EventsActivity.class).setup().destroy();
        main.findViewById(R.id.menu_event).performClick();
        assertEquals(EventsActivity.class, started(main));
    }

    @Test
    public void optionsMenuAndIntroButtonsOpenTheInfoScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] items = {R.id.action_settings, R.id.action_about, R.id.action_foundation, R.id.action_help};
        Class<?>[] screens = {SettingsActivity.class, AboutActivity.class, FundationActivity.class, FaqActivity.class};
        for (int i = 0; i < items.length; i++) {
            // RoboMenuItem carries only the item id, which is all the handler is given here.
            main.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(screens[i], started(main));
        }

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.getSupportActionBar().isShowing());
        // android.R.id.home is the action bar's up item; it leads back to the main screen.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class, started(settings));

        // The activity is only created, not set up, because the test calls its two click handlers
        // directly and passes no view.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).get();
        intro.about(null);
        assertEquals(AboutActivity.class, started(intro));
        intro.fundation(null);
        assertEquals(FundationActivity.class, started(intro));
    }

    @Test
    public void theCurrentModulesButtonDoesNothingAndTheLogoLeadsHome() {
        TagListActivity tags = Robolectric.buildActivity(TagListActivity.class).setup().get();
        tags.findViewById(R.id.menu_tag).performClick();
        // Tapping the current module's own button starts nothing, so no intent is queued.
        assertNull(shadowOf(tags).getNextStartedActivity());

        android.support.v7.widget.Toolbar toolbar = tags.findViewById(R.id.toolbar);
        // The toolbar's second child is tapped as the logo.
        toolbar.getChildAt(1).performClick();
        assertEquals(MainActivity.class, started(tags));
    }

    @Test
    public void anItemExtraTurnsOnlyItsOwnModulesButtonIntoTheWayBackToIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the place button an item id, so that button opens that place's detail instead of
        // the list.
        MenuHelper.initMenuViews(main, R.id.menu_place, "place-market");
        main.findViewById(R.id.menu_place).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("place-market", detail.getStringExtra(PlaceDetailActivity.ARG_ITEM_ID));

        // The route button was given no id, so it still opens its list.
        main.findViewById(R.id.menu_route).performClick();
        assertEquals(RoutesListActivity.class, started(main));
    }
}
