/*
 * Reads one saved JPEG for each requested map tile from app-private storage and returns its bytes
 * as a Tile. It returns NO_TILE when that file is missing or cannot be read.
 */
package net.zenvimex.wspace.helpers;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Offline map: serves the tiles SetOfflineTask saved as tile_<zoom>_<x>_<y>.jpg in the files
 * directory, and no tile where none was saved.
 */
public class CustomMapTileProvider implements TileProvider {
    /**
     * Every Tile is reported as 256 by 256 px, whatever size the stored JPEG is.
     */
    private static final int TILE_SIZE = 256;

    private final Context mContext;

    public CustomMapTileProvider(AssetManager assets, Context context) {
        mContext = context;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // For zoom 12, x 2287 and y 1363 the file is tile_12_2287_1363.jpg in getFilesDir().
        File file = new File(mContext.getFilesDir(), "tile_" + zoom + "_" + x + "_" + y + ".jpg");
        if (!file.exists()) {
            return NO_TILE;
        }
        // The buffer is sized to the whole file, so a single read loads the tile.
        byte[] data = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                // readFully either fills the buffer or throws an EOFException, which is an
                // IOException. A short file therefore ends up as NO_TILE, not a half-filled tile.
                in.readFully(data);
            } finally {
                // Closed in finally, so the stream is released on both success and a failed read.
                in.close();
            }
        } catch (IOException e) {
            return NO_TILE;
        }
        return new Tile(TILE_SIZE, TILE_SIZE, data);
    }
}
