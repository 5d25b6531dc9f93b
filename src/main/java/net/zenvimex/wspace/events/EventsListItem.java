/*
 * Holds one event for a list: id, titles, image and position, with getName returning the title and
 * getType the fixed string "Event".
 */
package net.zenvimex.wspace.events;

import net.zenvimex.wspace.helpers.ListItemStub;

public class EventsListItem implements ListItemStub {
    private String title;
    private String titleen;
    private String image;
    private String id;
    public boolean isDateOfBirth;
    public boolean isDateOfDeath;

   public EventsListItem(String id, String title, String titleen, String image, int position) {
        this.id = id;
        this.title = title;
        this.titleen = titleen;
        this.image = image;
        this.position = position;
    }

    private int position;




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
        return "Event";
    }

    /**
     * Both flags start false and these setters can only set them to true, never clear them.
     */
    public void setDateOfBirth() { this.isDateOfBirth = true; };

    public void setDateOfDeath() { this.isDateOfDeath = true; };


}
