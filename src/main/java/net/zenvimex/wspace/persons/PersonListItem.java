/*
 * Holds one person row from the list query and derives image locations from its image column, a
 * JSON object with filename and webpath fields. fromCursor builds an item from the current row and
 * advances the cursor; getFilePath and getImageUrl parse the JSON on every call and fall back to
 * an empty string.
 */
package net.zenvimex.wspace.persons;

import android.database.Cursor;

import net.zenvimex.wspace.helpers.ListItemStub;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonListItem implements ListItemStub {
    /** ID */
    private String id;
    /** Forename */
    private String forename;
    /** Surname */
    private String surname;
    /** Image json description */
    private String image;
    /** Position from cursor*/
    private int position;
    /** End point of service */
    private String HOST = "https://wspace.example";

    public PersonListItem(String id, String forename, String surname, String image, int position) {
        this.id = id;
        this.forename = forename;
        this.surname = surname;
        this.image = image;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String getName() {
        return forename + " " + surname;
    }

    public String getForename() {
        return forename;
    }

    public String getSurname() {
        return surname;
    }

    public String getImage() {
        return image;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Invalid JSON or a missing filename key yields an empty string.
     */
    public String getFilePath () {
        String imagePath = "";
        JSONObject imgOb;
        try {
            imgOb = new JSONObject(image);
            imagePath = imgOb.getString ("filename");
        } catch (JSONException e) {
            // Empty string
        }
        return imagePath;
    }

    public String getImageUrl () {
        String imageUrl = "";
        JSONObject imgOb;
        try {
            imgOb = new JSONObject(image);
            // Joins HOST, webpath, a slash and filename, e.g. webpath /img/p and filename x.jpg
            // give HOST followed by /img/p/x.jpg; if either key is missing the result stays empty.
            imageUrl = HOST + imgOb.getString("webpath") + "/" + imgOb.getString("filename");
        } catch (JSONException e) {
            // Empty string
        }
        return imageUrl;
    }

    @Override
    public String getType() {
        return "Person";
    }

    /**
     * Expects columns in the order id, first name, last name, image, as in the list projection;
     * the item records the current position, then the cursor moves to the next row, so callers
     * read the position first. A null cursor gives null.
     */
    public static PersonListItem fromCursor(Cursor cursor) {
        PersonListItem item = null;
        if (cursor != null) {
            item = new PersonListItem(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getPosition());
            cursor.moveToNext();
        }
        return item;
    }
}
