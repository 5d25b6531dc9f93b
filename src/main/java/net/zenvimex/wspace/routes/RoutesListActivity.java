/*
 * Opens the routes module and, on first creation, puts the route list fragment in its container.
 */
package net.zenvimex.wspace.routes;

import android.os.Bundle;

import net.zenvimex.wspace.MainActivity;
import net.zenvimex.wspace.R;

/**
 * The routes module: its list, in a RoutesListActivityFragment.
 */
public class RoutesListActivity extends MainActivity {
    public RoutesListActivity() {
        // Highlights the routes module button.
        super(R.layout.activity_routes_list, R.id.menu_route);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a recreation the restored list fragment is reused, so no second copy is added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.routes_list_container, new RoutesListActivityFragment())
                    .commit();
        }
    }
}
