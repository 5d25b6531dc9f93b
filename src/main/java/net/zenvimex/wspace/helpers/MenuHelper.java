/*
 * Wires a screen's toolbar logo and module buttons to navigation. Each initMenuViews call makes a
 * fresh MenuHelper that holds the activity, the id of the screen's own module button and an
 * optional item id. One click listener reads these fields at click time, so every button on that
 * screen shares this state. The logo opens MainActivity, and each module button opens that
 * module's list. The exception is the screen's own button: it does nothing unless an extra is set.
 */
package net.zenvimex.wspace.helpers;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import net.zenvimex.wspace.MainActivity;
import net.zenvimex.wspace.R;
import net.zenvimex.wspace.events.EventsActivity;
import net.zenvimex.wspace.persons.PersonListActivity;
import net.zenvimex.wspace.places.PlaceDetailActivity;
import net.zenvimex.wspace.places.PlacesActivity;
import net.zenvimex.wspace.routes.RouteDetailActivity;
import net.zenvimex.wspace.routes.RoutesListActivity;
import net.zenvimex.wspace.tags.TagListActivity;

/**
 * Each call to initMenuViews gives the screen its own menu state, so its logo and menu buttons
 * start new activities from that screen and act for it, also after it comes back to the front.
 */
public class MenuHelper {

    /**
     * Button id (R.id.menu_*) of the screen's own module. The default 0 matches no button, so
     * every button navigates.
     */
    private int currentId = 0;

    /**
     * Item id passed on to a detail screen; null when the screen shows no single item.
     */
    private String currentExtra = null;
    private Activity activity = null;

    public static void initMenuViews(AppCompatActivity act, int current_id) {
        initMenuViews(act, current_id, null);
    }

    /**
     * For places and routes, the extra makes the module's own button open that item's detail
     * screen.
     */
    public static void initMenuViews(AppCompatActivity act, int current_id, String extra) {
        Log.i("MENUCLICK", "current_id: " + current_id);
        // menu is final so the logo's anonymous listener can capture it and reach its activity.
        final MenuHelper menu = new MenuHelper();
        menu.activity = act;
        menu.currentId = current_id;
        menu.currentExtra = extra;
        // The field initializer ran when menu was built, so this listener reads the fields just
        // assigned above.
        View.OnClickListener clickListener = menu.clickListener;

        // The layout must contain a Toolbar with id toolbar. getSupportActionBar returns it only
        // after setSupportActionBar has been called.
        Toolbar toolbar = (Toolbar) act.findViewById(R.id.toolbar);
        act.setSupportActionBar(toolbar);

        act.getSupportActionBar().setDisplayShowHomeEnabled(true);
        act.getSupportActionBar().setDisplayUseLogoEnabled(true);
        act.getSupportActionBar().setDisplayShowTitleEnabled(false);
        act.getSupportActionBar().setLogo(R.mipmap.ic_logo_biale);

        // The child at index 1 gets the listener that opens MainActivity. If the toolbar has fewer
        // than two children, getChildAt returns null and the logo stays without a handler.
        View view = toolbar.getChildAt(1);

        if (view != null) {
            Log.i("ONBACK", "view not null" );
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("ONBACK", "setOnClickListener" );
                    Intent intent = new Intent(menu.activity, MainActivity.class);
                    menu.activity.startActivity(intent);
                }
            });
        } else {
            Log.i("ONBACK", "view null" );
        }

        // Each button is optional; a layout without one simply skips it.
        ImageButton btn = (ImageButton) act.findViewById(R.id.menu_event);
        if (btn != null) {
            btn.setOnClickListener(clickListener);
        }

        btn = (ImageButton) act.findViewById(R.id.menu_place);
        if (btn != null) {
            btn.setOnClickListener(clickListener);
        }

        btn = (ImageButton) act.findViewById(R.id.menu_person);
        if (btn != null) {
            btn.setOnClickListener(clickListener);
        }

        btn = (ImageButton) act.findViewById(R.id.menu_route);
        if (btn != null) {
            btn.setOnClickListener(clickListener);
        }

        btn = (ImageButton) act.findViewById(R.id.menu_tag);
        if (btn != null) {
            btn.setOnClickListener(clickListener);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: with currentId = R.id.menu_place and no extra, tapping the place button
            // does nothing. With extra "42", the same tap opens PlaceDetailActivity for item 42.
            // Tapping the event button opens EventsActivity in both cases.
            if (currentId != v.getId() || currentExtra != null) {
                Intent intent = null;
                switch (v.getId()) {
                    case R.id.menu_event:
                        intent = new Intent(activity, EventsActivity.class);
                        break;
                    case R.id.menu_place:
                        // currentId is checked as well so that an extra from one module never
                        // reaches another's detail screen. For example, on a route screen with an
                        // extra, the place button still opens PlacesActivity.
                        if (currentExtra != null && currentId == R.id.menu_place) {
                            intent = new Intent(activity, PlaceDetailActivity.class);
                            intent.putExtra(PlaceDetailActivity.ARG_ITEM_ID, currentExtra);
                        } else {
                            intent = new Intent(activity, PlacesActivity.class);
                        }
                        break;
                    case R.id.menu_person:
                        intent = new Intent(activity, PersonListActivity.class);
                        break;
                    case R.id.menu_route:
                        if (currentExtra != null && currentId == R.id.menu_route) {
                            intent = new Intent(activity, RouteDetailActivity.class);
                            // The key is the literal "item_id", where the place branch uses the
                            // ARG_ITEM_ID constant.
                            intent.putExtra("item_id", currentExtra);
                        } else {
                            intent = new Intent(activity, RoutesListActivity.class);
                        }
                        break;
                    case R.id.menu_tag:
                        intent = new Intent(activity, TagListActivity.class);
                        break;
                }
                // intent stays null for any clicked id outside the switch, and then nothing
                // starts.
                if (intent != null) {
                    activity.startActivity(intent);
                }
            }
        }
    };
}
