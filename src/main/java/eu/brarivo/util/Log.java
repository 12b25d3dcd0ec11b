/*
 * Forwards messages to android.util.Log only when the public static flag for their level is set,
 * so callers can switch levels at runtime. By default info, verbose and debug are off under the
 * shared LOGGING flag, warnings are off, and errors and wtf are on. Each method passes its tag,
 * message and optional throwable through unchanged. wtf chooses between Log.wtf and an error line
 * depending on the device's API level.
 */
package eu.brarivo.util;

import android.content.Context;
import android.os.Build;

public class Log {
	private static Context context=null;
	/**
	 * A single flag gates i, v and d together.
	 */
	public static boolean LOGGING = false;
	public static boolean LOGGING_W = false;
	public static boolean LOGGING_WTF = true;
	public static boolean LOGGING_E = true;

    public static void setContext(Context ctx){
    	context = ctx;
    }

    public static void e(String TAG, String message, Throwable tr) {
        if(LOGGING_E)
            android.util.Log.e(TAG, message, tr);
    }

    public static void e(String TAG, String message) {
        if(LOGGING_E)
            android.util.Log.e(TAG, message);
    }

    public static void i(String TAG, String message, Throwable tr) {
        if(LOGGING)
            android.util.Log.i(TAG, message, tr);
    }

    public static void i(String TAG, String message) {
        if(LOGGING)
            android.util.Log.i(TAG, message);
    }

    public static void w(String TAG, String message, Throwable tr) {
        if(LOGGING_W)
            android.util.Log.w(TAG, message, tr);
    }

    public static void w(String TAG, String message) {
        if(LOGGING_W)
            android.util.Log.w(TAG, message);
    }

    public static void v(String TAG, String message, Throwable tr) {
        if(LOGGING)
            android.util.Log.v(TAG, message, tr);
    }

    public static void v(String TAG, String message) {
        if(LOGGING)
            android.util.Log.v(TAG, message);
    }

    public static void d(String TAG, String message, Throwable tr) {
        if(LOGGING)
            android.util.Log.d(TAG, message, tr);
    }

    public static void d(String TAG, String message) {
        if(LOGGING)
            android.util.Log.d(TAG, message);
    }

    public static void wtf(String TAG, String message) {
        if(LOGGING_WTF) {
            // Log.wtf exists from API 8; ECLAIR_MR1 is API 7, so older devices get an error line
            // prefixed with "wtf:".
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                android.util.Log.wtf(TAG, message);
            } else {
                android.util.Log.e(TAG, "wtf:" + message);
            }
        }
    }

    public static void wtf(String TAG, String message, Throwable tr) {
        if(LOGGING_WTF) {
            // Same API level split as the two-argument wtf, with the throwable passed along in
            // both branches.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                android.util.Log.wtf(TAG, message, tr);
            } else {
                android.util.Log.e(TAG, "wtf:" + message, tr);
            }
        }
    }
}
