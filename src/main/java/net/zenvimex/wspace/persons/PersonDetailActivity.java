/*
 * Opens one person's detail screen. On first creation it copies the item id from the launching
 * intent into a new PersonDetailFragment's arguments and adds the fragment to its container.
 */
package net.zenvimex.wspace.persons;

import android.os.Bundle;

import net.zenvimex.wspace.MainActivity;
import net.zenvimex.wspace.R;

/**
 * One person, shown by a PersonDetailFragment for the "item_id" extra.
 */
public class PersonDetailActivity extends MainActivity {
    public PersonDetailActivity() {
        // Uses the person-detail layout with no module button highlighted.
        super(R.layout.activity_person_detail, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // The intent extra and the fragment argument share one key. If the extra is missing,
            // the fragment gets null.
            arguments.putString(PersonDetailFragment.ARG_ITEM_ID,
                    getIntent().getStringExtra(PersonDetailFragment.ARG_ITEM_ID));
            PersonDetailFragment fragment = new PersonDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.person_detail_container, fragment)
                    .commit();
        }
    }
}
