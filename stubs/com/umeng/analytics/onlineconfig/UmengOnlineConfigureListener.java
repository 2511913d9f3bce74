// Stand-in for Umeng's online configuration SDK (not served by any registry): the callback that
// receives the online parameters.
package com.umeng.analytics.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {
	void onDataReceived(JSONObject data);
}
