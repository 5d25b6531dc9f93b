/*
 * Background job that prepares offline use: it requests a sync, waits until the sync observer
 * finds every watched authority idle, then saves every image named in the local database and a
 * fixed set of map tiles into the app's files directory. doInBackground runs these stages in
 * order. It reports each stage's start or end by publishing a string resource id, and progress
 * within a stage by publishing a count. onProgressUpdate tells the two apart by matching the ids
 * in its switch, and uses the phase field and the stored totals to size and fill the progress
 * views it adds to the passed layout. onPostExecute removes the sync listener, stores the offline
 * preferences and clears those views.
 */
package net.zenvimex.wspace.helpers;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.zenvimex.wspace.R;
import net.zenvimex.wspace.accounts.GenericAccountService;

import org.json.JSONException;
import org.json.JSONObject;

public class SetOfflineTask extends AsyncTask<String, Integer, Boolean>
{
	/**
	 * Set by observer threads, reset once the refresh is requested, and polled once a second by
	 * doInBackground.
	 */
	private volatile Boolean isSync = false;
	/**
	 * 0 before the image stage, 1 during images, 2 during map tiles; only onProgressUpdate changes
	 * it.
	 */
	private int phase = 0;
	/**
	 * Row count of the image query; set on the background thread before offline_img_start is
	 * published, so the UI reads it when it sizes the bar.
	 */
	private int imageLength;
	/**
	 * Equals the number of tiles the TILE_ZOOMS ranges cover: one each at zooms 6 to 9, then 4, 9,
	 * 12, 30, 56, 64, 285, 1107 and 4240, for 5811 in all.
	 */
	private int mapLength = 5811;
	private Preference _preference;
	private ProgressDialog prdialog;
	private Toast mToast;
    private RelativeLayout pr;
    private Object mSyncObserverHandle;
    /**
     * Placeholders are filled in x, y, z order, matching the String.format call in
     * getAndSaveBitmapFromURL.
     */
    private String UPPER_ZOOM_TILE_URL = "http://mt0.google.com/vt/lyrs=m&hl=pl&x=%d&y=%d&z=%d&scale=1&s=Galileo";
    private ImageView iv;
	
    // zoom level -> tile range (left/top .. right/bottom) to download
    private SparseArray<Rect> TILE_ZOOMS = new SparseArray<Rect>() {
    	{
    		put(6, new Rect(35, 21, 35, 21));
    		put(7, new Rect(71, 43, 71, 43));
    		put(8, new Rect(142, 86, 142, 86));
    		put(9, new Rect(284, 173, 284, 173));
    		put(10, new Rect(568, 346, 569, 347));
    		put(11, new Rect(1136, 693, 1138, 695));
    		put(12, new Rect(2273, 1387, 2276, 1389));
    		put(13, new Rect(4547, 2774, 4552, 2778));
    		put(14, new Rect(9096, 5548, 9103, 5554));
    		put(15, new Rect(18195, 11101, 18202, 11108));
    		put(16, new Rect(36390, 22204, 36404, 22222));
    		put(17, new Rect(72782, 44408, 72808, 44448));
    		put(18, new Rect(145564, 88817, 145616, 88896));
    	}
    };
	
