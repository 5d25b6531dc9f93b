/*
 * Turns a JSON stream into Event objects, one per element of the top-level "data" array.
 */
package net.zenvimex.wspace.events;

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

/**
 * This class parses Json
 */
public class EventsParser {


    /**
     * Reads the whole stream into memory first, then parses it; a missing "data" key or a
     * non-object element throws JSONException. Closing the reader also closes the stream in every
     * case, so callers cannot read from it afterwards.
     */
    public List<Event> parse(InputStream in) throws IOException, JSONException {
        List<Event> entries = new ArrayList<Event>();

        BufferedReader r = new BufferedReader(new InputStreamReader(in));

        StringBuilder total = new StringBuilder();

        try {
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line).append('\n');
            }

            // Create a new JSONObject from the data
            JSONObject json = new JSONObject(total.toString());
            JSONArray eventsObjects = json.getJSONArray("data");
            for (int i = 0; i < eventsObjects.length(); i++) {
                entries.add(new Event(eventsObjects.getJSONObject(i)));
            }

        } finally {
            Log.i("close","close");
            r.close();
        }

        return entries;

    }
}
