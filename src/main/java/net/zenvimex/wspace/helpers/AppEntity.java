package net.zenvimex.wspace.helpers;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bazowa klasa do wiekszosci obiektow
 */
public class AppEntity {
    /**
     * Prefix for image URLs. The webpath from the image JSON is appended with nothing in between,
     * so it needs a leading slash.
     */
    protected String HOST = "https://content.example";

    protected String image; // JSON z danymi obrazka (webpath, filename)

    public String getImageUrl() {
        Log.i("getImageUrl", String.valueOf(image));
        String path="";
        try {
            JSONObject imgOb = new JSONObject(String.valueOf(image));
            path = HOST + imgOb.getString("webpath") + "/" + imgOb.getString("filename");
        } catch (JSONException e) {

        }

        return path;
    }

    /**
     * Returns only the bare filename from the image JSON, or "" when it cannot be read.
     */
    public  String getFilePath() {
        String path="";
        try {
            JSONObject imgOb = new JSONObject(image);
            path =  imgOb.getString("filename");
        } catch (JSONException e) {

        }

        return path;
    }

    /**
     * The JSON text of the named array, or "[]" when the entry has none.
     */
    protected String _arrayText(JSONObject json, String name) {
        JSONArray array = json.optJSONArray(name);
        return array != null ? array.toString() : "[]";
    }

    /**
     * Returns "0" for null, empty or unparseable input. The trailing Z is matched as a literal and
     * the time is read in UTC. The result is the millisecond value, as a decimal string.
     */
    public String _extractDate(String date) {
        String string_date = "0";
        if( date != null && date != "") {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = null;
            try {
                d = dateFormat.parse(date);
                long millis = d.getTime();
                string_date = Long.toString(millis);
            } catch (ParseException e) {
                return string_date;
            }

        }
        return string_date;
    }
}
