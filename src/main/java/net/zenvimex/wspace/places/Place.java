/*
 * Holds one place, built from a feed JSON object, its JSON text, or a local database row, and
 * exposes its fields to the rest of the app. The JSON path stores nested objects such as latlang
 * and image as JSON text in plain string fields. getLatLang, getImageUrl, getFilePath and the
 * content getters parse that text back on demand. The list getters strip square brackets from the
 * stored text.
 */
package net.zenvimex.wspace.places;

import android.database.Cursor;
import android.util.Log;

import net.zenvimex.wspace.helpers.AppEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Value object for storing a place entry from the feed.
 */
public class Place extends AppEntity{
    public String id;
    public String title;
    public String titleen;
    public String updateDate;
    public String tags;
    public String events;
    public String routes;
    public String persons;
    public String image;
    public String adressline;
    public String caption;
    public String captionen;


    /**
     * Keeps the source object only for toString; it stays null for places built from a cursor,
     * which then print their title.
     */
    JSONObject _place;
    /**
     * Cache the parsed content texts after the first successful parse in getContent or
     * getContentEn.
     */
    JSONObject _content;
    JSONObject _contenten;
    public String content;
    public String contenten;
    public String latlang;

    Place(String place) throws JSONException {
        this(new JSONObject(place));
    }

    /**
     * Reads columns by fixed position: 0 id, 1 title, 2 titleen, 3 contenten, 4 content, 5
     * latlang, then events, tags, routes, persons, image, adressline, caption and captionen at 6
     * to 13; any query feeding this must use that order. updateDate is not read from the row.
     */
    Place(Cursor cursor) {
        id = cursor.getString(0);
        title = cursor.getString(1);
        titleen = cursor.getString(2);
        content = cursor.getString(4);
        contenten = cursor.getString(3);
        latlang = cursor.getString(5);
        events = cursor.getString(6);
        tags = cursor.getString(7);
        routes = cursor.getString(8);
        persons = cursor.getString(9);
        image = cursor.getString(10);
        adressline = cursor.getString(11);
        caption = cursor.getString(12);
        captionen = cursor.getString(13);
    }

    Place(JSONObject place) {
        _place = place;
        // optString gives an empty string rather than null for absent keys, so these string fields
        // are not null on this path.
        title = place.optString("title");
        titleen = place.optString("titleen");
        id = place.optString("_id");
        content = place.optString("content");
        contenten = place.optString("contenten");
        // A missing or non-object latlang is stored as an empty string, which getLatLang then
        // fails to parse with a JSONException.
        latlang = place.optJSONObject("latlang") != null ? place.optJSONObject("latlang").toString() : "";
        tags = _arrayText(place, "tags");
        events = _arrayText(place, "events");
        routes = _arrayText(place, "routes");
        persons = _arrayText(place, "persons");
        updateDate = _extractDate(place.optString("updateDate").toString());
        JSONObject imageOb = place.optJSONObject("image");
        if(imageOb != null){
            image = imageOb.toString();
        }else{
            image = "";
        }
        adressline = place.optString("adressline").toString();
        caption = place.optString("caption").toString();
        captionen = place.optString("captionen").toString();
    }

    @Override
    public String toString() {
        return _place != null ? _place.toString() : title;
    }

    String getTitle() {
        return title;
    }
    String getTitleEn() {

        return titleen;
    }
    String getId() { return id; }

    /**
     * Returns the brief and extended content joined together.
     *
     * @return String Contents, or an empty string if they can't be parsed.
     */
    String getContent() {

        String contentString = "";
        // If content is not JSON the method returns an empty string and leaves the cache null, so
        // the next call parses again. The result is also empty when either brief or extended is
        // missing, even if the other key is present.
        if (_content == null) {
            try {
                _content = new JSONObject(content);
            } catch (JSONException ignored) {
                return contentString;
            }
        }
        try {
            contentString = _content.getString("brief") + _content.getString("extended");

        } catch (JSONException ignored) {
        }

        return contentString;
    }

    String getContentEn() {

        String contentString = "";
        if (_contenten == null) {
            try {
                _contenten = new JSONObject(contenten);
            } catch (JSONException ignored) {
                return contentString;
            }
        }
        try {
            // Same as getContent but reads the briefen and extendeden keys from the English text.
            contentString = _contenten.getString("briefen") + _contenten.getString("extendeden");

        } catch (JSONException ignored) {
        }

        return contentString;
    }

    JSONObject getLatLang() throws JSONException {
        return new JSONObject(latlang);
    }

    @Override
    public String getImageUrl(){
        Log.i("getImageUrl", image);
        String s = "";

        try {
            JSONObject j = new JSONObject(image);
            // Joins HOST, webpath, a slash and filename; for example webpath /img and filename
            // a.jpg give HOST followed by /img/a.jpg. Any parse failure or missing key yields an
            // empty string.
            s = HOST + j.getString("webpath") + "/" + j.getString("filename");
        }catch(JSONException e){
        }
        return s;
    }

    @Override
    public String getFilePath(){
        String s = "";
        try {
            JSONObject j = new JSONObject(image);
            // Returns only the file name, or an empty string when image is not JSON or has no
            // filename.
            s = j.getString("filename");
        }catch(JSONException e){} return s;
    }

    String getTags(){

        // Removes every square bracket, so stored text ["a","b"] comes back as "a","b" with quotes
        // and commas kept.
        return tags.toString().replace("[", "").replace("]", "");
    }

    String getEvents(){

        return events.toString().replace("[", "").replace("]", "");
    }

    String getRoutes(){

        return routes.toString().replace("[", "").replace("]", "");
    }

    String getPersons(){

        return persons.toString().replace("[", "").replace("]", "");
    }

    String getAddressLine(){
        return adressline;
    }
}
