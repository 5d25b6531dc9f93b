/*
 * Holds one route as strings, built either from a feed JSON object or from a database cursor row,
 * and turns the stored JSON strings back into display values on demand. The JSON constructor
 * copies fields with optString or _arrayText and serializes the nested newlocation, image and icon
 * objects to strings; the cursor constructor reads them back by column position. Getters parse
 * content, contenten and newlocation lazily and cache the results in the underscore fields. When
 * keys are missing they fall back to empty strings, zoom 17 or a fixed coordinate pair.
 */
package net.zenvimex.wspace.routes;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import net.zenvimex.wspace.helpers.AppEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route extends AppEntity {

    public String title;
    public String titleen;
    public String id;
    public String content;
    public String contenten;
    public String duration;
    public String newlocation;
    public String tags;
    public String places;
    public String updateDate;
    public String image;
    public String icon;
    public String colorfield;
    public String caption;
    public String captionen;

    /**
     * Parse caches filled by the getters. _route holds the source object only for JSON-built
     * instances and decides what toString returns.
     */
    JSONObject _content;
    JSONObject _contenten;
    JSONObject _route;
    JSONObject _newlocation;
    JSONArray _geo;
    JSONArray _places;

    Route(String s) throws JSONException {
        // Throws if s is not a JSON object; missing fields after that are absorbed by the other
        // constructor.
        this(new JSONObject(s));
    }

    Route(JSONObject route) {
        _route = route;
        title = route.optString("title");
        titleen = route.optString("titleen", "");
        id = route.optString("_id");
        content = route.optString("content");
        contenten = route.optString("contenten");
        duration = route.optString("duration");
        // newlocation is stored as the object's JSON text, or as "" when it is missing or not an
        // object, so getNewlocationObject can parse it later.
        try{newlocation = route.getJSONObject("newlocation").toString();} catch (JSONException e) {newlocation="";}
        tags = _arrayText(route, "tags");
        places = _arrayText(route, "places");
        updateDate = _extractDate(route.optString("updatedAt").toString());
        JSONObject imageOb = route.optJSONObject("image");
        if (imageOb != null) {
            image = imageOb.toString(); } else {image = "";}
        JSONObject iconOb = route.optJSONObject("icon");
        if (iconOb != null) {
            icon = iconOb.toString(); } else {icon = "";}
        colorfield = route.optString("colorfield").toString();
        Log.i("TILEPROVIDER","colorfield kurwa: " + colorfield);
        caption = route.optString("caption").toString();
        captionen = route.optString("captionen").toString();
    }

    Route(Cursor c) {
        // Reads columns by position, so the query must list _ID, title, titleen, contenten,
        // content, duration, newlocation, tags, places, image, icon, colorfield, caption,
        // captionen in that order; content and contenten are swapped relative to the field order.
        // updateDate and _route stay null.
        id = c.getString(0);
        title = c.getString(1);
        titleen = c.getString(2);
        content = c.getString(4);
        contenten = c.getString(3);
        duration = c.getString(5);
        newlocation = c.getString(6);
        tags = c.getString(7);
        places = c.getString(8);
        image = c.getString(9);
        icon = c.getString(10);
        colorfield = c.getString(11);
        caption = c.getString(12);
        captionen = c.getString(13);
    }

    @Override
    public String toString() {
        return _route != null ? _route.toString() : title;
    }

    String getTitle() {
        return title;
    }

    String getTitleen() {
        return titleen;
    }

    String getId() {
        return id;
    }

    String getContent() {
        // A failed parse is not cached, so each call retries. A missing "brief" or "extended" key
        // yields "" rather than half the text; getContentEn does the same with the "briefen" and
        // "extendeden" keys.
        if (_content == null) {
            try {
                _content = new JSONObject(this.content);
            } catch (JSONException e) {
                return "";
            }
        }

        String s = "";

        try {
            s = this._content.getString("brief") +
                    this._content.getString("extended");
        } catch (JSONException x) {

        }
        return s;
    }

    String getContentEn() {
        if (_contenten == null) {
            try {
                _contenten = new JSONObject(this.contenten);
            } catch (JSONException e) {
                return "";
            }
        }

        String s = "";

        try {
            s = this._contenten.getString("briefen") +
                    this._contenten.getString("extendeden");
        } catch (JSONException x) {

        }
        return s;
    }

    String getDuration() {
        return duration;
    }

    String getNewlocation() {
        return newlocation;
    }

    /**
     * Strips every square bracket, so a stored value [a, b] comes back as a, b; tags must be
     * non-null.
     */
    String getTags() { return tags.toString().replace("[", "").replace("]", ""); }

    String getPlaces() { return places.toString().replace("[", "").replace("]", ""); }

    JSONObject getNewlocationObject() {
        if (_newlocation == null) {
            try {
                _newlocation = new JSONObject(this.newlocation);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
        return _newlocation;
    }

    String getPathlinefield() {
        JSONObject j = getNewlocationObject();
        String s = "";
        try {
            s = j.getString("pathlinefield");
        } catch (JSONException x) {

        }

        return s;
    }

    int getMapZoom() {
        JSONObject j = getNewlocationObject();
        // Falls back to zoom 17 when newlocation has no integer zoom.
        int i = 17;
        try {
            i = j.getInt("zoom");
        } catch (JSONException x) {

        }

        return i;
    }

    JSONArray getMapGeo() {
        // Only a geo array that was found is cached; the default pair is rebuilt on each call
        // while the key is missing.
        if (_geo  == null) {
            JSONObject j = this.getNewlocationObject();
            try {
                _geo = j.getJSONArray("geo");
            } catch(JSONException e) {
                // Default map position when the route has no coordinates
                ArrayList<Double> al = new ArrayList();
                al.add(19.954195873137458);
                al.add(50.07426734820483);
                return new JSONArray(al);
            }
        }
        return _geo;
    }

    Double getLat() {
        JSONArray a = this.getMapGeo();
        Double d = null;
        try {
            // Returns element 0 of the geo array, or null if it is absent or not numeric; getLng
            // reads element 1 the same way.
            d = a.getDouble(0);
        }catch(JSONException e) {

        }
        return d;
    }

    Double getLng() {
        JSONArray a = this.getMapGeo();
        Double d = null;
        try {
            d = a.getDouble(1);
        }catch(JSONException e) {

        }
        return d;
    }

    @Override
    public String getFilePath() {
        JSONObject imageOb;
        String s = "";
        try {
            imageOb = new JSONObject(image);
            s = imageOb.getString("filename");
        } catch (JSONException x) {

        }
        return s;
    }

    @Override
    public String getImageUrl() {
        JSONObject imageOb;
        String s = "";
        try {
            imageOb = new JSONObject(image);
            // Builds HOST + webpath + "/" + filename. For example, webpath "/img" and filename
            // "a.jpg" give HOST followed by "/img/a.jpg"; a non-JSON image value or a missing key
            // gives "".
            s = this.HOST + imageOb.getString("webpath") + "/" +
                    imageOb.getString("filename");
        } catch (JSONException x) {

        }
        return s;
    }
}
