// Stand-in for Umeng's analytics and online configuration SDK (not served by any registry).
// Analytics calls only write a log line. Online parameters are kept in the app's own
// SharedPreferences file "umeng_online_config"; the last delivered set is remembered in
// "umeng_online_config_delivered", so an unchanged set is not delivered again.
package com.umeng.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import java.util.Map;

import org.json.JSONObject;

public class MobclickAgent {
	public static final String CONFIG_FILE = "umeng_online_config";
	private static final String DELIVERED_FILE = "umeng_online_config_delivered";
	private static final String TAG = "MobclickAgent";
	private static UmengOnlineConfigureListener sListener;

	public static void onResume(Context context) {
		Log.d(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "event " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.d(TAG, "event " + eventId + ": " + label);
	}

	public static void reportError(Context context, String error) {
		Log.d(TAG, "error " + error);
	}

	public static String getConfigParams(Context context, String key) {
		return context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void setOnlineConfigureListener(UmengOnlineConfigureListener listener) {
		sListener = listener;
	}

	/** Delivers the stored parameters to the listener on the main looper if they changed. */
	public static void updateOnlineConfig(Context context) {
		final Context app = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Map<String, ?> params = app.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE).getAll();
				String data = new JSONObject(params).toString();
				SharedPreferences delivered = app.getSharedPreferences(DELIVERED_FILE, Context.MODE_PRIVATE);
				if (sListener != null && !data.equals(delivered.getString("data", "{}"))) {
					delivered.edit().putString("data", data).commit();
					sListener.onDataReceived(new JSONObject(params));
				}
			}
		});
	}
}
