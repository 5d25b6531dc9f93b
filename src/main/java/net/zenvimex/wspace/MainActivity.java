package net.zenvimex.wspace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import net.zenvimex.wspace.helpers.MenuHelper;
import net.zenvimex.wspace.helpers.Utils;

/**
 * Main screen: the toolbar and the five module buttons. The screens that only show a layout with
 * the same toolbar, menu bar and options menu extend it with their own layout and module id.
 */
public class MainActivity extends AppCompatActivity {
    private final int layout;
    private final int module;

    public MainActivity() {
        this(R.layout.activity_main, 0);
    }

    /**
     * module is the menu button of the screen's own module, or -1 for none.
     */
    protected MainActivity(int layout, int module) {
        this.layout = layout;
        this.module = module;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        Utils.setLang(this);
        MenuHelper.initMenuViews(this, module, menuExtra());
    }

    /** The item the module's own menu button opens (see MenuHelper); null for none. */
    protected String menuExtra() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(getBaseContext(), SettingsActivity.class));
        } else if (id == R.id.action_about) {
            startActivity(new Intent(getBaseContext(), AboutActivity.class));
        } else if (id == R.id.action_foundation) {
            startActivity(new Intent(getBaseContext(), FundationActivity.class));
        } else if (id == R.id.action_help) {
            startActivity(new Intent(getBaseContext(), FaqActivity.class));
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Utils.updateLang(newBase, Utils.getLang(newBase)));
    }
}
