/*
 * Shows places from the places content provider as markers on a Google map and opens a place's
 * detail either in a side container or in a separate activity. Control runs from onCreate, which
 * starts loader 0, to onLoadFinished, which rebuilds the data list from the cursor and asks the
 * map fragment for its map. onMapReady then clears the map, sets up location, camera and map type,
 * and adds one marker for each place that has a geo array. markerMap links marker ids to place ids
 * so info-window clicks can open the right place, while currentID and lastOpenned carry the
 * selected place and open marker between callbacks. The activity is also the map's location
 * source: LocationManager fixes reach the map only while the map has activated it.
 */
package net.zenvimex.wspace.places;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zenvimex.wspace.AboutActivity;
import net.zenvimex.wspace.FaqActivity;
import net.zenvimex.wspace.FundationActivity;
import net.zenvimex.wspace.R;
import net.zenvimex.wspace.SettingsActivity;
import net.zenvimex.wspace.helpers.CustomMapTileProvider;
import net.zenvimex.wspace.helpers.MenuHelper;
import net.zenvimex.wspace.helpers.Utils;

/**
 * An activity showing places as markers on a map. When the layout has a
 * detail container, place details are shown beside the map; otherwise
 * a {@link PlaceDetailActivity} is opened.
 */
public class PlacesActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, LocationListener, LocationSource, OnMapReadyCallback, OnInfoWindowClickListener, OnMarkerClickListener, OnMapLongClickListener {
	private Toolbar toolbar;
	/**
	 * Maps a marker's id to the id of the place it was added for. onMapReady fills it and
	 * onInfoWindowClick reads it to decide which place to open.
	 */
	private HashMap<String,String> markerMap = new HashMap();
	/**
	 * Id of the place whose detail is shown. It comes from the launching intent and is updated on
	 * info-window clicks. onMapReady uses it to reopen that place's info window after a reload,
	 * and onConfigurationChanged uses it to hand the place over when the screen turns to portrait.
	 */
	private String currentID;
	// Projection for querying the content provider.
	String[] PLACES_PROJECTION = new String[]{
		PlacesContract.PlaceCol.COLUMN_NAME_ID,
		PlacesContract.PlaceCol.COLUMN_NAME_TITLE,
		PlacesContract.PlaceCol.COLUMN_NAME_TITLEEN,
		PlacesContract.PlaceCol.COLUMN_NAME_LATLANG,
		PlacesContract.PlaceCol.COLUMN_NAME_IMAGE,
		PlacesContract.PlaceCol.COLUMN_NAME_ADRESSLINE
	};
	

	/**
	 * Null until the first onMapReady; onPause, onResume and onSaveInstanceState check it before
	 * use.
	 */
	private GoogleMap mMap;
	/**
	 * Marker whose info window is open, or null. onMarkerClick toggles it, onMapReady sets it for
	 * currentID, and seeMap zooms to it.
	 */
	Marker lastOpenned;
	/**
	 * Places from the latest load. onLoadFinished clears and refills it before the map is rebuilt
	 * from it.
	 */
	private List<PlacesListItem> data =   new ArrayList<PlacesListItem>();
	/** Configurable attributes **/
    private Double mLat;
    private Double mLon;
    private Float mZoom;
    private CameraPosition cp;
    /* Location */
    private LocationManager locationManager;
    /**
     * Listener the map hands over in activate and takes back in deactivate; fixes are forwarded
     * only while it is set.
     */
    private OnLocationChangedListener mListener;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
   

