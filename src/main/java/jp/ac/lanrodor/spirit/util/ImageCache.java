/*
 * Process-wide bitmap store keyed by string; entries stay for the life of the process, as nothing
 * here removes them.
 */
package jp.ac.lanrodor.spirit.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;

public class ImageCache {
	private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	
	/**
	 * A key stored with a null bitmap also returns null, though it is logged as a hit.
	 */
	public static Bitmap getImage(String key) {
		if (cache.containsKey(key)) {
			Log.d("cache", "cache hit!");
			return cache.get(key);
		}else {
			return null;
		}
	}
	
	public static void setImage(String key, Bitmap value) {
		cache.put(key, value);
	}
}
