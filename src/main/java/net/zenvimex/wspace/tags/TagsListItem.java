/*
 * Wraps one tag's id, titles, image and position behind ListItemStub, reporting the Polish title
 * as its name and the fixed type "Tag". titleen, image and position are stored but have no getter
 * here.
 */
package net.zenvimex.wspace.tags;

import net.zenvimex.wspace.helpers.ListItemStub;

public class TagsListItem implements ListItemStub {
    private String id;
    private String title;
    private String titleen;
    private String image;
    private int position;


    public TagsListItem(String id, String title, String titleen, String image, int position) {
        this.id = id;
        this.title = title;
        this.titleen = titleen;
        this.image = image;
        this.position = position;
    }
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getType() {
        return "Tag";
    }
}
