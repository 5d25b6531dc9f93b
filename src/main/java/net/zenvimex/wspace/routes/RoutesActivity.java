/*
 * Shows one route on a Google map. onCreate reads the route id and asks the map fragment for its
 * map. When the map is ready, onMapReady loads that route's row through the provider. It then sets
 * the toolbar title in Polish or English, moves the camera and draws the path as a polyline. A
 * null cursor or a missing row leaves the map untouched, and a JSON error is logged with no line
 * drawn.
 */
package net.zenvimex.wspace.routes;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import net.zenvimex.wspace.MainActivity;
import net.zenvimex.wspace.R;
import net.zenvimex.wspace.helpers.Utils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The map of one route, the "item_id" extra: the camera on the route at its zoom and its path
 * drawn in its colour. The routes button leads back to this route's detail.
 */
public class RoutesActivity extends MainActivity implements OnMapReadyCallback {
    /**
     * Route(Cursor) reads the columns in this order.
     */
    private static final String[] ROUTE_PROJECTION = new String[]{
            "_ID", "title", "titleen", "contenten", "content", "duration", "newlocation",
            "tags", "places", "image", "icon", "colorfield", "caption", "captionen"
    };

    /**
     * Set in onCreate before the map is requested, so onMapReady always has it.
     */
    private String mId;

    public RoutesActivity() {
        // Highlights the routes module button.
        super(R.layout.activity_routes, R.id.menu_route);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already passed this same id to MenuHelper, so the menu button and the
        // map refer to one route.
        mId = menuExtra();
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    protected String menuExtra() {
        return getIntent().getStringExtra(RouteDetailActivity.ARG_ITEM_ID);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Cursor cursor = getContentResolver().query(
                RoutesContract.RouteCol.CONTENT_URI.buildUpon().appendPath(mId).build(),
                ROUTE_PROJECTION, null, null, null);
        // A null cursor ends the method with nothing drawn.
        if (cursor == null) {
            return;
        }
        try {
            // No row for this id means no title, camera move or path. The finally block still
            // closes the cursor.
            if (!cursor.moveToFirst()) {
                return;
            }
            Route route = new Route(cursor);
            ((TextView) findViewById(R.id.toolbar_title)).setText(
                    Utils.getLang(this).equals("pl") ? route.getTitle() : route.getTitleen());

            // geo holds [lng, lat]
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(route.getLng(), route.getLat()), route.getMapZoom()));

            // The colour string goes through Color.parseColor, e.g. "#ff0000".
            PolylineOptions path = new PolylineOptions().color(Color.parseColor(route.colorfield));
            // The path is a JSON array of [lng, lat] pairs. Bad JSON lands in the catch below.
            JSONArray points = new JSONArray(route.getPathlinefield());
            for (int i = 0; i < points.length(); i++) {
                JSONArray point = points.getJSONArray(i);
                // Index 1 is latitude, so [21.01, 52.23] becomes LatLng(52.23, 21.01).
                path.add(new LatLng(point.getDouble(1), point.getDouble(0)));
            }
            // The polyline is added only after every point parses, so a bad point leaves no
            // partial line.
            map.addPolyline(path);
        } catch (JSONException e) {
            Log.e("RoutesActivity", "route " + mId + " has no drawable path: " + e.getMessage());
        } finally {
            // Runs on every exit, including the early return for an empty cursor.
            cursor.close();
        }
    }
}
