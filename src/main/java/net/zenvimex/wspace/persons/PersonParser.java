/*
 * Turns a JSON response stream into Person objects: the whole stream is read into one string, its
 * top-level object must hold a data array, and each element is passed to the Person constructor in
 * order.
 */
package net.zenvimex.wspace.persons;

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

public class PersonParser {
    /**
     * Parse JSON and return list of Persons
     * @param in stream with the JSON document
     * @return List<Person> result
     * @throws IOException
     * @throws org.json.JSONException
     */
    public List<Person> parse(InputStream in) throws IOException, JSONException {
        List<Person> persons = new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        StringBuilder total = new StringBuilder();
        String line;

        try {
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            JSONObject json = new JSONObject(total.toString());
            // A missing data key or a non-array value throws JSONException; an empty array gives
            // an empty list.
            JSONArray personsObjects = json.getJSONArray("data");
            for (int i = 0; i < personsObjects.length(); i++) {
                persons.add(new Person(personsObjects.getJSONObject(i)));
            }

        } finally {
            Log.i("close","close");
            // Runs even when parsing throws, and closing the reader also closes the given stream.
            r.close();
        }
        return persons;
    }
}
