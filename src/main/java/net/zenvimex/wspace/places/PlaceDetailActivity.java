/*
 * Opens one place's detail screen. On first creation it passes the place id from the launching
 * intent to a new PlaceDetailFragment and adds the fragment to its container.
 */
package net.zenvimex.wspace.places;

import android.os.Bundle;

import net.zenvimex.wspace.MainActivity;
import net.zenvimex.wspace.R;

/**
 * One place, shown by a PlaceDetailFragment for the ARG_ITEM_ID extra.
 */
public class PlaceDetailActivity extends MainActivity {
    /**
     * The key callers put the place id under when they start this activity.
     */
    public static final String ARG_ITEM_ID = "item_id";

    public PlaceDetailActivity() {
        // Uses the place-detail layout with no module button highlighted.
        super(R.layout.activity_place_detail, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a recreation the restored fragment is kept, so none is added.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // Reads the id under this class's key and stores it under the fragment's own key, so
            // each key can change without the other.
            arguments.putString(PlaceDetailFragment.ARG_ITEM_ID, getIntent().getStringExtra(ARG_ITEM_ID));
            PlaceDetailFragment fragment = new PlaceDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.place_detail_container, fragment)
                    .commit();
        }
    }
}
