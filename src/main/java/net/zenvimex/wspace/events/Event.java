/*
 * Holds one event record and turns its stored text into display values. An event can be built from
 * JSON text, from a parsed JSONObject, or from a database cursor row. The cursor form expects
 * columns in the order of EventDetailActivity's EVENT_PROJECTION, and it leaves updateDate and the
 * kept JSON unset. The content fields hold JSON text that the getters parse lazily. The image
 * field holds JSON with filename and webpath keys, used to build a file name or a download URL.
 */
package net.zenvimex.wspace.events;

import android.database.Cursor;
import android.util.Log;

import net.zenvimex.wspace.helpers.AppEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class Event extends AppEntity {
    public String id, title, titleen, content, contenten, certainDate, persons, tags, places, updateDate, image, stringdate;
    JSONObject _event, _content, _contenten;

    Event(String jsonobj) throws JSONException {
        this(new JSONObject(jsonobj));
    }

    /**
     * Indices follow the projection order _ID, title, titleen, contenten, content, and so on, so
     * index 3 is the English content and index 4 the default content; reordering that projection
     * silently swaps fields.
     */
    Event(Cursor c) {
        this.id = c.getString(0);
        this.title = c.getString(1);
        this.titleen = c.getString(2);
        this.content = c.getString(4);
        this.contenten = c.getString(3);
        this.certainDate = c.getString(5);
        this.persons = c.getString(6);
        this.tags = c.getString(7);
        this.places = c.getString(8);
        this.image = c.getString(9);
        this.stringdate = c.getString(10);
    }


    /**
     * Missing keys become empty strings through optString. The image is stored as the JSON text of
     * the image object, or "" when there is none. The whole object is kept for toString.
     */
    Event(JSONObject ev){
        this._event = ev;
        this.title = ev.optString("title");
        this.titleen = ev.optString("titleen", "");
        this.id = ev.optString("_id");
        this.content = ev.optString("content");
        this.contenten = ev.optString("contenten");
        this.certainDate = ev.optString("certainDate");
        this.persons = _arrayText(ev, "persons");
        this.tags = _arrayText(ev, "tags");
        this.places = _arrayText(ev, "places");
        this.updateDate = _extractDate(ev.optString("updatedAt").toString());

        JSONObject imageOb = ev.optJSONObject("image");
        if (imageOb != null) {
            this.image = imageOb.toString();
        } else {
            this.image = "";
        }

        this.stringdate = ev.optString("stringdate").toString();
    }

    @Override
    public String toString() {
        // Cursor-built events keep no JSON, so they print only their title.
        return _event != null ? _event.toString() : title;
    }

    String getTitle() {
        return this.title;
    }
    String getTitleen() {
        return this.titleen;
    }

    String getId() {
        return this.id;
    }
    /**
     * Parses content once and caches the result in _content; a failed parse is not cached and
     * yields "". The result joins brief then extended, and if either key is missing the whole
     * result stays "", because getString throws before the assignment.
     */
    String getContent() {
        String contentString ="";
        if (this._content==null) {
            try {
                this._content = new JSONObject(this.content);
            } catch (JSONException e) {
                return contentString;
            }
        }

        try {
            contentString = "" + this._content.getString("brief") + this._content.getString("extended");
        } catch (JSONException e) {
        }
        return contentString;
    }

    /**
     * Works like getContent but reads briefen and extendeden from contenten, caching the parse in
     * _contenten.
     */
    String getContentEn() {
        String contentString ="";
        if (this._contenten==null) {
            try {
                this._contenten = new JSONObject(this.contenten);
            } catch (JSONException e) {
                return contentString;
            }
        }

        try {
            contentString = "" + this._contenten.getString("briefen") + this._contenten.getString("extendeden");
        } catch (JSONException e) {
        }
        return contentString;
    }

    String getCertainDate() {
        return this.certainDate;
    }

    /**
     * Removes every square bracket, so stored array text such as ["a","b"] becomes "a","b" with
     * its quotes kept; callers can wrap this back into brackets and parse it as a JSON array.
     */
    String getPersons() { return this.persons.toString().replace("[", "").replace("]", ""); }

    String getTags() { return this.tags.toString().replace("[", "").replace("]", ""); }

    String getPlaces() { return this.places.toString().replace("[", "").replace("]", ""); }

    /**
     * Returns "" when image is not JSON or has no filename key.
     */
    public String getFilePath() {
        String filename = "";
        try {
            JSONObject imgOb = new JSONObject(this.image);
            filename = imgOb.getString("filename");

        } catch (JSONException e) {
        }

        return filename;
    }

    public String getImageUrl() {
        Log.i("getImageUrl", this.image);

        String s = "";
        try {
            JSONObject imgOb = new JSONObject(this.image);

            // Example: webpath "/img" and filename "x.png" give HOST + "/img/x.png". Any parse or
            // key failure leaves the result as "".
            s = HOST + imgOb.getString("webpath") + "/" + imgOb.getString("filename");

        } catch (JSONException e) {
        }
        return s;
    }

}
