/*
 * Runs the same fetch, decode and cache flow as the other download tasks, but skips the network
 * and sync checks, so the URL in urls[0] is always requested. The decoded image is saved to
 * urls[1] according to its extension, then shown in the ImageView while the progress bar is
 * hidden.
 */
package net.zenvimex.wspace.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Download Image task
 */
public class DownloadJsonImageTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView iv;
    private String urldisplay;
    private String imgpath;
    private ProgressBar pr;

    public DownloadJsonImageTask(ImageView imageView, ProgressBar appProgress) {
        this.iv = imageView;
        this.pr = appProgress;
    }

    /**
     * A download or decode failure leaves the bitmap null. A save failure keeps the decoded
     * bitmap, so the image is still shown.
     */
    @Override
    protected Bitmap doInBackground(String... urls) {
        urldisplay = urls[0];
        imgpath = urls[1];
        Bitmap bitmap = null;
        try {
            Log.i("urldisplay",urldisplay);
            InputStream in = new URL(urldisplay).openStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            FileOutputStream fos = null;
            try {
                File mypath = new File(imgpath);

                fos = new FileOutputStream(mypath);
                if (imgpath.toLowerCase().endsWith(".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else if (imgpath.toLowerCase().endsWith(".jpg") || imgpath.toLowerCase().endsWith(".jpeg")) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
                fos.close();
            } catch (Exception e) {
                // fos is still null if opening the file failed; the nested catch absorbs the
                // exception that close then throws.
                try {
                    fos.close();
                } catch (Exception c) {
                    c.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Visibility changes happen for any result; the image is set only when the result is non-null.
     */
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        pr.setVisibility(View.GONE);
        iv.setVisibility(View.VISIBLE);
        if(result != null) {
            iv.setImageBitmap(result);
        }
    }
}
