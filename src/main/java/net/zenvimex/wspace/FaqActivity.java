/*
 * Shows the help layout with the shared toolbar and menus, and no module of its own.
 */
package net.zenvimex.wspace;

public class FaqActivity extends MainActivity {
    public FaqActivity() {
        super(R.layout.activity_faq, -1);
    }
}
