/*
 * Shows the about layout with the shared toolbar and menus, and no module of its own.
 */
package net.zenvimex.wspace;

public class AboutActivity extends MainActivity {
    public AboutActivity() {
        super(R.layout.activity_about, -1);
    }
}
