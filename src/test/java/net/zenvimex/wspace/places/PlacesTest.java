/*
 * Tests the places map and the place detail screen against data that syncAll loads before each
 * test. The map shows one marker per place that has coordinates. Clicking a marker toggles its
 * info window, and clicking the info window opens the place: a new activity on a phone, or a
 * fragment beside the map on a large screen. The map type, chosen from the menu or by a long
 * press, survives recreation together with the camera target. The tests also cover the my-location
 * layer and the detail screen's title, address, text and links.
 */
package net.zenvimex.wspace.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import net.zenvimex.wspace.AppTest;
import net.zenvimex.wspace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class PlacesTest extends AppTest {

    @Before
    public void sync() {
        syncAll();
    }

    /**
     * Waits for three markers, the count the synced data yields. A place with an empty "latlang"
     * adds none.
     */
    private static GoogleMap placesMap(PlacesActivity activity) {
        GoogleMap map = map(activity);
        waitUntil(() -> map.getMarkers().size() == 3);
        return map;
    }

    /**
     * Looks up a marker by its title and fails the test when none matches.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void mapShowsAMarkerPerPlaceThatOpensIt() {
        // Adds a fourth place with an empty "latlang". The map still ends with three markers, so
        // this place gets none.
        insert("places", "_ID", "place-nowhere", "title", "Nowhere", "titleen", "Nowhere", "latlang", "");
        ActivityController<PlacesActivity> controller = Robolectric.buildActivity(PlacesActivity.class).setup();
        PlacesActivity activity = controller.get();
        GoogleMap map = placesMap(activity);
        Marker market = marker(map, "Main Market Square");
        assertEquals("Rynek Główny 1", market.getSnippet());
        assertEquals(50.0617, market.getPosition().latitude, 1e-9);
        assertEquals(19.9373, market.getPosition().longitude, 1e-9);

        // The first click on a marker shows its info window and the second click hides it.
        map.getOnMarkerClickListener().onMarkerClick(market);
        assertTrue(market.isInfoWindowShown());
        map.getOnMarkerClickListener().onMarkerClick(market);
        assertFalse(market.isInfoWindowShown());

        map.getOnInfoWindowClickListener().onInfoWindowClick(market);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("place-market", opened.getStringExtra(PlaceDetailActivity.ARG_ITEM_ID));

        // After a full stop-and-restart cycle there are still three markers, so restarting does
        // not add duplicates.
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> true);
        assertEquals(3, map.getMarkers().size());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenOpensThePlaceBesideTheMapAndZoomsOnIt() {
        PlacesActivity activity = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        GoogleMap map = placesMap(activity);
        // The market opens first and then the castle. The container ends with a single child, so
        // the second place replaces the first instead of stacking on it.
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map, "Main Market Square"));
        Marker castle = marker(map, "Castle Hill");
        map.getOnMarkerClickListener().onMarkerClick(castle);
        map.getOnInfoWindowClickListener().onInfoWindowClick(castle);
        waitUntil(() -> true);

        ViewGroup container = activity.findViewById(R.id.places_list_detail_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        PlaceDetailFragment detail = (PlaceDetailFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.places_list_detail_container);
        assertEquals("place-castle", detail.getArguments().getString(PlaceDetailFragment.ARG_ITEM_ID));

        // seeMap moves the camera to the opened place at zoom 17.
        activity.seeMap(null);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        assertEquals(castle.getPosition().latitude, map.getCameraPosition().target.latitude, 1e-9);

        Intent intent = new Intent().putExtra(PlaceDetailFragment.ARG_ITEM_ID, "place-castle");
        // The activity is started with the castle's id and then recreated. Its container still
        // holds one child, so the restored fragment is not added twice.
        PlacesActivity recreated = Robolectric.buildActivity(PlacesActivity.class, intent).setup().recreate().get();
        waitUntil(() -> true);
        assertEquals(1, ((ViewGroup) recreated.findViewById(R.id.places_list_detail_container)).getChildCount());
    }

    @Test
    public void mapTypeChosenByMenuOrLongPressIsRememberedAndCameraKept() {
        ActivityController<PlacesActivity> controller = Robolectric.buildActivity(PlacesActivity.class).setup();
        GoogleMap map = placesMap(controller.get());
        // The map type starts as satellite when nothing has been chosen.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_map_type));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The third entry in the chooser, index 2, selects terrain; below, index 0 selects normal.
        shadowOf(dialog.getListView()).performItemClick(2);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());

        // A long press, here with a null position, opens the same chooser as the menu item.
        map.getOnMapLongClickListener().onMapLongClick(null);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        Marker castle = marker(map, "Castle Hill");
        map.getOnMarkerClickListener().onMarkerClick(castle);
        // After recreation the chosen type is still normal, and the camera is centred on the
        // castle marker clicked before.
        controller.recreate();
        GoogleMap recreated = placesMap(controller.get());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, recreated.getMapType());
        assertEquals(castle.getPosition().latitude, recreated.getCameraPosition().target.latitude, 1e-9);
        assertEquals(castle.getPosition().longitude, recreated.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void myLocationComesFromTheLocationProvider() {
        // The permission is granted and GPS enabled before the activity starts, so the map's
        // my-location layer comes up enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<PlacesActivity> controller = Robolectric.buildActivity(PlacesActivity.class).setup();
        PlacesActivity activity = controller.get();
        GoogleMap map = placesMap(activity);
        assertTrue(map.isMyLocationEnabled());
        // The pause-and-resume cycle happens before the simulated fix, so the fix reaches the map
        // after a resume.
        controller.pause().resume();

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.06);
        here.setLongitude(19.94);
        // The simulated fix from the GPS provider becomes the map's own location.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitUntil(() -> map.getMyLocation() != null);
        assertEquals(50.06, map.getMyLocation().getLatitude(), 1e-9);
    }

    @Test
    public void detailShowsTitleAddressTextPhotoAndLinks() {
        Intent intent = new Intent().putExtra(PlaceDetailActivity.ARG_ITEM_ID, "place-market");
        PlaceDetailActivity activity = Robolectric.buildActivity(PlaceDetailActivity.class, intent).setup().get();
        TextView caption = activity.findViewById(R.id.caption);
        waitUntil(() -> caption != null && caption.getVisibility() == View.VISIBLE);

        assertEquals("Main Market Square", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Rynek Główny 1", ((TextView) activity.findViewById(R.id.toolbar_subtitle)).getText().toString());
        // The WebView receives the brief paragraph followed by the extended paragraph.
        assertEquals("<p>The heart of the city.</p><p>The largest square of the old town.</p>",
                shadowOf((WebView) activity.findViewById(R.id.place_detail)).getLastLoadData().data);
        assertEquals("The square at dawn", caption.getText().toString());

        ListView links = activity.findViewById(R.id.content_place_detail_list);
        assertEquals(3, links.getAdapter().getCount());
        // The third link opens the route map. It is checked by class name because RoutesActivity
        // lives in another package.
        shadowOf(links).performItemClick(2);
        assertEquals("net.zenvimex.wspace.routes.RoutesActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The tags pane holds two children for this place.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.tags_pane)).getChildCount());
    }
}
