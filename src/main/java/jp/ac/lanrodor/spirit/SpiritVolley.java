/*
 * Holds one request queue with a disk cache under the app's cache directory, and an image loader
 * whose memory cache is the app's ImageCache. Every network call from the queue goes through a
 * HurlStack subclass. At send time it reads the stored cookies and keeps those matching the
 * request's host, port, path and scheme. It then adds them as headers. The cookies are read afresh
 * for each request, so changed stored values affect the next send without rebuilding the queue.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.lanrodor.spirit.util.ImageCache;
import jp.ac.lanrodor.spirit.util.SpiritNetworkUtility;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.DefaultCookieSpec;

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
        // Kept as the application context, so the static instance does not hold an activity.
        // getInstance compares it by identity.
        mContext = applicationContext;
        DiskBasedCache cache = new DiskBasedCache(new File(applicationContext.getCacheDir(), "volley"));
        // Read the stored index now, so loadCachedRequest finds earlier answers before the cache
        // thread has started.
        cache.initialize();
        mRequestQueue = new RequestQueue(cache, new BasicNetwork(new CookieHurlStack()));
        // Started here, so requests can be added as soon as getInstance returns.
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
        // Identity comparison: a different application context object causes the old queue's
        // threads to be stopped before the instance is replaced.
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
     * The AUTHORIZE_INFO cookies, read as the legacy tasks read them, that match the URL.
     */
    private List<Header> cookieHeaders(URL url) {
        BasicCookieStore store = new BasicCookieStore();
        SpiritNetworkUtility.loadADFSCookies(mContext, store);
        CookieSpec spec = new DefaultCookieSpec();
        // A URL without an explicit port reports -1, so the scheme's default port (443 for https)
        // is used for matching. The last argument marks the origin secure, so secure-only cookies
        // match only https URLs.
        CookieOrigin origin = new CookieOrigin(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort(),
                url.getPath(), "https".equals(url.getProtocol()));
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (Cookie cookie : store.getCookies()) {
            if (spec.match(cookie, origin)) {
                cookies.add(cookie);
            }
        }
        // formatCookies rejects an empty list, so the no-match case is answered here with an empty
        // header list.
        return cookies.isEmpty() ? new ArrayList<Header>() : spec.formatCookies(cookies);
    }

    private class CookieHurlStack extends HurlStack {
        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
            // Copied, so the cookies go into this send only. Any entry of the same name already in
            // additionalHeaders is overwritten.
            Map<String, String> headers = new HashMap<String, String>(additionalHeaders);
            for (Header cookie : cookieHeaders(new URL(request.getUrl()))) {
                headers.put(cookie.getName(), cookie.getValue());
            }
            return super.executeRequest(request, headers);
        }
    }
}
