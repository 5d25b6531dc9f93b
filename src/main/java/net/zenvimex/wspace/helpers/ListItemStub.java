/*
 * Lets a list entry report its name, type and id as strings.
 */
package net.zenvimex.wspace.helpers;

public interface ListItemStub {
    String getName();
    String getType();
    String getId();
}
