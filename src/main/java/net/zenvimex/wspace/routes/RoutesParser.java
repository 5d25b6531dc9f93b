/*
 * Turns the routes feed into Route objects: the whole stream is read into one string and parsed as
 * a JSON object, and each element of its "data" array becomes one Route, in array order.
 */
package net.zenvimex.wspace.routes;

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

public class RoutesParser {
    public List<Route> parse(InputStream in) throws IOException, JSONException
    {
        List<Route> routes = new ArrayList<Route>();
        JSONArray routesObjects = null;
        // Decodes bytes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try
        {
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                total.append(line).append('\n');
            }

            // A missing "data" key or a non-object element throws JSONException to the caller; an
            // empty array yields an empty list.
            routesObjects = new JSONObject(total.toString()).getJSONArray("data");

            for (int i = 0; i < routesObjects.length(); i++)
            {
                routes.add(new Route(routesObjects.getJSONObject(i)));
            }
        }finally
        {
            Log.i("close", "close");
            // Closing the reader also closes the stream passed in, whether parsing succeeded or
            // threw.
            reader.close();
        }
        return routes;
    }
}
