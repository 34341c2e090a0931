/*
 * Wraps a Volley request so it can be sent repeatedly, with a loading indicator shown around each
 * send. A builder's request method fixes the result type by returning a new builder whose factory
 * makes a JsonArrayRequest or a StringRequest. build() joins the server base URL, the path and any
 * encoded query parameters into one absolute URL. Each enqueueTo asks the factory for a new Volley
 * request, whose callbacks hide the indicator before passing the answer on.
 */
package jp.ac.lanrodor.spirit;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;

/**
 * サーバーへの読み出しリクエスト。URL は AsyncDownloadActivity.getServerUrl() からの相対パス。
 * 同じ SpiritRequest は何度でもキューに入れられる(その都度同じ URL の Volley リクエストを作る)。
 */
public class SpiritRequest<T> {
    private final RequestFactory<T> mFactory;
    private final String mUrl;
    private final Response.Listener<T> mListener;
    private final Response.ErrorListener mErrorListener;
    private final SpiritRequestBuilder.ActivityIndicator mIndicator;
    /**
     * Replaced on every enqueueTo. The constructor also makes one, so getRequest is non-null
     * before the first send.
     */
    private Request<T> mRequest;

    private SpiritRequest(RequestFactory<T> factory, String url, Response.Listener<T> listener,
            Response.ErrorListener errorListener, SpiritRequestBuilder.ActivityIndicator indicator) {
        mFactory = factory;
        mUrl = url;
        mListener = listener;
        mErrorListener = errorListener;
        mIndicator = indicator;
        mRequest = newRequest();
    }

    public static SpiritRequestBuilder<Object> builder() {
        // A request(...) call must come before build(). With this builder's null factory, the
        // constructor's first newRequest would fail.
        return new SpiritRequestBuilder<Object>(null, null, null, null, null, null);
    }

    /**
     * The Volley request last made for this one; every one has the same URL and cache key.
     */
    public Request<T> getRequest() {
        return mRequest;
    }

    /**
     * Adds a fresh Volley request to the queue and shows the indicator until it answers or fails.
     */
    public void enqueueTo(RequestQueue queue) {
        // Made anew for each send; getRequest afterwards returns this latest one.
        mRequest = newRequest();
        if (mIndicator != null) {
            mIndicator.show();
        }
        queue.add(mRequest);
    }

    private Request<T> newRequest() {
        return mFactory.create(mUrl, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                // Hide runs before the caller's listener, so a listener that sends again and shows
                // the indicator is not undone by this hide.
                if (mIndicator != null) {
                    mIndicator.hide();
                }
                // Called without a null check, so every built request needs a non-null response
                // listener.
                mListener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mIndicator != null) {
                    mIndicator.hide();
                }
                // The error listener may be null. The indicator is hidden either way, so a failed
                // load does not leave it showing.
                if (mErrorListener != null) {
                    mErrorListener.onErrorResponse(error);
                }
            }
        });
    }

    private interface RequestFactory<T> {
        Request<T> create(String url, Response.Listener<T> listener, Response.ErrorListener errorListener);
    }

    public static class SpiritRequestBuilder<T> {
        private final RequestFactory<T> mFactory;
        private final String mUrl;
        private final Response.Listener<T> mListener;
        private final Response.ErrorListener mErrorListener;
        private ActivityIndicator mIndicator;
        private Map<String, String> mQueryParams;

        private SpiritRequestBuilder(RequestFactory<T> factory, String url, Response.Listener<T> listener,
                Response.ErrorListener errorListener, ActivityIndicator indicator, Map<String, String> queryParams) {
            mFactory = factory;
            mUrl = url;
            mListener = listener;
            mErrorListener = errorListener;
            mIndicator = indicator;
            mQueryParams = queryParams;
        }

        /**
         * JSON 配列を GET で読む。
         */
        public SpiritRequestBuilder<JSONArray> request(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            // Carries the current indicator and pending query params over to the new builder, so
            // settings made before request(...) survive. This builder's path, listeners and
            // factory are dropped.
            return new SpiritRequestBuilder<JSONArray>(new RequestFactory<JSONArray>() {
                @Override
                public Request<JSONArray> create(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
                    return new JsonArrayRequest(url, listener, errorListener);
                }
            }, url, listener, errorListener, mIndicator, mQueryParams);
        }

        /**
         * 文字列を指定のメソッドで読む。
         */
        public SpiritRequestBuilder<String> request(final int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            // method is a Volley Request.Method value; the factory captures it, so every send of
            // the built request uses it.
            return new SpiritRequestBuilder<String>(new RequestFactory<String>() {
                @Override
                public Request<String> create(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
                    return new StringRequest(method, url, listener, errorListener);
                }
            }, url, listener, errorListener, mIndicator, mQueryParams);
        }

        /**
         * Changes this builder in place, unlike request(...), which returns another builder.
         */
        public SpiritRequestBuilder<T> displayActivityIndicatorWhileLoading(ActivityIndicator indicator) {
            mIndicator = indicator;
            return this;
        }

        /**
         * The params go into the next build() only; a later build() without them asks for the
         * plain URL again (a reload after a page or a search).
         */
        public SpiritRequestBuilder<T> setQueryParams(Map<String, String> queryParams) {
            mQueryParams = queryParams;
            return this;
        }

        public SpiritRequest<T> build() {
            StringBuilder url = new StringBuilder(AsyncDownloadActivity.getServerUrl() + mUrl);
            if (mQueryParams != null) {
                // Example: path list?x=1 with params {a: b c} gives base + list?x=1&a=b+c, while
                // path list gives base + list?a=b+c. Parameters follow the map's iteration order.
                char separator = mUrl.indexOf('?') == -1 ? '?' : '&';
                try {
                    for (Map.Entry<String, String> param : mQueryParams.entrySet()) {
                        url.append(separator)
                                .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                                .append('=')
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                        separator = '&';
                    }
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // reached.
                    throw new AssertionError(e);
                }
                mQueryParams = null;
            }
            return new SpiritRequest<T>(mFactory, url.toString(), mListener, mErrorListener, mIndicator);
        }

        /**
         * show is called once per enqueueTo, and hide once when that send's response or error
         * arrives.
         */
        public interface ActivityIndicator {
            void show();
            void hide();
        }
    }
}
