/*
 * Loads images by URL on a pool of three daemon threads and applies them on the main thread. Both
 * public entry points go through load, which tags the view with the URL first, so a result
 * arriving for an outdated URL is dropped. Failures are logged and leave the view unchanged.
 */
package com.obroro.mingyao.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.obroro.mingyao.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 按 URL 加载图片：在后台线程下载解码，回到主线程设置到 ImageView。
 */
public class ImageLoaderManager {

    /**
     * Daemon threads, so pending downloads do not keep the process alive. At most three run at
     * once, and the rest queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "image-loader");
            t.setDaemon(true);
            return t;
        }
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 大图（启动图、消息图） */
    public static void setLoadBigImg(String url, ImageView imageView) {
        load(url, imageView);
    }

    /** 头像 */
    public static void setLoadPhoto(String url, ImageView imageView) {
        load(url, imageView);
    }

    private static void load(final String url, final ImageView imageView) {
        // The tag is set before the task is queued, so it always holds the latest requested URL
        // when the result is checked.
        imageView.setTag(R.id.image_loader_url, url);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // A failed download or undecodable data gives null, and the view keeps its current
                // image.
                if (bitmap == null) {
                    return;
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // the view may have been given another url meanwhile
                        if (url.equals(imageView.getTag(R.id.image_loader_url))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second limits on connecting and on each read stop one slow server from holding a
            // pool thread indefinitely.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w("ImageLoaderManager", "load failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
