/*
 * Serves as a two-level bitmap cache for Volley's ImageLoader. A lookup tries the in-memory LRU
 * first, then a PNG file named from the URL's hash, and a bitmap decoded from disk is put back
 * into memory. A store writes to both levels.
 */
package com.obvilor.noodlenews.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Image cache for Volley's ImageLoader: bitmaps are kept in memory and as files under the given
 * directory, so an image fetched in one session is ready at once in the next.
 */
public class NoodleImageCache implements ImageLoader.ImageCache {
    public static final String IMAGE_CACHE_NAME = "__nnews_images";
    /**
     * LruCache with the default sizeOf counts entries, so this holds 16 bitmaps whatever their
     * size.
     */
    private static final int MEMORY_CACHE_SIZE = 16;

    private final LruCache<String, Bitmap> memoryCache = new LruCache<>(MEMORY_CACHE_SIZE);
    private final File directory;

    public NoodleImageCache(String cacheDir) {
        directory = new File(cacheDir, IMAGE_CACHE_NAME);
        directory.mkdirs();
    }

    private File fileFor(String url) {
        // The name depends only on the URL's hashCode, which can be negative, giving for example
        // nnimg_-12345.
        return new File(directory, "nnimg_" + url.hashCode());
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap == null && fileFor(url).exists()) {
            bitmap = BitmapFactory.decodeFile(fileFor(url).getPath());
            // A file that fails to decode gives null, which the caller takes as a miss.
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
            }
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        memoryCache.put(url, bitmap);
        // A failed file write is only logged; the bitmap is still in memory for this session.
        try {
            FileOutputStream out = new FileOutputStream(fileFor(url));
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Timber.d("Could not store image " + url + ": " + e.getMessage());
        }
    }
}
