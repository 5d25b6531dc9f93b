/*
 * Holds one route's id, titles, image and list position behind the ListItemStub interface,
 * reporting its type as "Route" and its name as the title field.
 */
package net.zenvimex.wspace.routes;

import net.zenvimex.wspace.helpers.ListItemStub;

public class RoutesListItem implements ListItemStub
{

    private String id;
    private String title;
    private String titleen;
    private String image;
    private int position;

    public RoutesListItem(String id, String title, String titleen, String image, int position) {
        this.id = id;
        this.title = title;
        this.titleen = titleen;
        this.image = image;
        this.position = position;
    }

    @Override
    public  String getType()
    {
        return "Route";
    }

    @Override
    public String getName()
    {
        // Always the title value, whatever the display language.
        return this.title;
    }

    @Override
    public String getId()
    {
        return this.id;
    }
}
