/*
 * Keeps bitmaps in two LRU caches behind one lazily created instance: one in memory, sized to an
 * eighth of the heap, and one on disk, capped at 10 MB. Callers set a context first, then call
 * initializeCache, which builds the memory cache at once and opens the disk cache on an AsyncTask.
 * Keys are hashed to MD5 hex before they reach either cache, so any string becomes a fixed-length
 * entry name. Disk access is serialised on mDiskCacheLock, and disk reads wait for the background
 * open. getImageFromCaches checks memory first and copies disk hits into memory.
 */
package com.teldafen.teldafen_sp8100.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.collection.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImagesCache {
    private static ImagesCache cache =  null;

    /* Cached directory information */
    private static final String DISK_CACHE_SUBDIR = "imageCache";
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    /**
     * Buffer size used both by the PNG writer and by the decode reader.
     */
    private static final int IO_BUFFER_SIZE = 8*1024;

    /**
     * Stops initializeCache from building twice; closeCaches resets it so the disk cache can be
     * set up again.
     */
    private boolean mCacheInitialized = false;

    private LruCache<String, Bitmap> mMemoryCache;

    private DiskLruCache mDiskLruCache;
    private final Object mDiskCacheLock = new Object();
    /**
     * True until InitDiskCacheTask finishes; getImageFromDiskCache waits on mDiskCacheLock while
     * it holds, and only that task sets it, to false.
     */
    private boolean mDiskCacheStarting = true;

    private Context mContext = null;

    public static ImagesCache getInstance(){
        if(cache == null){
            cache = new ImagesCache();
        }
        return cache;
    }

    public void setContext(final Context context){
        mContext = context;
    }

    public void initializeCache(){
        if(mCacheInitialized){return;}

        // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception. Stored in kilobytes as LruCache takes an int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // For example, a 256 MB heap gives maxMemory 262144 KB and a cache of 32768 KB; a
        // 1000x1000 ARGB_8888 bitmap then counts as 4000000 / 1024 = 3906 KB.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        // getDiskCacheDir dereferences mContext, so setContext must have been called first.
        File cacheDir = getDiskCacheDir(mContext, DISK_CACHE_SUBDIR);

        // mCacheInitialized is set straight away, so a second call does not start another task
        // while this one runs.
        new InitDiskCacheTask().execute(cacheDir);
        mCacheInitialized = true;
    }

    /* Code to hash the key */
    private String hashString(final String input){
        String result = input;

        MessageDigest messageDigest;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                messageDigest.update(StandardCharsets.UTF_8.encode(result));
            } else {
                messageDigest.update(result.getBytes(Charset.forName("UTF-8")));
            }
            result = String.format("%032x", new BigInteger(1, messageDigest.digest()));
        } catch (NoSuchAlgorithmException e){}

        return result;
    }

    /**
     * Stores only when no entry exists yet, so an existing bitmap is kept; the raw key goes to
     * getImageFromMemCache because that method hashes it itself.
     */
    public void addImageToMemCache(final String key, final Bitmap bitmap){
        String k = hashString(key);

        // Also add to memory cache
        if(mMemoryCache != null && getImageFromMemCache(key) == null){
            mMemoryCache.put(k, bitmap);
        }
    }

    /**
     * Unlike the read path this does not wait for the open, so it does nothing when the disk cache
     * is not open yet or has been closed; an existing entry is kept and its snapshot closed to
     * release its stream.
     */
    public void addImageToDiskCache(final String key, final Bitmap bitmap)
    {
        String k = hashString(key);

        // Add to disk cache

        synchronized (mDiskCacheLock) {
            try {
                if (mDiskLruCache != null) {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(k);
                    if (snapshot == null) {
                        diskLruCachePut(k,bitmap);
                    } else {
                        snapshot.close();
                    }
                }
            } catch(IOException e){}
        }
    }

    /**
     * Each call hashes the same key separately.
     */
    public void addImageToCaches(final String key, final Bitmap bitmap){
        addImageToMemCache(key, bitmap);
        addImageToDiskCache(key, bitmap);
    }

    public Bitmap getImageFromMemCache(String key){
        Bitmap bmp = null;
        String k = hashString(key);
        if(k != null && mMemoryCache != null){
            bmp = mMemoryCache.get(k);
        }
        return bmp;
    }

    public void removeImageFromMemoryCache(String key) {
        String k = hashString(key);

        if(mMemoryCache != null){
            // remove from cache
            mMemoryCache.remove(k);
        }
    }

    /**
     * DiskLruCache.delete closes the cache and removes its files; IO failures are ignored.
     */
    public void clearCaches(){
        if(mMemoryCache != null){
            mMemoryCache.evictAll();
        }
        if(mDiskLruCache != null){
            try {
                mDiskLruCache.delete();
            } catch(IOException e){}
        }
    }
    public void closeCaches(){
        if(mDiskLruCache != null){
            // Close cache
            try {
                mDiskLruCache.close();
            } catch (IOException e) { }
            // The next initializeCache opens it again.
            mDiskLruCache = null;
            mCacheInitialized = false;
        }
    }

    /**
     * Blocks on mDiskCacheLock until the background open finishes, then returns null if opening
     * failed or the cache was closed; interruptions are swallowed and the wait resumes.
     */
    public Bitmap getImageFromDiskCache(String key){
        Bitmap bmp = null;

        String k = hashString(key);

        synchronized (mDiskCacheLock){
            // Wait while the disk cache is starting
            while(mDiskCacheStarting){
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e){}
            }
            if(mDiskLruCache == null)
                return null;

            bmp = diskLruCacheGet(k);
        }

        return bmp;
    }

    /**
     * A disk hit is copied into memory, so the next lookup skips decoding.
     */
    public Bitmap getImageFromCaches(String key){
        Bitmap bmp = getImageFromMemCache(key);

        if(bmp == null){
            bmp = getImageFromDiskCache(key);
            if(bmp != null){
                addImageToMemCache(key, bmp);
            }
        }

        return bmp;
    }

    /* Disk Cache Helper methods */
    private boolean writeImageToFile(final Bitmap bitmap, final DiskLruCache.Editor editor)
            throws IOException, FileNotFoundException{
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            if(out != null){out.close();}
        }
    }

    /**
     * edit returns null while another edit of the same key is open, and then nothing is written; a
     * failed compress or an IOException aborts the edit, so no partial entry stays.
     */
    private void diskLruCachePut(final String key, final Bitmap bitmap){
        DiskLruCache.Editor editor = null;
        try{
            editor = mDiskLruCache.edit(key);
            if(editor == null) return;

            if(writeImageToFile(bitmap, editor)){
                mDiskLruCache.flush();
                editor.commit();
            } else {
                editor.abort();
            }
        } catch (IOException e){
            if(editor != null){
                try {
                    editor.abort();
                } catch(IOException e2){}
            }
        }
    }

    /**
     * Returns null for a missing entry, an IO error or data that decodeStream cannot decode; the
     * snapshot is closed in every case.
     */
    private Bitmap diskLruCacheGet(final String key){
        DiskLruCache.Snapshot snapshot = null;
        Bitmap bitmap = null;

        try {
            snapshot = mDiskLruCache.get(key);
            if(snapshot == null)
                return null;

            final InputStream inputStream = snapshot.getInputStream(0);

            if(inputStream != null){
                final BufferedInputStream bis = new BufferedInputStream(inputStream, IO_BUFFER_SIZE);
                bitmap = BitmapFactory.decodeStream(bis);
            }
        } catch(IOException e){
        } finally {
            if(snapshot != null){snapshot.close();}
        }

        return bitmap;
    }

    /* Disk Cache Init */
    private static boolean isExternalStorageRemovable(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    private static boolean hasExternalCacheDir(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    private static File getExternalCacheDir(final Context context){
        if(hasExternalCacheDir()){
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    /**
     * Uses the external cache dir when external storage is mounted or not removable, otherwise the
     * internal one; the subdirectory name is appended either way, for example <cache
     * dir>/imageCache.
     */
    private static File getDiskCacheDir(final Context context, final String uniqueName){
        /* Check for external storage */
        final boolean externalStorageAvail = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        final String cachePath;
        if (externalStorageAvail || !isExternalStorageRemovable()) {
            cachePath = getExternalCacheDir(context).getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Opens the disk cache with app version 3 and one value per entry; DiskLruCache discards a
     * cache written under a different app version.
     */
    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        public InitDiskCacheTask(){}
        @Override
        protected Void doInBackground(File... params){
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    mDiskLruCache = DiskLruCache.open(cacheDir, 3, 1, DISK_CACHE_SIZE);
                } catch(IOException e){}

                // Cleared and notified even when open failed, so waiting readers wake and find a
                // null cache instead of blocking forever.
                mDiskCacheStarting = false; // Finished cache init
                mDiskCacheLock.notifyAll(); // Continue operations waiting on cache
            }
            return null;
        }
    }
}
