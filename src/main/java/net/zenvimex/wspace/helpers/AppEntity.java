package net.zenvimex.wspace.helpers;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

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
        Log.i("getImageUrl", image);
        String path="";
        try {
            JSONObject imgOb = new JSONObject(image);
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
     * Returns "0" for null, empty or unparseable input. The trailing Z is matched as a literal, so
     * the time is read in the device's default zone. The result is the millisecond value cast to
     * int, as a decimal string.
     */
    public String _extractDate(String date) {
        String string_date = "0";
        if( date != null && date != "") {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            Date d = null;
            try {
                d = dateFormat.parse(date);
                long millis = d.getTime();
                int x = (int) millis;
                string_date = Integer.toString(x);
            } catch (ParseException e) {
                return string_date;
            }

        }
        return string_date;
    }
}