	 /**
	  * Registers the sync observer at construction, before execute; onPostExecute removes it. No
	  * dialog is held until the image phase creates one.
	  */
	 public SetOfflineTask(Preference preference, RelativeLayout pr)
	 {
		this.pr = pr;
		_preference = preference;
		mSyncObserverHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, mSyncStatusObserver);
	 }
	
	 /**
	  * A dialog passed here is cancelled and replaced when the image phase starts.
	  */
	 public SetOfflineTask(Preference preference, RelativeLayout pr,ProgressDialog prdialog)
	 {
		this.pr = pr;
		this.prdialog = prdialog;
		_preference = preference;
		mSyncObserverHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, mSyncStatusObserver);
	 }

	/**
	 * Stages run strictly in order, each message followed by a 2 s pause; a failure inside a stage
	 * is logged and the next stage still runs, and the result is always true.
	 */
	@Override
	protected Boolean doInBackground(String... params)
	{
		publishProgress(R.string.offline_sync_start);
		SystemClock.sleep(2000);
		// An idle status reported before the refresh does not count.
		isSync = false;
		SyncUtils.TriggerRefresh();
		
		Log.i("SYNCSTAT", "sync end?");
		
		// Polls once a second and leaves only after the observer has set isSync, with no timeout.
		do
		{
			SystemClock.sleep(1000);
		}while(isSync != true);
		
		Log.i("SYNCSTAT", "wychodze");

		publishProgress(R.string.offline_sync_end);
		SystemClock.sleep(2000);
		
		SQLiteOpenHelper databaseHelper = new DatabaseHelper(_preference.getContext()); 
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // UNION drops duplicate values across all five selects, so an image referenced by several
        // rows is fetched once.
        String selectQuery = "SELECT p.image FROM places p UNION SELECT pr.image FROM persons pr UNION SELECT r.image FROM routes r UNION SELECT r2.icon FROM routes r2 UNION SELECT t.icon FROM tags t";
        Cursor cursor=null;
        try
        {
	        cursor = db.rawQuery(selectQuery, null);
	        imageLength = cursor.getCount();
	        publishProgress(R.string.offline_img_start);
	        SystemClock.sleep(2000);

	        // On an empty result nothing is downloaded, and offline_img_stop then fills the bar to
	        // 0 of 0.
	        if (cursor != null && cursor.moveToFirst())
	        {
	            do 
	            {
	                    String imageStr = cursor.getString(0);
	                    
	        			_prepareImg(imageStr, _preference.getContext());  
	        			// Positions are 0-based: with 3 rows the counts published are 0, 1 and 2,
	        			// and offline_img_stop then sets the bar to 3.
	        			publishProgress(cursor.getPosition());

	            } while (cursor.moveToNext());
	        }
        }
        catch(Exception ex)
        {
        	// An exception on any row ends the remaining image downloads, but the map stage still
        	// runs.
        	Log.e("SYNCSTAT","myapp" + ex.getMessage());
        }
        finally
        {
			if (cursor != null)
            {
				cursor.close();
            }
        	
            if (db != null)
            {
            	db.close();
            }
        }
        
        publishProgress(R.string.offline_img_stop);
        SystemClock.sleep(2000);
        
        publishProgress(R.string.offline_map_start);
        SystemClock.sleep(2000);
        int tileCount = 0;
	    // SparseArray keeps its keys sorted, so zooms are fetched from 6 up to 18.
	    for(int zoomIndex = 0; zoomIndex < this.TILE_ZOOMS.size(); zoomIndex++)
	    {
	    	int key = this.TILE_ZOOMS.keyAt(zoomIndex);
	    	Rect rect = this.TILE_ZOOMS.get(key);
	    	
	    	// Bounds are inclusive: zoom 10 covers x 568..569 and y 346..347, which is 4 tiles.
	    	for(int k = rect.left; k <= rect.right; k++)
	    	{
	    		for(int j = rect.top; j <= rect.bottom; j++)
	    		{
	    			tileCount++;
	    			getAndSaveBitmapFromURL(k,j,key);
        			// tileCount is counted before publishing, so the last value published is 5811,
        			// matching mapLength.
        			publishProgress(tileCount);
	    		}
	    	}
	    }

        publishProgress(R.string.offline_map_stop);
        SystemClock.sleep(2000);
        
        // Called with "-1", the same value onPostExecute stores as sync_frequency.
        SyncUtils.changeSync(_preference.getContext(),"-1");
		return true;
	}
    
	/**
	 * Saves one tile as tile_z_x_y.jpg in the files directory, e.g. zoom 10, x 568, y 346 becomes
	 * tile_10_568_346.jpg. An IOException is logged and the tile loop carries on.
	 */
	private void getAndSaveBitmapFromURL(int x, int y, int z)
	{ 
	  try 
	  { 
		  String filepath = "tile_" + z +"_" + x + "_" + y + ".jpg";
		  File mypath = new File(_preference.getContext().getFilesDir(), filepath);
		  // Tiles already on disk are skipped, so a later run fetches only the ones still missing.
		  if(!mypath.exists())
		  {
			  URL url = new URL(String.format(UPPER_ZOOM_TILE_URL, x, y, z)); 
			  HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			  connection.setDoInput(true); 
			  connection.connect(); 
			  InputStream in = connection.getInputStream();
			  Bitmap tile = BitmapFactory.decodeStream(in); 
			  in.close();
			  // A body that is no image leaves no file, so a later run fetches the tile again.
			  if (tile != null)
			  {
				  FileOutputStream bfos = new FileOutputStream(mypath);
				  // The decoded tile is written as JPEG at quality 100 whatever format the server
				  // sent.
				  tile.compress(Bitmap.CompressFormat.JPEG, 100, bfos);
				  bfos.close();
			  }
		  }
	  } 
	  catch (IOException e) 
	  { 
		  Log.d("TILEPROVIDER", "exception when retrieving bitmap from internet" + e.toString());
	  } 
	}
	
	 @Override
	 protected void onPostExecute(Boolean result)
	 {
		 super.onPostExecute(result);
         pr.setVisibility(View.GONE);
         // Stops observer callbacks; without this the listener registered in the constructor stays
         // attached.
         ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
         // Each preference is written by its own edit and committed synchronously.
         PreferenceManager.getDefaultSharedPreferences(_preference.getContext()).edit().putBoolean("offline_ennabled", true).commit();
         PreferenceManager.getDefaultSharedPreferences(_preference.getContext()).edit().putBoolean("offline_sync_started", false).commit();
         
         PreferenceManager.getDefaultSharedPreferences(_preference.getContext()).edit().putString("sync_frequency", "-1").commit();
         
         if (mToast != null)
         {
        	 mToast.cancel();
         }
         
         Toast.makeText(_preference.getContext(), R.string.sync_finished,Toast.LENGTH_LONG).show();
         // The bar and text exist only if a phase started, hence the null checks.
         if(this.pr.findViewById(R.id.progressline)!=null)
         {
        	 this.pr.removeView(this.pr.findViewById(R.id.progressline));
         }
         if(this.pr.findViewById(R.id.progresstext)!=null)
         {
        	 this.pr.removeView(this.pr.findViewById(R.id.progresstext));
         }
         if(prdialog != null)
         {
        	 prdialog.dismiss();
         }
	 }
	 
	 // marks the sync as finished once no sync is active or pending for any authority
	 private SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver()
	 {
		 // Each status change starts a new thread that reads the active and pending flags of five
		 // authorities, ten in all; a null account leaves isSync untouched.
		 @Override
         public void onStatusChanged(int which)
		 {
			 Log.i("SYNCSTAT", Integer.toString(which));
			 
			 Thread th = new Thread(new Runnable()
			 {
                 @Override
                 public void run()
                 {
           	    	   Account account = GenericAccountService.GetAccount();
           	    	   if (account != null) 
           	    	   {
           	    		   
           	    		   List<Boolean> arr = new ArrayList<Boolean>();
           	    		   boolean syncActivePersons = ContentResolver.isSyncActive(account, "net.zenvimex.wspace.persons");
           	    		   arr.add(syncActivePersons);
           	    		   boolean syncPendingPersons = ContentResolver.isSyncPending(account, "net.zenvimex.wspace.persons");
           	    		   arr.add(syncPendingPersons);
           	    		   boolean syncActivePlaces = ContentResolver.isSyncActive(account, "net.zenvimex.wspace.places");
           	    		   arr.add(syncActivePlaces);
           	    		   boolean syncPendingPlaces = ContentResolver.isSyncPending(account, "net.zenvimex.wspace.places");
           	    		   arr.add(syncPendingPlaces);
           	    		   boolean syncActiveRoutes = ContentResolver.isSyncActive(account, "net.zenvimex.wspace.routes");
           	    		   arr.add(syncActiveRoutes);
           	    		   boolean syncPendingRoutes = ContentResolver.isSyncPending(account, "net.zenvimex.wspace.routes");
           	    		   arr.add(syncPendingRoutes);
           	    		   boolean syncActiveTags = ContentResolver.isSyncActive(account, "net.zenvimex.wspace.tags");
           	    		   arr.add(syncActiveTags);
           	    		   boolean syncPendingTags = ContentResolver.isSyncPending(account, "net.zenvimex.wspace.tags");
           	    		   arr.add(syncPendingTags);
           	    		   boolean syncActiveEvents = ContentResolver.isSyncActive(account, "net.zenvimex.wspace.events");
           	    		   arr.add(syncActiveEvents);
           	    		   boolean syncPendingEvents = ContentResolver.isSyncPending(account, "net.zenvimex.wspace.events");
           	    		   arr.add(syncPendingEvents);
           	    		   
           	    		   Log.i("SYNCSTAT", "syncActivePersons: " + syncActivePersons);
           	    		   Log.i("SYNCSTAT", "syncPendingPersons: " + syncPendingPersons);
           	    		   Log.i("SYNCSTAT", "syncActivePlaces: " + syncActivePlaces);
           	    		   Log.i("SYNCSTAT", "syncPendingPlaces: " + syncPendingPlaces);
           	    		   Log.i("SYNCSTAT", "syncActiveRoutes: " + syncActiveRoutes);
           	    		   Log.i("SYNCSTAT", "syncPendingRoutes: " + syncPendingRoutes);
           	    		   Log.i("SYNCSTAT", "syncActiveTags: " + syncActiveTags);
           	    		   Log.i("SYNCSTAT", "syncPendingTags: " + syncPendingTags);
           	    		   Log.i("SYNCSTAT", "syncActiveEvents: " + syncActiveEvents);
           	    		   Log.i("SYNCSTAT", "syncPendingEvents: " + syncPendingEvents);
           	    		   
           	    		   
           	    		   // Any active or pending flag returns early, so isSync becomes true only
           	    		   // when all ten are false; nothing here sets it back to false.
           	    		   for(int i=0;i<arr.size();i++)
           	    		   {
           	    			   if(arr.get(i) == true)
           	    			   {
           	    				   return;
           	    			   }
           	    		   }

           	    		   isSync = true;
           	    	   }
                   }
			 });
			 th.start();
		 }
	 };

	/**
	 * Runs on the UI thread. A value matching one of the six stage ids shows that stage's toast;
	 * any other value, once phase is above 0, is taken as a count for the current stage.
	 */
	@Override
	protected void onProgressUpdate(final Integer... progress)
	{
		Boolean matched = false;
		Boolean phasechanged = false;
		// Counts match none of the cases and fall through with matched still false.
		switch(progress[0])
		{
			case R.string.offline_sync_start:
	        	if (mToast != null)
	            {
	                mToast.cancel();
	            }
	        	// The previous toast is cancelled first, so only the latest stage message is
	        	// visible.
	        	mToast = Toast.makeText(_preference.getContext(), progress[0],Toast.LENGTH_LONG);
	        	mToast.show();
				matched = true;
			break;
			case R.string.offline_sync_end:
	        	if (mToast != null)
	            {
	                mToast.cancel();
	            }
	        	mToast = Toast.makeText(_preference.getContext(), progress[0],Toast.LENGTH_LONG);
	    		mToast.show();
				matched = true;
			break;
			case R.string.offline_img_start:
	        	if (mToast != null)
	            {
	                mToast.cancel();
	            }
	        	
	        	mToast = Toast.makeText(_preference.getContext(), progress[0],Toast.LENGTH_LONG);
	    		mToast.show();
				matched = true;
				phase = 1;
				phasechanged = true;
			break;
			case R.string.offline_img_stop:
	        	if (mToast != null)
	            {
	                mToast.cancel();
	            }
	        	
	        	mToast = Toast.makeText(_preference.getContext(), progress[0],Toast.LENGTH_LONG);
	    		mToast.show();
	    		
	    		((ProgressBar)pr.findViewById(R.id.progressline)).setProgress(imageLength);
	    		prdialog.setProgress(imageLength);
	    		
				matched = true;
			break;
			case R.string.offline_map_start:
	        	if (mToast != null)
	            {
	                mToast.cancel();
	            }
	        	mToast = Toast.makeText(_preference.getContext(), progress[0],Toast.LENGTH_LONG);
	    		mToast.show();
	    		
				matched = true;
				phasechanged = true;
				phase = 2;
			break;
			case R.string.offline_map_stop:
	        	if (mToast != null)
	            {
	                mToast.cancel();
	            }
	        	
	        	mToast = Toast.makeText(_preference.getContext(), progress[0],Toast.LENGTH_LONG);
	    		mToast.show();
	    		
	    		((ProgressBar)pr.findViewById(R.id.progressline)).setProgress(mapLength);
	    		prdialog.setProgress(mapLength);
	    		
				matched = true;
			break;
		}
		
		// Only offline_img_start and offline_map_start set phasechanged, so the bar, text and
		// dialog are rebuilt exactly at each stage start.
		if(phasechanged == true)
		{
            if(this.pr.findViewById(R.id.progressline)!=null)
            {
           	 	this.pr.removeView(this.pr.findViewById(R.id.progressline));
            }
            if(this.pr.findViewById(R.id.progresstext)!=null)
            {
           	 	this.pr.removeView(this.pr.findViewById(R.id.progresstext));
            }
            
			// Horizontal bar docked at the bottom with a 200 px bottom margin; the text goes above
			// it on the right and refers to it by R.id.progressline.
			ProgressBar progressLine = new ProgressBar(_preference.getContext(), null, android.R.attr.progressBarStyleHorizontal);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 10, 0, 200);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressLine.setLayoutParams(params);
            progressLine.setId(R.id.progressline);
            
            pr.addView(progressLine);

            TextView txtView = new TextView(_preference.getContext());
    		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		textParams.addRule(RelativeLayout.ABOVE,R.id.progressline);
    		txtView.setLayoutParams(textParams);
    		txtView.setPadding(0, 0, 20, 20);
    		
            // The image stage sizes the bar and a new non-cancelable dialog to imageLength,
            // starting the text at "0/" plus that total.
            if(phase == 1)
            {
            	progressLine.setMax(imageLength);
            	txtView.setText("0"+"/"+imageLength);

            	if(prdialog != null)
            	{
            		prdialog.cancel();
            	}
        		prdialog = new ProgressDialog(_preference.getContext());
        		prdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        		prdialog.setIndeterminate(false);
        		prdialog.setMax(imageLength);
        		prdialog.setCancelable(false);
        		prdialog.setMessage(_preference.getContext().getResources().getString(R.string.download_image) );
        		prdialog.show();
            }
            
            if(phase == 2)
            {
            	progressLine.setMax(mapLength);
            	txtView.setText("0"+"/"+mapLength);
            	
            	if(prdialog != null)
            	{
            		prdialog.cancel();
            	}
        		prdialog = new ProgressDialog(_preference.getContext());
        		prdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        		prdialog.setIndeterminate(false);
        		prdialog.setCancelable(false);
        		prdialog.setMax(mapLength);
        		prdialog.setMessage(_preference.getContext().getResources().getString(R.string.download_map) );
        		prdialog.show();
            }
            
    		txtView.setId(R.id.progresstext);
    		pr.addView(txtView);
		}
		
		// Count update: the text shows "n/total", e.g. "4/5811" during map tiles, and the bar and
		// dialog move to n.
		if(phase > 0 && matched == false)
		{
			if(this.phase == 1)
			{
				((TextView)pr.findViewById(R.id.progresstext)).setText(progress[0]+"/"+imageLength);
			}
			if(this.phase == 2)
			{
				((TextView)pr.findViewById(R.id.progresstext)).setText(progress[0]+"/"+mapLength);
			}
			((ProgressBar)pr.findViewById(R.id.progressline)).setProgress(progress[0]);
    		prdialog.setProgress(progress[0]);
		}
	}
	
	/**
	 * obStr is a JSON object with webpath and filename; the image is fetched from HOST + webpath +
	 * "/" + filename and saved under the files directory as filename.
	 */
	private void _prepareImg(String obStr, Context context)
	{
		String filename = "", filepath = "", webpath = "";
    	String HOST = "https://media.example";
    	try
    	{
	    	// A null string becomes "", which throws JSONException, so all three paths stay empty.
	    	JSONObject imgOb = new JSONObject(obStr == null ? "" : obStr);
	    	webpath = imgOb.getString("webpath");
	    	filename = HOST + webpath + "/" + imgOb.getString("filename");
	    	filepath = imgOb.getString("filename");
    	}
    	catch(JSONException ex){}
    	
    	// With an empty filepath the File resolves to the files directory itself, which passes
    	// isInsideDir and exists, so nothing is fetched.
    	File file = new File(context.getFilesDir(), filepath);
		// A name such as "../a.png" resolves outside the files directory and is only logged.
		if(!isInsideDir(context.getFilesDir(), file))
		{
			Log.e("SYNCSTAT","invalid file path: " + filepath);
		}
		else if(!file.exists())
		{
	    	try {
	    		// From here filepath holds the full path, which the extension test uses.
	    		filepath = file.getPath();
		    	Log.i("urldisplay", "Url: "+filename);
		        InputStream in = new java.net.URL(filename).openStream();
		        Bitmap bitmap = BitmapFactory.decodeStream(in);
		        FileOutputStream fos = null;
		        try
		        {
		            File mypath=new File(filepath);
		            fos = new FileOutputStream(mypath);
		            // A name ending in neither .png nor .jpg/.jpeg still gets its file opened and
		            // closed with nothing written, so an empty file is left and later runs see it
		            // as present.
		            if(filepath.toLowerCase().endsWith(".png"))
		            {
		                // Use the compress method on the BitMap object to write image to the OutputStream
		                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		                Log.i("SYNCSTAT","save file1");
		            }
		            else if(filepath.toLowerCase().endsWith(".jpg") || filepath.toLowerCase().endsWith(".jpeg"))
		            {
		            	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		                Log.i("SYNCSTAT","save file2");
		            }
		            fos.close();
		        } 
		        catch (Exception e)
		        {
		        	Log.e("SYNCSTAT","zapis jebnol "+e.getMessage());
		        	if(fos != null)
		        	{
		        			fos.close();
		        	}
		        }
		        Log.i("SYNCSTAT","run stream: " + filepath);
	        } 
	        catch (Exception e)
	        {
	            Log.e("SYNCSTAT", e.getMessage());
	            e.printStackTrace();
	        } 
	        
	    	Log.i("SYNCSTAT","file download");
		}
		else
		{
			Log.i("SYNCSTAT","fileexists");
		}
    	
    	// person images also get a "mini_" copy
    	if(webpath.equals("/persons"))
    	{
	    	try
	    	{
		    	JSONObject imgOb = new JSONObject(obStr);
		    	webpath = imgOb.getString("webpath");
		    	filename = HOST + webpath + "/" + imgOb.getString("filename");
		    	filepath = "mini_" + imgOb.getString("filename");
	    	}
	    	catch(JSONException ex){}
	    	
			Log.i("SYNCSTAT","minifile: " + "mini_" + filepath);
	    	file = new File(context.getFilesDir(), filepath);
			if(!isInsideDir(context.getFilesDir(), file))
			{
				Log.e("SYNCSTAT","invalid file path: " + filepath);
			}
			else if(!file.exists())
			{
		    	try {
		    		filepath = file.getPath();
			    	Log.i("urldisplay", "Url: "+filename);
			        InputStream in = new java.net.URL(filename).openStream();
			        Bitmap bitmap = BitmapFactory.decodeStream(in);
			        FileOutputStream fos = null;
			        try
			        {
			            File mypath=new File(filepath);
			            fos = new FileOutputStream(mypath);
			            if(filepath.toLowerCase().endsWith(".png"))
			            {
			                // Use the compress method on the BitMap object to write image to the OutputStream
			                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			                Log.i("SYNCSTAT","save file1");
			            }
			            else if(filepath.toLowerCase().endsWith(".jpg") || filepath.toLowerCase().endsWith(".jpeg"))
			            {
			            	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			                Log.i("SYNCSTAT","save file2");
			            }
			            fos.close();
			        } 
			        catch (Exception e)
			        {
			        	Log.e("SYNCSTAT","zapis mini jebnol "+e.getMessage());
		                fos.close();
			        }
			        Log.i("SYNCSTAT","run stream");
		        } 
		        catch (Exception e)
		        {
		            Log.e("SYNCSTAT", e.getMessage());
		            e.printStackTrace();
		        } 
		        Log.i("SYNCSTAT","file download");
			}
			else
			{
				Log.i("SYNCSTAT","fileexists");
			}
    	}
	}
	
	/**
	 * Compares canonical paths, so ".." and symlinks are resolved first. Returns true for the
	 * directory itself or anything below it. The appended separator keeps a sibling such as
	 * "/a/files2" from matching "/a/files". A canonicalisation failure counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file)
	{
		try
		{
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
