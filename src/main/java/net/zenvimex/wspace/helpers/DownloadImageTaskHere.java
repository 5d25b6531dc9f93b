/*
 * Downloads an image from urls[0] and saves it to the file path urls[1] without touching any view.
 * The format is chosen by the file extension, as in the other download tasks. Errors are logged,
 * the task yields the decoded bitmap or null, and onPostExecute adds nothing to the base class.
 */
package net.zenvimex.wspace.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageTaskHere extends AsyncTask<String, Void, Bitmap> {
  private String urldisplay;
  private String imgpath;

  /**
   * Needs at least two arguments: fewer makes the two index reads throw before the try block is
   * reached.
   */
  protected Bitmap doInBackground(String... urls) {
      this.urldisplay = urls[0];
      this.imgpath = urls[1];
      Bitmap bitmap = null;

      FileOutputStream fos = null;
      try {
        Log.i("urldisplay","Url: "+urldisplay);
        InputStream in = new URL(urldisplay).openStream();
        bitmap = BitmapFactory.decodeStream(in);
        in.close();

        try {
          File mypath = new File(imgpath);
          fos = new FileOutputStream(mypath);
          // Only .png, .jpg and .jpeg paths get bitmap data written; any other path is opened and
          // closed empty.
          if (imgpath.toLowerCase().endsWith(".png")) {
              bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
              Log.i("SYNCSTAT", "save file1");
          } else if (imgpath.toLowerCase().endsWith(".jpg") || imgpath.toLowerCase().endsWith(".jpeg")) {
              bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
              Log.i("SYNCSTAT", "save file2");
          }
          fos.close();
        } catch (Exception e) {
          Log.e("SYNCSTAT", "zapis jebnol "+e.getMessage());
          fos.close();
        }

        Log.i("SYNCSTAT", "run stream");
      } catch (Exception e) {
        Log.e("SYNCSTAT", e.getMessage());
        e.printStackTrace();
      }

      return bitmap;
  }

  @Override
  protected void onPostExecute(Bitmap result) {
    super.onPostExecute(result);
  }
}
