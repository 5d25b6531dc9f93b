/*
 * Shows one route chosen by the item id in the launching intent. It puts a RouteDetailFragment in
 * whichever detail containers the inflated layout has, and a RoutesListActivityFragment when a
 * list container is present. It calls the Utils language helpers both in attachBaseContext and
 * after inflating. Action bar entries open the settings, about, foundation and help screens, and
 * seeMap forwards the same id to RoutesActivity.
 */
package net.zenvimex.wspace.routes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import net.zenvimex.wspace.AboutActivity;
import net.zenvimex.wspace.FaqActivity;
import net.zenvimex.wspace.FundationActivity;
import net.zenvimex.wspace.R;
import net.zenvimex.wspace.SettingsActivity;
import net.zenvimex.wspace.helpers.MenuHelper;
import net.zenvimex.wspace.helpers.Utils;

/**
 * An activity representing a single RouteItem detail screen. Where the
 * layout has a list container, the list of items is shown alongside
 * in a {@link RoutesListActivityFragment}.
 */
public class RouteDetailActivity extends AppCompatActivity {

    private Toolbar toolbar;
    SimpleCursorAdapter mAdapter;
    private Cursor listCursor;

    String[] ROUTES_PROJECTION = new String[] {
            "_ID",
            "title",
            "titleen",
            "contenten",
            "content",
            "duration",
            "newlocation",
            "tags",
            "places",
            "image",
            "icon",
            "colorfield",
            "caption",
    };

    /**
     * The argument representing the item ID that this activity
     * shows.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Set from the intent in onCreate; seeMap does nothing while it is null.
     */
    public String _ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_detail);
        Utils.setLang(this);
        MenuHelper.initMenuViews(this, -1);
        // The id is read on every creation, including recreation, while the fragment arguments
        // below are built only on first creation.
        _ID = this.getIntent().getStringExtra(ARG_ITEM_ID);

        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The fragment receives the id through its arguments under the same ARG_ITEM_ID key.
            arguments.putString(ARG_ITEM_ID,
                    getIntent().getStringExtra(ARG_ITEM_ID));
            RouteDetailFragment fragment = new RouteDetailFragment();
            fragment.setArguments(arguments);

            // Which containers exist depends on the layout variant inflated above; each check
            // commits its own transaction.
            if (findViewById(R.id.route_detail_container_sec) != null){
                Log.i("ROUTEDETAILACT","route_detail_container_sec");
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.route_detail_container_sec, fragment)
                        .commit();
            }

            if (findViewById(R.id.route_detail_container) != null){
                Log.i("ROUTEDETAILACT","route_detail_container");
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.route_detail_container, fragment)
                        .commit();
            }

            // The list fragment is added only where the layout has a list container.
            if (findViewById(R.id.route_list_container) != null){
                RoutesListActivityFragment fragment2 = new RoutesListActivityFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.route_list_container, fragment2)
                        .commit();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the four handled items; any other item is left to the superclass.
        boolean resp = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent i = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(i);
        } else if (id == R.id.action_about) {
            Intent i = new Intent(getBaseContext(), AboutActivity.class);
            startActivity(i);
        } else if (id == R.id.action_foundation) {
            Intent i = new Intent(getBaseContext(), FundationActivity.class);
            startActivity(i);
        } else if (id == R.id.action_help) {
            Intent i = new Intent(getBaseContext(), FaqActivity.class);
            startActivity(i);
        } else {
            resp = super.onOptionsItemSelected(item);
        }


        return resp;
    }

    public void seeMap(View v) {
        // Without an id nothing starts; otherwise RoutesActivity receives it under the same
        // ARG_ITEM_ID key.
        if (_ID != null) {
            Intent intent = new Intent(this, RoutesActivity.class);
            intent.putExtra(ARG_ITEM_ID, _ID);
            startActivity(intent);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the activity's resources resolve against the context
        // Utils.updateLang returns for the language Utils.getLang reads.
        super.attachBaseContext(Utils.updateLang(newBase, Utils.getLang(newBase)));
    }
}
