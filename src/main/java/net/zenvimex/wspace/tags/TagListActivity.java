/*
 * Opens the tags module and, on first creation, puts the tag list fragment in its container.
 */
package net.zenvimex.wspace.tags;

import android.os.Bundle;

import net.zenvimex.wspace.MainActivity;
import net.zenvimex.wspace.R;

/**
 * The tags module: its list, in a TagListActivityFragment.
 */
public class TagListActivity extends MainActivity {
    public TagListActivity() {
        // Highlights the tags module button.
        super(R.layout.activity_tag_list, R.id.menu_tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a recreation the restored fragment is kept, so none is added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tag_list_container, new TagListActivityFragment())
                    .commit();
        }
    }
}
