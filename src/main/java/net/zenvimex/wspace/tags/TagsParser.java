/*
 * Turns a JSON response stream into tags. It reads the whole stream into a string, parses it as an
 * object and builds a Tag for each element of its data array, in order. A missing data field, or
 * an element that is not an object, throws JSONException.
 */
package net.zenvimex.wspace.tags;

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

public class TagsParser {

    public List<Tag> parse(InputStream in) throws IOException, JSONException {

        List<Tag> tags = new ArrayList<>();

        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        StringBuilder total = new StringBuilder();
        String line;

        try {
        while ((line = r.readLine()) != null) {
            total.append(line).append('\n');
        }
            String jString=total.toString();

            JSONObject obj = new JSONObject(jString);
            JSONArray tagsObjects = obj.getJSONArray("data");

            // converting each json object into a Tag and adding it to the list
            for (int i = 0; i < tagsObjects.length(); i++) {
                tags.add(new Tag(tagsObjects.getJSONObject(i)));

            }
         

        } finally {
            Log.i("close","close");
            // Closes the reader, and through it the underlying stream, even when parsing fails.
            r.close();
        }

        return tags;
    }
}
