/*
 * Holds one Volley request queue and one image loader for the whole process, each created on first
 * use and reused afterwards. The image loader is built on that same queue, so image and JSON
 * requests share it.
 */
package cn.privedor.uwayparking.application;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * 应用入口，持有全局唯一的Volley请求队列和图片加载器
 */
public class BaseApplication extends Application {
    private static final int IMAGE_CACHE_SIZE = 20;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // LruCache's default size counts entries, so this keeps at most 20 bitmaps and evicts
            // the least recently used.
            final LruCache<String, Bitmap> cache = new LruCache<>(IMAGE_CACHE_SIZE);
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
