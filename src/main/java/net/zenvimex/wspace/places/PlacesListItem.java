/*
 * Holds one place row for list and map use: id, titles in two languages, image, cursor position,
 * address line and the raw location JSON. The location string is parsed lazily. getLocationObject
 * and getMapGeo cache only successful parses, and getLat and getLng read the two entries of the
 * cached geo array.
 */
package net.zenvimex.wspace.places;

import android.util.Log;

import net.zenvimex.wspace.helpers.ListItemStub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Places List item.
 */
public class PlacesListItem implements ListItemStub {
	
    private String id;
    private String title;
    private String titleen;
    private String image;
    private int position;
    private String location;
    /**
     * Caches of the parsed location and its geo array. They are null until parsed and stay null
     * after a failure, so each call tries again.
     */
    JSONObject _location;
    JSONArray _geo;
    private String adresline;

    /**
     * Location and address line are set separately, after construction.
     */
    public PlacesListItem(String id, String title,String titleen, String image, int position) {
        this.id = id;
        this.title = title;
        this.titleen = titleen;
        this.image = image;
        this.position = position;        
    }
    @Override
    public String getId() {
        return id;
    }
    @Override
    public String getName() {
    	return title;
    }
    public String getNameen() {
    	return titleen;
    }
    @Override
    public String getType() {
        return "Place" ;
    }
   
    public String getLocation() {
    	return location;
    }
    /**
     * Replacing the string does not clear _location or _geo, so it has to be set before the first
     * geo read.
     */
    public void setLocationString(String sLocation) {
    	this.location = sLocation;
    }
    JSONObject getLocationObject() {
    	if (_location == null) {
			try {
				// Text that is not a JSON object throws JSONException, which becomes a null result
				// here.
				_location = new JSONObject(location);
			} catch (JSONException e) {
				return null;
			}
    	}
    	return _location;
    }
    /**
     * Returns the "geo" array, or null when the location cannot be read or the key is absent or not
     * an array. A good result is cached.
     */
    public JSONArray getMapGeo() {
    	if (_geo == null) {
    		JSONObject locationObject = getLocationObject();
    		if (locationObject == null) {
    			return null;
    		}
			try {
				_geo = locationObject.getJSONArray("geo");
			} catch (JSONException e) {
				Log.i("chuj", String.valueOf(location));
				return null;
			}
    	}
    	
    	return _geo;
    }
    /**
     * Returns geo[0], or null when there is no geo array or that entry is not a number.
     * PlacesActivity uses this value as the longitude.
     */
    public Double getLat() {
    	JSONArray geo = getMapGeo();
    	if (geo == null) {
    		return null;
    	}
    	Double d = null;
		try {
			d = geo.getDouble(0);
		} catch (JSONException e) {}
    	return d;
    }
    /**
     * Returns geo[1], which PlacesActivity uses as the latitude.
     */
    public Double getLng() {
    	JSONArray geo = getMapGeo();
    	Log.i("GEO", String.valueOf(geo));
    	if (geo == null) {
    		return null;
    	}
    	Double d = null;
		try {
			d = geo.getDouble(1);
		} catch (JSONException e) {}
    	return d;
    }
	public void setAdressLine(String string) {
		adresline = string;
		
	}
	public String getAdressLine() {
		return adresline;
		
	}

   
}