	/**
	 * Sets up the screen and starts loading places; the map itself is requested only once that
	 * load finishes. In a layout with a detail container, a place id from the launching intent is
	 * shown there at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_places);
		Utils.setLang(this);
		MenuHelper.initMenuViews(this, R.id.menu_place);
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// Init loader to load data
		getSupportLoaderManager().initLoader(0, null, this);
	
		// Only layouts with a detail container show a place beside the map; in other layouts
		// currentID stays null here.
		if (findViewById(R.id.places_list_detail_container) != null) {
			currentID = getIntent().getStringExtra(PlaceDetailFragment.ARG_ITEM_ID);
		
			// A recreated activity gets its detail fragment back from the saved state.
			if(currentID != null && savedInstanceState == null){
				Bundle arguments = new Bundle();
				arguments.putString(PlaceDetailFragment.ARG_ITEM_ID, currentID);
				PlaceDetailFragment fragment = new PlaceDetailFragment();
				fragment.setArguments(arguments);
				
				getSupportFragmentManager().beginTransaction()
					.add(R.id.places_list_detail_container, fragment).commit();
				findViewById(R.id.places_list_detail_container).setVisibility(View.VISIBLE);
			
			}
		
		}
		// Location updates are requested through this manager in onMapReady,
		// onRequestPermissionsResult and onResume, and removed in onPause.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		//GET FROM BUNDLE
		if (savedInstanceState != null) {
			// These keys match those written in onSaveInstanceState; onMapReady consumes the
			// values when it positions the camera.
			mLat = savedInstanceState.getDouble("lat");
			mLon = savedInstanceState.getDouble("lon");
	        mZoom = savedInstanceState.getFloat("zoom");
	    }
	   

	}
	/**
	 * Returns a default marker tinted by hue only. The colour is converted to HSV and hsv[0], from
	 * 0 to 360, is passed on, so the colour's saturation and brightness are dropped.
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
	 */
	public BitmapDescriptor getMarkerIcon(String color) {
	    float[] hsv = new float[3];
	    Color.colorToHSV(Color.parseColor(color), hsv);
	    return BitmapDescriptorFactory.defaultMarker(hsv[0]);
	}
	/**
	 * Requests fine location when it is not yet granted. If the system says an explanation is due,
	 * a dialog is shown first. The answer arrives in onRequestPermissionsResult. Nothing happens
	 * when the permission is already held.
	 */
	private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(PlacesActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(PlacesActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.loc_per_need))
                        .setMessage(getResources().getString(R.string.loc_per_need2))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(PlacesActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                            // Cancelling leaves the permission unrequested; the next onMapReady,
                            // after the next load, calls checkLocationPermission again.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create().show();



            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(PlacesActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);

                // MY_PERMISSIONS_REQUEST_LOCATION is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }
    }
	/**
	 * Completes the location setup onMapReady skipped for lack of permission: it turns on the
	 * my-location layer, makes this activity the map's location source and starts provider
	 * updates. mMap is used without a null check because the request is made only from onMapReady,
	 * after mMap is set.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Checked again right before the calls that need the permission to be held.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                    	mMap.setMyLocationEnabled(true);
                        // Register the listener with the Location Manager to receive location updates
                        mMap.setLocationSource(this);
                  		requestProviderUpdates();
                    }

                }
                return;
            }

        }
    }
	/**
	 * This callback is triggered when the map is ready to be used. This is
	 * where we set up location, the camera, the map type and the place
	 * markers, and register the marker listeners.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Once this is set, the other callbacks that test mMap for null begin to act on the map.
		mMap = googleMap;
		// The map is called again after each load, so what an earlier call added goes first.
		mMap.clear();
		// Set up listener to location changes
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        // From Android 6 on, the permission is checked at run time. Without it, the request
	        // flow starts and onRequestPermissionsResult finishes this setup.
	        if (locationManager != null 
	        		&& ContextCompat.checkSelfPermission(this,
	                        Manifest.permission.ACCESS_FINE_LOCATION)
	                        == PackageManager.PERMISSION_GRANTED) {
	        	
	            mMap.setMyLocationEnabled(true);
                // Register the listener with the Location Manager to receive location updates
                mMap.setLocationSource(this);
          		requestProviderUpdates();

	        } else {
	        	checkLocationPermission();
	       
	        }
	    } else {
	    	// Below Android 6 only the my-location layer is turned on; this activity is not set as
	    	// the map's location source on this path.
	    	mMap.setMyLocationEnabled(true);
	    	
	    }
	
	    UiSettings uis = mMap.getUiSettings();
	    uis.setCompassEnabled(true);
	    uis.setMyLocationButtonEnabled(true);
	    uis.setMapToolbarEnabled(true);
	
		// The default view is a fixed point at zoom 13. A camera restored from saved state
		// replaces it below.
		CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(
				new LatLng(50.061485175578134, 19.937739372253418), 13f);
		if (mLat != null && mLon != null && mZoom != null) {
			camera =CameraUpdateFactory.newLatLngZoom(
					new LatLng(mLat, mLon), 
					mZoom);
			// Cleared so the restored camera is used only once; a later onMapReady moves the
			// camera back to the fixed default.
			mLat = null;
			mLon = null;
			mZoom = null;
		}
				
		mMap.moveCamera(camera);

		// Load offline maps
		Boolean offline = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(
						"offline_ennabled", false);
		// In offline mode, base tiles are turned off with MAP_TYPE_NONE and tiles come from the
		// app's assets through CustomMapTileProvider. The saved map type is ignored in this mode.
		if(offline){
			mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
			mMap.addTileOverlay(new TileOverlayOptions().tileProvider(
					new CustomMapTileProvider(getResources().getAssets(), this)));
		}
		// Load last used map type Map type saved in preferences
		else{
			// choosed_map holds the GoogleMap map-type constant written by the selector dialog as
			// item + 1, e.g. 3 for terrain. The default -1, or any value of 0 or less, gives
			// satellite.
			int choosedType = PreferenceManager
					.getDefaultSharedPreferences(this).getInt(
							"choosed_map", -1);
			if (choosedType > 0) {
				mMap.setMapType(choosedType);
			} else {
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
			
		}
		// Chooses each marker's title: only pl uses title, and any other language uses titleen.
		String lang = Utils.getLang(this);
	

			// Load markers to map
			for (int i = 0; i < data.size(); i++) {
				// Places whose location has no readable geo array get no marker.
				if(data.get(i).getMapGeo() != null){
					// getLng reads geo[1] and getLat reads geo[0], so the array is taken as
					// [longitude, latitude]. For geo [20.0, 50.0] the marker lands at latitude
					// 50.0, longitude 20.0.
					LatLng aPoint = new LatLng(
							data.get(i).getLng(),
								data.get(i).getLat());
					Marker marker;
					Log.i("LANG",lang);
					//Check current language
					if(lang.equals("pl")){
						 marker = mMap.addMarker(new MarkerOptions().position(aPoint).title(data.get(i).getName()).snippet(data.get(i).getAdressLine()).icon(getMarkerIcon("#9e9e9e")));
					}
					else{
						  Log.i("LANGdata.get(i).g",String.valueOf(data.get(i).getNameen()));
						 marker = mMap.addMarker(new MarkerOptions().position(aPoint).title(data.get(i).getNameen()).snippet(data.get(i).getAdressLine()).icon(getMarkerIcon("#9e9e9e")));
					}
					// Lets onInfoWindowClick find the place behind a tapped marker.
					markerMap.put(marker.getId(), data.get(i).getId());
				
					 // Reopens the info window of the place currently shown, and records the
					 // marker as lastOpenned so that a click on it closes the window.
					 if(currentID != null && currentID.equals(data.get(i).getId())){
						 marker.showInfoWindow();
						 lastOpenned = marker;
						 
					 }
					
					
					
				}
			
			}
			
		

		// Set listeners
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMapLongClickListener(this);

	}

	/**
	 * Queries every row of the places URI with the six projected columns, with no selection,
	 * sorted by the id column.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		Uri baseUri = PlacesContract.PlaceCol.CONTENT_URI;
		return new CursorLoader(this, baseUri, PLACES_PROJECTION, null, null,
				PlacesContract.PlaceCol.COLUMN_NAME_ID);
	}

	/**
	 * Rebuilds data from the cursor, then asks the map fragment for its map so that onMapReady
	 * redraws the markers from the new list. This also happens when the cursor is empty, which
	 * leaves the map with no markers.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// Each load refills data, since the loader delivers again when the screen returns.
		data.clear();
		String id, title, titleen, location, image;
		// No rows in table
		if (cursor == null || !cursor.moveToFirst()) {
			// Check if any internet connection
			if (Utils.isNetworkConnectionAvailable(this)) {
				// An empty result is reported as missing data when a connection exists, and as a
				// connection problem otherwise.
				Utils.showEmptyDataDialog(this);
			} else {
				Utils.showNoConnectionDataDialog(this);
			}

		} else {
			// Iterate over rows in table
			do {

				// Indexes follow the order of PLACES_PROJECTION.
				id = cursor.getString(0);
				title = cursor.getString(1);
				titleen = cursor.getString(2);
				location = cursor.getString(3);
				image = cursor.getString(4);

				PlacesListItem ob = new PlacesListItem(id, title, titleen,
						image, cursor.getPosition());
				// The location is kept as a raw JSON string; PlacesListItem parses it only when
				// geo is first asked for.
				ob.setLocationString(location);
				ob.setAdressLine(cursor.getString(5));
				data.add(ob);
				Log.i("mName2",String.valueOf(titleen));
				Log.i("ob.getNameen",String.valueOf(ob.getNameen()));

			} while (cursor.moveToNext());

			// The loader keeps ownership of the cursor, so it is rewound here rather than closed.
			cursor.moveToFirst();

		}

		// getMapAsync calls back onMapReady on this activity once the map is available.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

	}

	/**
	 * data holds copies of the row values rather than the cursor, so there is nothing to release
	 * here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {

	}
	/**
	 * Opens the tapped marker's place. In the two-pane layout the detail fragment is replaced and
	 * currentID is updated; otherwise PlaceDetailActivity is started with the place id.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Null when the marker is not in markerMap, and that null is passed on as the item id.
		String markerID = markerMap.get(marker.getId());
		
		if (findViewById(R.id.places_list_detail_container) != null) {
			Bundle arguments = new Bundle();
			arguments.putString(PlaceDetailFragment.ARG_ITEM_ID, markerID);
			PlaceDetailFragment fragment = new PlaceDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.places_list_detail_container, fragment).commit();
			findViewById(R.id.places_list_detail_container).setVisibility(View.VISIBLE);
			currentID = markerID;
		
		} 
		else {
			Intent i = new Intent(this, PlaceDetailActivity.class);
			i.putExtra(PlaceDetailActivity.ARG_ITEM_ID,
					markerID);
			startActivity(i);
		}

	}

	/**
	 * Keeps at most one info window open. A click on the marker already open closes it and clears
	 * lastOpenned. Any other click closes the old window, opens the new one and, in the
	 * single-pane layout, pans to the marker over 200 ms. Returning true stops the map's own
	 * marker-click handling.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (lastOpenned != null) {
			// Check if click was on the same marker
			lastOpenned.hideInfoWindow();

			if (lastOpenned.equals(marker)) {
				lastOpenned = null;
				return true;
			}
		}
		marker.showInfoWindow();
		lastOpenned = marker;
		
		if (findViewById(R.id.places_list_detail_container) == null) {
			CameraUpdate camera = CameraUpdateFactory
					.newLatLng(marker.getPosition());
			mMap.animateCamera(camera, 200, null);
		}
		return true;

	}
	 

	/**
	 * In offline mode, hides the fifth item of main_places. The item is picked by position, not by
	 * id, so reordering the menu changes which item is hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_places, menu);
		Boolean offline = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(
						"offline_ennabled", false);
		if(offline){
			menu.getItem(4).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			Intent i = new Intent(getBaseContext(), SettingsActivity.class);
			startActivity(i);
			return true;
		} else if (id == R.id.action_about) {

			Intent i = new Intent(getBaseContext(), AboutActivity.class);
			startActivity(i);
			return true;
		} else if (id == R.id.action_foundation) {

			Intent i = new Intent(getBaseContext(), FundationActivity.class);
			startActivity(i);

			return true;

		} else if (id == R.id.action_help) {

			Intent i = new Intent(getBaseContext(), FaqActivity.class);
			startActivity(i);
			return true;

		} else if (id == R.id.action_map_type) {
			// After opening the selector this falls through to the superclass result; the other
			// items return true.
			showMapTypeSelectorDialog();

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a single-choice dialog of road, satellite and terrain. The checked row is the current
	 * map type minus one; this lines up because GoogleMap's NORMAL, SATELLITE and TERRAIN are 1, 2
	 * and 3. MAP_TYPE_NONE (0), used in offline mode, gives -1, so no row is checked.
	 */
	private void showMapTypeSelectorDialog() {
		// Prepare the dialog by setting up a Builder.
		final String fDialogTitle = getResources().getString(
				R.string.select_map_type);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(fDialogTitle);
		final CharSequence[] MAP_TYPE_ITEMS = {
				getResources().getString(R.string.road_map),
				getResources().getString(R.string.satellite),
				getResources().getString(R.string.terrain) };

		int checkItem = mMap.getMapType() - 1;

		builder.setSingleChoiceItems(MAP_TYPE_ITEMS, checkItem,
				new DialogInterface.OnClickListener() {

					// Saves item + 1, the same constant the switch applies, so onMapReady can
					// restore it directly. For example, choosing terrain (item 2) saves 3.
					public void onClick(DialogInterface dialog, int item) {
						// Save choose map type to preferences

						PreferenceManager
								.getDefaultSharedPreferences(getBaseContext())
								.edit().putInt("choosed_map", item + 1).commit();

						switch (item) {
						case 0:
							// Normal
							mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							break;
						case 1:
							// Satellite
							mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							break;
						case 2:
							// Terrain
							mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
							break;
						default:
							mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}
						dialog.dismiss();
					}
				});
		AlertDialog fMapTypeDialog = builder.create();
		// Touching outside the dialog closes it and leaves the map type unchanged.
		fMapTypeDialog.setCanceledOnTouchOutside(true);
		// Display the dialog
		fMapTypeDialog.show();
	}
    /**
     * Saves the camera target and zoom under the keys onCreate reads back. Nothing is saved when
     * the map is not ready yet.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	if(mMap != null){
        outState.putDouble("lat", mMap.getCameraPosition().target.latitude);
        outState.putDouble("lon", mMap.getCameraPosition().target.longitude);
        outState.putFloat("zoom", mMap.getCameraPosition().zoom);
        Log.i("POSITION","onSaveInstanceState");
    	}
    	 Log.i("POSITION","onSaveInstanceState2");
        super.onSaveInstanceState(outState);
    }
	/**
	 * A long press anywhere on the map opens the same map-type selector as the menu item.
	 */
	@Override
	public void onMapLongClick(LatLng point) {
		showMapTypeSelectorDialog();

	}

