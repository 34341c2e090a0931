/*
 * Rebuilds authentication cookies saved in the AUTHORIZE_INFO preferences and adds them to the
 * caller's CookieStore. Every stored key becomes a cookie name, and its string supplies the cookie
 * value and domain. The path depends on whether that domain contains the ADFS address. Any
 * exception ends the whole loop and is only logged, so cookies already added stay in the store.
 */
package jp.ac.lanrodor.spirit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.Map;

import jp.ac.lanrodor.spirit.AsyncDownloadActivity;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SpiritNetworkUtility {

    public static void loadADFSCookies(Context context, CookieStore cookieStore) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("AUTHORIZE_INFO", Context.MODE_PRIVATE);

            Map<String, ?> keys = preferences.getAll();
            if (keys.size() > 0) {
                for (String key : keys.keySet()) {
                    String value = "";
                    String domain = null;

                    // stored as "value;domain"
                    String cookie = preferences.getString(key, null);
                    if (cookie != null) {
                        // For "abc;host" this gives value abc and domain host; a string with no
                        // semicolon leaves value empty, so that key is skipped below.
                        String[] cookies = cookie.split(";");
                        if (cookies.length >= 2) {
                            value = cookies[0];
                            domain = cookies[1];
                        }
                    }
                    if (domain == null) {
                        domain = Uri.parse(AsyncDownloadActivity.getServerUrl()).getHost();
                    }
                    if (!value.isEmpty()) {
                        BasicClientCookie basicClientCookie = new BasicClientCookie(key, value);
                        basicClientCookie.setDomain(domain);
                        // This is a substring test, so any domain containing the ADFS address gets
                        // the /adfs path.
                        if (domain.contains(AsyncDownloadActivity.ADFS_IP)) {
                            basicClientCookie.setPath("/adfs");
                        }else {
                            basicClientCookie.setPath("/");
                        }
                        cookieStore.addCookie(basicClientCookie);
                    }
                }
            }
        }catch (Exception e) {
            Log.d("SPIRIT setCookieInfo[Error]", e.getMessage());
        }
    }
}
