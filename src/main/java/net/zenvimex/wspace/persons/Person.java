/*
 * Holds one person record, built either from a row of the local persons table or from a JSON
 * object, and hands its fields to the detail screen. The text bodies are stored as JSON strings
 * and parsed again on every read. getBrief, getContentMain and getContent use the Polish fields
 * for "pl" or a null language and the English fields for any other language. They fall back to
 * Polish when the English text is missing, empty or unparsable. Image data is also kept as a JSON
 * string, and the cached file name and download URL are both derived from it.
 */
package net.zenvimex.wspace.persons;

import android.database.Cursor;
import android.util.Log;

import net.zenvimex.wspace.helpers.AppEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class Person extends AppEntity {
    /**
     * Set only by the JSON constructors. The cursor constructor leaves it null, and toString then
     * falls back to the display name.
     */
    JSONObject _person;
    public String id;
    public String firstname;
    public String lastname;
    public String content;
    public String contenten;
    public String tags;
    public String events;
    public String places;
    public String image;
    public String dateofbirth;
    public String dateofdeath;
    public String caption;
    public String captionen;
    /**
     * Filled only from JSON ("updatedAt"); a person built from a cursor row leaves it null.
     */
    public String updateDate;

    /**
     * Reads columns by position in the detail screen's projection order: _ID, firstname, lastname,
     * contenten, content, events, tags, places, image, dateofbirth, dateofdeath, caption,
     * captionen. Index 3 holds the English body and index 4 the Polish one, so reordering that
     * projection means changing these indices as well.
     */
    Person(Cursor cursorPerson) {
        id = cursorPerson.getString(0);
        firstname = cursorPerson.getString(1);
        lastname = cursorPerson.getString(2);
        content = cursorPerson.getString(4);
        contenten = cursorPerson.getString(3);
        events =  cursorPerson.getString(5);
        tags = cursorPerson.getString(6);
        places = cursorPerson.getString(7);
        image = cursorPerson.getString(8);
        dateofbirth = cursorPerson.getString(9);
        dateofdeath = cursorPerson.getString(10);
        caption = cursorPerson.getString(11);
        captionen = cursorPerson.getString(12);
    }

    Person(String json) throws JSONException {
        this(new JSONObject(json));
    }

    /**
     * Missing keys become empty strings through optString. Only a missing or non-object "name"
     * throws here, and then both name parts are blanked. The image sub-object is kept serialised
     * so that getFilePath and getImageUrl can parse it later, and it is "" when absent.
     */
    Person(JSONObject json) {
        _person = json;
        try {
            lastname = json.getJSONObject("name").optString("last");
            firstname = json.getJSONObject("name").optString("first");
        } catch (JSONException e) {
            lastname = "";
            firstname = "";
        }
        id = json.optString("_id");
        content = json.optString("content");
        Log.i("LANGcontent",content);
        contenten = json.optString("contenten");
        Log.i("LANGcontenten",contenten);
        tags = _arrayText(json, "tags");
        events = _arrayText(json, "events");
        places = _arrayText(json, "places");
        updateDate = _extractDate(json.optString("updatedAt").toString());
        JSONObject imageOb = json.optJSONObject("image");
        if (imageOb != null) {
            image = imageOb.toString();
        } else {
            image = "";
        }
        dateofbirth = json.optString("dateofbirth").toString();
        dateofdeath = json.optString("dateofdeath").toString();
        caption = json.optString("caption").toString();
        captionen = json.optString("captionen").toString();
    }

    @Override
    public String toString() {
        return _person != null ? _person.toString() : getName();
    }



    String getLastname() { return lastname; };
    String getFirstname() { return firstname; };
    /**
     * Always joined with a single space, so a person with both name parts empty yields " ".
     */
    public String getName() { return firstname + " " + lastname; };
    String getId() { return id; };
    /**
     * Joins the brief and extended parts with an HTML line break. For a non-Polish language, the
     * method calls itself once with "pl" when the English JSON fails to parse, or when both parts
     * are empty so that the result is just "<br />". The Polish branch never calls itself, which
     * ends that fallback. If the Polish JSON fails to parse, the result is "".
     */
    String getContent(String lang) {
            String ret = "";
            if(lang != null && !lang.equals("pl")) {
                try {
                    JSONObject imgOb = new JSONObject(contenten);
                    ret = imgOb.getString("briefen") + "<br />" + imgOb.getString("extendeden");
                    if (ret.trim().equals("<br />")) {
                        ret = getContent("pl");
                    }
                } catch (JSONException e) {
                    ret = getContent("pl");
                }
            } else {
                try {
                    JSONObject imgOb = new JSONObject(content);
                    ret = imgOb.getString("brief") + "<br />" + imgOb.getString("extended");
                } catch (JSONException e) {

                }
            }
            return ret;
    };
    String getContentEn() {
        return contenten;
    }
    /**
     * Strips the brackets of a serialised array, e.g. ["a","b"] becomes "a","b"; the quotes and
     * commas stay.
     */
    String getTags() { return tags.toString().replace("[", "").replace("]", ""); };
    String getEvents() { return events.toString().replace("[", "").replace("]", ""); };
    String getPlaces() { return places.toString().replace("[", "").replace("]", ""); };
    /**
     * Returns the image's "filename", which callers treat as a path relative to the app's files
     * directory. It returns "" when image is empty, is not JSON, or lacks that key.
     */
    @Override
    public String getFilePath() {
        JSONObject imgOb;
        String ret = "";
        try {
            imgOb = new JSONObject(image);
            ret = imgOb.getString("filename");
        } catch (JSONException e) {

        }
        return ret;
    }
    /**
     * Builds HOST + webpath + "/" + filename, e.g. webpath "/img" and filename "p.jpg" give HOST
     * followed by "/img/p.jpg". Any missing key or unparsable image yields "".
     */
    @Override
    public String getImageUrl() {
        JSONObject imgOb;
        String ret = "";
        try {
            imgOb = new JSONObject(image);
            ret = HOST + imgOb.getString("webpath") + "/" + imgOb.getString("filename");
        } catch (JSONException e) {

        }
        return ret;
    };
    /**
     * Applies the same language rule as getContent to the brief part only. It reads English
     * "briefen", then falls back to Polish "brief" when that is blank or unparsable, and returns
     * "" if Polish fails too.
     */
    public String getBrief(String lang) {
        Log.i("LANGgetBrief",lang);
        String ret = "";
        if(lang != null && !lang.equals("pl")) {
            try {
                ret = new JSONObject(contenten).getString("briefen");
                Log.i("LANGgetBrief2",ret);
                if(ret.trim().equals("")) {
                    ret = getBrief("pl");
                }
            } catch (JSONException e) {
                ret = getBrief("pl");
            }
        } else {
            try {
                ret = new JSONObject(content).getString("brief");
            } catch (JSONException e) {

            }
        }
        return ret;
    };
    /**
     * Counterpart of getBrief for the extended body: "extendeden" first, then "extended" when the
     * English value is blank or cannot be read.
     */
    public String getContentMain(String lang) {
        String ret = "";
        if(lang != null && !lang.equals("pl")) {
            try {
                ret = new JSONObject(contenten).getString("extendeden");
                if(ret.trim().equals("")) {
                    ret = getContentMain("pl");
                }
            } catch (JSONException e) {
                ret = getContentMain("pl");
            }
        } else {
            try {
                ret = new JSONObject(content).getString("extended");
            } catch (JSONException e) {

            }
        }
        return ret;
    }

}