	/**
	 * Removing this activity as LocationListener stops every request made through
	 * requestProviderUpdates, whichever provider it used.
	 */
	@Override
	public void onPause() {
		// Remove listener
		if (locationManager != null) {
			// Stops provider updates while paused; onResume requests them again.
			locationManager.removeUpdates(this);
		}
		// The map may not be ready yet
		if (mMap != null) {
        cp = mMap.getCameraPosition();
        Log.i("POSITION", "cp: " + cp.toString());
		}
		super.onPause();
	}

	/**
	 * Restores location after a pause, but only once mMap exists. On the first resume the map is
	 * not ready yet, so onMapReady does this setup instead. The my-location layer is gated on
	 * coarse permission and provider updates on fine permission.
	 */
	@Override
	public void onResume() {
		// Enable location updates

		super.onResume();
		if (locationManager != null && mMap != null && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
			
		}
		if (locationManager != null && mMap != null && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
			requestProviderUpdates();
		}
	}

	/**
	 * Registers this activity for GPS fixes if GPS is enabled, otherwise for network fixes, at
	 * most every 5000 ms and 20 m. When neither provider is enabled, no updates are requested.
	 * Callers check the fine location permission first.
	 */
	private void requestProviderUpdates() {
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 20, this);
		} else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 20, this);
		}
	}

	/**
	 * The map calls this once this activity is its location source; from then on, fixes are passed
	 * to the map.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;

	}

	/**
	 * After this, fixes still arrive from LocationManager but are dropped.
	 */
	@Override
	public void deactivate() {
		mListener = null;

	}

	/**
	 * Forwards each provider fix to the map's my-location layer.
	 */
	@Override
	public void onLocationChanged(Location location) {
		 if (mListener != null) {
	            mListener.onLocationChanged(location);
	        }
		

	}

	/**
	 * Provider state changes are not acted on; a provider is chosen only when
	 * requestProviderUpdates runs.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	/**
	 * Takes a View so it can be bound as a click handler. It zooms to the open marker at zoom 17
	 * over 700 ms, and does nothing when no marker is open.
	 */
	public void seeMap(View v){
		if(lastOpenned != null){
			 CameraUpdate camera = CameraUpdateFactory
				.newLatLngZoom(lastOpenned.getPosition(), 17f);
		mMap.animateCamera(camera, 700, null);
		}
	}
	 /**
	  * Android calls this, instead of recreating the activity, only for changes the activity
	  * declares it handles. When the screen turns to portrait with a place open, that place moves
	  * to PlaceDetailActivity and this activity finishes.
	  */
	 @Override
	    public void onConfigurationChanged(final Configuration newConfig)
	    {
	        super.onConfigurationChanged(newConfig);

	        // In portrait, show the opened place in its own detail activity
	        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
	        {
	        	if(currentID != null){
	 			Intent i = new Intent(this, PlaceDetailActivity.class);
	 		i.putExtra(PlaceDetailFragment.ARG_ITEM_ID,currentID);
	 			startActivity(i);
	 			finish();}
	        }
	    }
	

	/**
	 * Before onCreate runs, wraps the base context through Utils.updateLang with the language that
	 * Utils.getLang returns.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(Utils.updateLang(newBase, Utils.getLang(newBase)));
	}
}
