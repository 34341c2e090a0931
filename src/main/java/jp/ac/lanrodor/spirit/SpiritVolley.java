package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.ac.lanrodor.spirit.util.ImageCache;

/**
 * プロセスで一つの Volley のキューと ImageLoader。
 * キューを通る全リクエストに、サインインで AUTHORIZE_INFO に保存したクッキーを付ける。
 */
public class SpiritVolley {
    private static SpiritVolley sInstance;

    private final Context mContext;
    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private SpiritVolley(Context applicationContext) {
        mContext = applicationContext;
        DiskBasedCache cache = new DiskBasedCache(new File(applicationContext.getCacheDir(), "volley"));
        // Read the stored index now, so loadCachedRequest finds earlier answers before the cache
        // thread has started.
        cache.initialize();
        mRequestQueue = new RequestQueue(cache, new BasicNetwork(new CookieHurlStack()));
        mRequestQueue.start();
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return ImageCache.getImage(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                ImageCache.setImage(url, bitmap);
            }
        });
    }

    /**
     * A new instance is made only when the application context differs from the one the current
     * instance was made for (on a device, never after the first call).
     */
    public static synchronized SpiritVolley getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != applicationContext) {
            if (sInstance != null) {
                sInstance.mRequestQueue.stop();
            }
            sInstance = new SpiritVolley(applicationContext);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Builds "name=value; name=value" from the AUTHORIZE_INFO entries stored as "value;domain"
     * whose domain is the host or a parent domain of it. Other entries are skipped.
     */
    private String cookieHeader(String host) {
        SharedPreferences preferences = mContext.getSharedPreferences("AUTHORIZE_INFO", Context.MODE_PRIVATE);
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!(entry.getValue() instanceof String)) continue;
            String[] cookie = ((String) entry.getValue()).split(";");
            if (cookie.length < 2 || cookie[0].isEmpty()) continue;

            String domain = cookie[1].toLowerCase(Locale.US);
            if (domain.startsWith(".")) domain = domain.substring(1);
            if (!host.equals(domain) && !host.endsWith("." + domain)) continue;

            if (header.length() > 0) header.append("; ");
            header.append(entry.getKey()).append('=').append(cookie[0]);
        }
        return header.toString();
    }

    private class CookieHurlStack extends HurlStack {
        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
            String cookie = cookieHeader(new URL(request.getUrl()).getHost().toLowerCase(Locale.US));
            if (cookie.length() > 0) {
                Map<String, String> headers = new HashMap<String, String>(additionalHeaders);
                headers.put("Cookie", cookie);
                additionalHeaders = headers;
            }
            return super.executeRequest(request, additionalHeaders);
        }
    }
}
