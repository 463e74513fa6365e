package com.telbelor;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The logical sizes of images stored padded in the assets. The index is the asset
 * image_sizes.txt: one line per image, "path width height", the path as loadTexture gets it.
 * Without the file no image is listed.
 */
public class ImageSizes {
    public static final String INDEX_FILE = "image_sizes.txt";

    public static class Size {
        public int width;
        public int height;
        public Bitmap loadingBitmap;
    }

    private HashMap<String, Size> mSizes = new HashMap<String, Size>();

    public ImageSizes(AssetManager assetManager) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(INDEX_FILE)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 3) {
                    Size size = new Size();
                    size.width = Integer.parseInt(parts[1]);
                    size.height = Integer.parseInt(parts[2]);
                    mSizes.put(parts[0], size);
                }
            }
        } catch (IOException ex) {
            Log.d("ImageSizes", "no " + INDEX_FILE + ": " + ex.getMessage());
        }
    }

    public Size getImageSize(String sPath) {
        return mSizes.get(sPath);
    }
}
