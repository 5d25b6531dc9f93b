package net.zenvimex.wspace.places;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceParser {
    /**
     * Reads the whole stream, an object whose "data" array holds one object per place. A missing
     * "data" key throws JSONException. The reader, and with it the stream, is closed in every case.
     */
    public List<Place> parse(InputStream in) throws IOException, JSONException {
        List<Place> places = new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        StringBuilder total = new StringBuilder();
        String line;

        try {
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            JSONArray placesObjects = new JSONObject(total.toString()).getJSONArray("data");
            for (int i = 0; i < placesObjects.length(); i++) {
                places.add(new Place(placesObjects.getJSONObject(i)));
            }
        } finally {
            Log.i("close", "close");
            r.close();
        }
        return places;
    }
}
