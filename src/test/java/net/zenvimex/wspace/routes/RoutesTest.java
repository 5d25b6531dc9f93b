/*
 * Tests the routes list, the route detail screen and the route map against data that syncAll loads
 * before each test. The list shows routes by title with icons and opens the detail with the route
 * id. The detail shows text, caption, linked places and tags, and opens both a place and the
 * route's map. The map centres on the route and draws its path in the route's colour. A route with
 * no location falls back to a default centre at zoom 17 and draws no path.
 */
package net.zenvimex.wspace.routes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;

import net.zenvimex.wspace.AppTest;
import net.zenvimex.wspace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RoutesTest extends AppTest {

    @Before
    public void sync() {
        syncAll();
    }

    @Test
    public void listShowsRoutesByTitleWithIconsAndOpensThem() {
        // The list lives in a fragment inside routes_list_container. Its adapter is set later, so
        // the test waits for it to exist and to hold both routes.
        RoutesListActivity activity = Robolectric.buildActivity(RoutesListActivity.class).setup().get();
        RoutesListActivityFragment fragment = (RoutesListActivityFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.routes_list_container);
        ListView list = fragment.getListView();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // A null convertView makes the adapter inflate a fresh row for each check.
        View first = list.getAdapter().getView(0, null, list);
        // The two rows come out as "Royal Route" then "Science Trail".
        assertEquals("Royal Route", ((TextView) first.findViewById(R.id.text1en)).getText().toString());
        assertEquals("Science Trail", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.text1en)).getText().toString());
        waitUntil(() -> ((android.widget.ImageView) first.findViewById(R.id.routes_icon)).getDrawable() != null);

        // The row at position 1 is "Science Trail", so the started intent carries "route-science".
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("route-science", opened.getStringExtra("item_id"));
    }

    @Test
    public void detailShowsTheRouteWithItsPlacesAndOpensItsMap() {
        Intent intent = new Intent().putExtra(RouteDetailActivity.ARG_ITEM_ID, "route-old-town");
        RouteDetailActivity activity = Robolectric.buildActivity(RouteDetailActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.toolbar_title);
        // The title is filled in once the route has loaded, so the test waits until it is no
        // longer empty.
        waitUntil(() -> title.getText().length() > 0);

        assertEquals("Royal Route", title.getText().toString());
        assertEquals("<p>From the Square to the Castle.</p><p>The oldest road of the city.</p>",
                shadowOf((WebView) activity.findViewById(R.id.route_detail)).getLastLoadData().data);
        assertEquals("The route at dusk", ((TextView) activity.findViewById(R.id.caption)).getText().toString());
        ListView places = activity.findViewById(R.id.content_route_detail_list);
        // This route links two places and has one child in the tags pane.
        assertEquals(2, places.getAdapter().getCount());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.tags_pane)).getChildCount());

        shadowOf(places).performItemClick(0);
        assertEquals("net.zenvimex.wspace.places.PlaceDetailActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second detail activity is built for another route and destroyed before seeMap runs on
        // the first. The map intent still names route-old-town, so the other instance does not
        // change what this one opens.
        Robolectric.buildActivity(RouteDetailActivity.class, new Intent().putExtra(RouteDetailActivity.ARG_ITEM_ID,
                "route-science")).setup().destroy();
        activity.seeMap(null);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("route-old-town", map.getStringExtra("item_id"));

        ActivityController<RouteDetailActivity> recreated = Robolectric.buildActivity(RouteDetailActivity.class, intent)
                .setup().recreate();
        // After recreation the detail container holds one child, not two.
        assertEquals(1, ((ViewGroup) recreated.get().findViewById(R.id.route_detail_container)).getChildCount());
    }

    @Test
    public void aRouteWithoutLocationOrIconIsListedAndMappedAtTheDefaultPlace() {
        // A route with an empty "newlocation", a null icon and a black colour. It must still be
        // listed and mapped without failing.
        insert("routes", "_ID", "route-zoo", "title", "Zoo", "titleen", "Zoo", "newlocation", "", "icon", null,
                "colorfield", "#000000");
        RoutesListActivity list = Robolectric.buildActivity(RoutesListActivity.class).setup().get();
        ListView rows = ((RoutesListActivityFragment) list.getSupportFragmentManager()
                .findFragmentById(R.id.routes_list_container)).getListView();
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        // The new route shows up third, after the two routes loaded by sync.
        assertEquals("Zoo", ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.text1en)).getText().toString());

        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class, new Intent().putExtra("item_id", "route-zoo"))
                .setup().get();
        GoogleMap map = map(activity);
        waitUntil(() -> "Zoo".contentEquals(((TextView) activity.findViewById(R.id.toolbar_title)).getText()));
        // With no location, the camera goes to a fixed default centre at zoom 17 and no polyline
        // is drawn.
        assertEquals(50.07426734820483, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        assertEquals(0, map.getPolylines().size());
    }

    @Test
    public void mapCentresOnTheRouteAndDrawsItsPath() {
        Intent intent = new Intent().putExtra("item_id", "route-old-town");
        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class, intent).setup().get();
        GoogleMap map = map(activity);
        waitUntil(() -> !map.getPolylines().isEmpty());

        // A route that has a location centres the camera on it at zoom 15.
        assertEquals(50.0580, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(19.9365, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        Polyline path = map.getPolylines().get(0);
        // The path is drawn in the route's colour. It has two points, and the second one is
        // checked.
        assertEquals(Color.parseColor("#C62828"), path.getColor());
        assertEquals(2, path.getPoints().size());
        assertEquals(50.0540, path.getPoints().get(1).latitude, 1e-9);
        assertEquals(19.9356, path.getPoints().get(1).longitude, 1e-9);
        assertEquals("Royal Route", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        // The route button in the toolbar opens the detail activity for the route shown on the
        // map.
        activity.findViewById(R.id.menu_route).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("route-old-town", detail.getStringExtra("item_id"));
    }
}
