/*
 * Loads an image for an ImageView on a background thread and swaps it in for a progress bar when
 * done. With no network connection, or when Utils.isSyncActive returns false, a bundled drawable
 * is decoded instead. Otherwise the image is fetched from urls[0], decoded, and written to the
 * local path urls[1]. The optional caption view is made visible only when a bitmap arrives.
 */
package net.zenvimex.wspace.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import net.zenvimex.wspace.R;

/**
 * Download Image task
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView iv;
    private Context context;
    private String urldisplay;
    private ProgressBar pr;
    private String imgpath;
    private TextView cap;

    /**
     * The image view must be non-null, because its context is taken here for resource decoding and
     * the network check.
     */
    public DownloadImageTask(ImageView imageView, ProgressBar appProgress) {
        iv = imageView;
        pr = appProgress;
        this.context = iv.getContext();
    }

    public DownloadImageTask(ImageView imageView, ProgressBar appProgress, TextView cap) {
        iv = imageView;
        pr = appProgress;
        this.cap = cap;
        this.context = iv.getContext();
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = null;

        if (!Utils.isNetworkConnectionAvailable(context)) {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.no_photo);
        } else if (!Utils.isSyncActive(context))  {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.is_offline);
        } else {
            // Callers pass the URL first and the local file path second. Both are read only in
            // this branch.
            urldisplay = urls[0];
            imgpath = urls[1];
            try {
                Log.i("urldisplay",urldisplay);
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                try {
                    File mypath = new File(imgpath);
                    FileOutputStream fos = null;
                    fos = new FileOutputStream(mypath);
                    // The format follows the file's extension, case-insensitively, so "photo.JPG"
                    // is written as JPEG. Any other extension writes no bytes and leaves an empty
                    // file. Quality 100 has no effect on PNG, which is lossless.
                    if (imgpath.toLowerCase().endsWith(".png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } else if (imgpath.toLowerCase().endsWith(".jpg") || imgpath.toLowerCase().endsWith(".jpeg")) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                    fos.close();
                } catch (Exception e) {
                    Log.i("DownloadImage", e.getMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * The progress bar is hidden and the image view shown even when the result is null, so a
     * failed download leaves whatever the view already held.
     */
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        pr.setVisibility(View.GONE);
        iv.setVisibility(View.VISIBLE);
        if(result != null) {
            iv.setImageBitmap(result);
            if(cap != null)
                cap.setVisibility(View.VISIBLE);
        }
    }
}
