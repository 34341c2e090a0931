/*
 * Empty Application subclass that adds nothing to the default application behaviour.
 */
package jp.ac.lanrodor.spirit;

import android.app.Application;

public class spirit extends Application {
}
