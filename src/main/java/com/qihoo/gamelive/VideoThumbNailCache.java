/*
 * Keeps thumbnail bitmaps in one map keyed by file path, reached through a shared static instance.
 * This class only adds or overwrites entries; the message constant, holder class and weakly held
 * handler are kept for code that posts load results.
 */
package com.qihoo.gamelive;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class VideoThumbNailCache {
    static VideoThumbNailCache sVideoThumbNailCache = new VideoThumbNailCache();

    public static VideoThumbNailCache getVideoThumbNailCache()
    {
        return sVideoThumbNailCache;
    }

    class MessageLoadCache {
        public String filepath;
        public Bitmap bmThumbNail;

        public MessageLoadCache(String path, Bitmap bmp) {
            filepath = path;
            bmThumbNail = bmp;
        }

    }

    public static final int MSG_THUMBNAIL_LOAD_COMPLETE = 0xaaaa;
    protected HashMap mCacheMap = new HashMap();
    private WeakReference<Handler> mMsgHandler;

    public void setMessageHandler(Handler handler) {
        // Held weakly so the cache does not keep the handler alive.
        mMsgHandler = new WeakReference<Handler>(handler);
    }

    public Bitmap getThumbNail(File file) {
        return getThumbNail(file.getPath());
    }

    public Bitmap getThumbNail(String filepath) {
        // A path stored with a null bitmap also gives null, the same as an absent path.
        if (mCacheMap.containsKey(filepath))
            return (Bitmap) mCacheMap.get(filepath);
        return null;
    }

    public void putThumbNail(String filepath, Bitmap bmp) {
        mCacheMap.put(filepath, bmp);
    }

}
