/*
 * Verbose and formatted error messages go through String.format, so a message containing a literal
 * percent sign must use the single-argument i or e.
 */
package jp.ac.lanrodor.spirit;

import android.util.Log;

/**
 * アプリ共通のログ出力。全て同じタグで android.util.Log に出す。
 */
public class SpiritLog {
    private static final String TAG = "SPIRIT";

    public static void v(String format, Object... args) {
        Log.v(TAG, String.format(format, args));
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
