/*
 * Posts one session's activity log as a Runnable for a background thread. run takes the common
 * parameters from buildBaseParams, adds the app key and session id to them, and wraps the log text
 * in a one-entry logJsonAry array.
 */
package com.chinaMobile;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ActLogSender implements Runnable
{
	private Context context;
	private String appkey;
	private String sessionID;
	/**
	 * The raw log text, with one line per activity step, for example
	 * "onResume|A|1|0\nonPause|A|2|1\n"; it goes up as one string and is never split.
	 */
	private String actions;

	ActLogSender(Context context, String appkey, String sessionID, String actions)
	{
		this.context = context;
		this.appkey = appkey;
		this.sessionID = sessionID;
		this.actions = actions;
	}

	// Posts one session's activity log in the body that sendActLog sends, under the given app key.
	public final void run()
	{
		JSONObject baseInfo = MobileAgent.buildBaseParams(context);
		JSONObject log = new JSONObject();
		try {
			log.put("sid", sessionID);
			log.put("logs", actions);
			// put replaces any appKey that buildBaseParams set, which is how sendInBackground can
			// post under another app's key, as "other-appkey" in the tests.
			baseInfo.put("appKey", appkey);
			baseInfo.put("sid", sessionID);
			baseInfo.put("logJsonAry", new JSONArray().put(log));
			MobileAgent.postJson(context, "https://stats.example/mmsdk/mmsdk?func=mmsdk:postactlog", baseInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
