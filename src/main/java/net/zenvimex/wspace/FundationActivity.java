/*
 * Shows the foundation layout with the shared toolbar and menus, and no module of its own.
 */
package net.zenvimex.wspace;

public class FundationActivity extends MainActivity {
    public FundationActivity() {
        super(R.layout.activity_fundation, -1);
    }
}
