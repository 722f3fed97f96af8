/*
 * Collects app usage analytics and uploads it to a statistics server. Activity resume and pause
 * timings and custom events are appended as text lines in SharedPreferences and grouped into
 * sessions that end after more than 30 seconds in the background. At a session end, or once a log
 * passes 10000 bytes, the text is wrapped in JSON and written to a numbered private file whose
 * name is queued in an upload list. Sender methods read one queued file, add app and device
 * fields, POST it as JSON, and delete the file only on reply code 1 or 3. Policy values come from
 * a server config cached in preferences and read once on the first onResume, and all state is
 * static and process-wide, guarded by uploadLock and synchronized methods.
 */
package com.chinaMobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileAgent {
    public static final String SDK_VERSION = "1.0";
    /**
     * Scratch object rebuilt from scratch by flushActivities and flushEvents before each save, so
     * it only ever holds the most recent flush.
     */
    private static JSONObject pendingLogs;
    /**
     * Set from the cached updateonlyonwifi value on the first onResume; while true, onResume
     * starts upload work only when the active network is Wi-Fi.
     */
    private static boolean updateOnlyWifi = false;
    /**
     * Stays true until the first onResume completes without an exception; it gates the one-time
     * config read and the upload under send_policy 2.
     */
    private static boolean firstResume = true;
    /**
     * Upload policy read on first resume: 1 uploads when a new session starts, 2 uploads once on
     * the first resume of the process, 3 uploads at most once per calendar day. A stored 0 becomes
     * 1, and any other value starts no upload from onResume.
     */
    static int sendPolicy = -1;
    /**
     * Milliseconds taken from the updatedelay config value in seconds, for example 5 becomes 5000;
     * a value of "0" leaves it unchanged.
     */
    static int updateDelay = 0;
    private static MMOnlineConfigureListener onlineConfigListener;
    /**
     * Class name and timestamp of the most recently resumed activity; buildActivityLog compares
     * against them to work out how long that activity was shown.
     */
    private static String lastActivityName = "";
    private static long lastActivityTime = 0;
    /**
     * Guards every read-modify-write of the uploadList string so two threads cannot each append or
     * remove a name and lose the other's change.
     */
    private static Object uploadLock = new Object();

    /**
     * Call from each activity's onResume. It starts a record thread, refreshes or starts a
     * session, loads the policy values on the first call, and may start an upload thread depending
     * on sendPolicy and the Wi-Fi rule. Any exception is caught and logged, so the host activity
     * never sees it.
     */
    public static void onResume(Context context)
    {
        String appKey = DeviceInfo.getAppKey(context);
        DeviceInfo.getChannel(context);

        try
        {
            if (firstResume) {
                Log.i("MoblieAgent", "app starting");
            }

            if (context == null) {
                Log.e("MoblieAgent", "unexpected null context");
                return;
            }

            if ((appKey == null) || (appKey.length() == 0)) {
                Log.e("MoblieAgent", "unexpected empty appkey");
                return;
            }

            // Started on every accepted resume, before the session state is touched.
            new UsageRecordThread(context, 7).start();

            // True only when the last pause ended more than 30000 ms ago, or none was stored,
            // meaning a fresh session id was just created.
            boolean newSessionFlag = refreshSession(context);

            if (firstResume) {
                // getConfigParams returns "0" for keys never fetched, so with no server config
                // Wi-Fi-only is off, no delay is set and send_policy 0 is turned into 1.
                String value = getConfigParams(context, "updateonlyonwifi");
                if (value.equals("1"))
                    updateOnlyWifi = true;
                else {
                    updateOnlyWifi = false;
                }
                value = getConfigParams(context, "updatedelay");
                if (!value.equals("0")) {
                    updateDelay = Integer.parseInt(value) * 1000;
                }
                value = getConfigParams(context, "send_policy");

                // parseInt throws on a non-numeric value; the catch below logs it and firstResume
                // is then never cleared, so this whole block runs again on the next resume.
                sendPolicy = Integer.parseInt(value);
                if (sendPolicy == 0) {
                    sendPolicy = 1;
                }
            }
            NetworkInfo activeNetwork;
            // The connectivity service is only queried when Wi-Fi-only is on; a null active
            // network counts as not Wi-Fi and skips the upload.
            if ((!updateOnlyWifi) || (((activeNetwork = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()) != null) && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)))
            {
                switch (sendPolicy)
                {
                    case 1:
                        if (newSessionFlag)
                            new UsageRecordThread(context, 6).start();
                        break;
                    case 2:
                        if (firstResume)
                            new UsageRecordThread(context, 6).start();
                        break;
                    // Policy 3 asks shouldSend whether the action send date saved by
                    // recordSendDate differs from today's day and month.
                    case 3:
                        if (shouldSend(context, 3))
                            new UsageRecordThread(context, 6).start();
                }
            }

            // Cleared only after a full pass, so an exception anywhere above leaves the
            // first-resume setup to run again.
            firstResume = false;
        }
        catch (Exception e)
        {
            Log.e("MoblieAgent", "Exception occurred in Mobclick.onResume(). ");
            e.printStackTrace();
        }
    }

    /**
     * Call from each activity's onPause. The endTime stamped here is what refreshSession compares
     * with the next resume to decide whether the session has expired, and the appended onPause
     * line carries the time spent in this activity.
     */
    public static void onPause(Context context)
    {
        SharedPreferences state = getStatePrefs(context);
        String prevAct = state.getString("activities", null);

        SharedPreferences.Editor editor = state.edit();

        editor.putLong("endTime", System.currentTimeMillis());

        editor.putString("activities", buildActivityLog(context, "onPause", prevAct));

        editor.commit();
    }

    public static void onEvent(Context context, String id)
    {
        onEvent(context, id, id, 1);
    }

    public static void onEvent(Context context, String id, String tag)
    {
        onEvent(context, id, tag, 1);
    }

    /**
     * Appends one line id|tag|count|millis to the stored eventlogs text. Calls with a null
     * context, an empty id or tag, or a count below 1 are dropped silently. The shorter overloads
     * pass the id as the tag and 1 as the count where they are not given.
     */
    public static void onEvent(Context context, String id, String tag, int count)
    {
        if (context == null) {
            return;
        }
        if ((id == null) || (id.equals(""))) {
            return;
        }
        if ((tag == null) || (tag.equals(""))) {
            return;
        }
        if (count <= 0) {
            return;
        }

        SharedPreferences eventDb = getEventPrefs(context);
        String events = eventDb.getString("eventlogs", "");
        try {
            // URL-encoding id and tag keeps the | and newline separators out of the fields. If
            // encoding throws, the line is skipped but the unchanged text is still written back
            // below.
            events = events + URLEncoder.encode(id, "UTF-8") + "|" + URLEncoder.encode(tag, "UTF-8") + "|" + count + "|" + System.currentTimeMillis() + "\n";
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        eventDb.edit().putString("eventlogs", events).commit();
        // Byte length uses the platform default charset; 10001 bytes triggers a flush into an evn
        // file, and eventlogs is emptied only if that file was written.
        if (events.getBytes().length > 10000)
            flushEvents(context);
    }

    public static void onEvent(Context context, String id, int count)
    {
        onEvent(context, id, id, count);
    }

    /**
     * Synchronized so two resumes at once cannot both start a session. With no endTime stored the
     * default -1 makes the gap always exceed 30000 ms, so the first resume after install, or after
     * the state was cleared, starts a new session.
     */
    private static synchronized boolean refreshSession(Context context)
    {
        boolean newSessionFlag = false;
        String appKey = DeviceInfo.getAppKey(context);

        SharedPreferences state = getStatePrefs(context);
        SharedPreferences.Editor editor = state.edit();
        String session = state.getString("sessionId", null);
        String oldActivityLog = state.getString("activities", null);

        long endTime = state.getLong("endTime", -1L);

        if (System.currentTimeMillis() - endTime > 30000L) {
            if (session != null) {
                // Events and activities are written to files before the state is cleared, so they
                // are saved with the old session id that flushEvents reads from the state
                // preferences.
                flushEvents(context);
                flushActivities(context, state);

                editor.clear();
                editor.commit();
            }
            Random r = new Random();
            int token = r.nextInt(10);

            // The id is 16 characters taken from offset 8 of DeviceInfo.hash over the current
            // time, app key, device id, MAC address and a random digit from 0 to 9.
            String sessionId = String.valueOf(DeviceInfo.hash(System.currentTimeMillis() + appKey + DeviceInfo.getDeviceId(context) + DeviceInfo.getMacAddress(context) + token).toCharArray(), 8, 16);

            editor.putString("appKey", appKey);
            editor.putString("sessionId", sessionId);
            editor.putLong("lastResumeTime", System.currentTimeMillis());

            String activityLog = buildActivityLog(context, "onResume", null);
            editor.putString("activities", activityLog);
            editor.commit();
            newSessionFlag = true;
        }
        else
        {
            // Within a session the activity text is moved into an act file once it passes 10000
            // bytes, and the new onResume line starts a fresh log.
            if (oldActivityLog.getBytes().length > 10000)
            {
                flushActivities(context, state);
                oldActivityLog = "";
            }

            String activityLog = buildActivityLog(context, "onResume", oldActivityLog);
            editor.putString("activities", activityLog);
            editor.putLong("lastResumeTime", System.currentTimeMillis());
            editor.commit();
        }

        return newSessionFlag;
    }

    /**
     * Returns log, with null treated as empty, plus one line flag|activityClass|millis|duration.
     * Duration is nonzero only for an onPause from the same class that last resumed: resumed at
     * 1000 and paused at 4500 gives 3500, while a pause from a different class records 0.
     */
    private static String buildActivityLog(Context context, String flag, String log)
    {
        long timestamp = System.currentTimeMillis();

        long duration = 0L;
        if (flag.equals("onResume")) {
            lastActivityName = context.getClass().getName();
            lastActivityTime = timestamp;
        } else if ((flag.equals("onPause")) && (lastActivityName.equals(context.getClass().getName())))
        {
            duration = timestamp - lastActivityTime;
        }

        StringBuilder sb = new StringBuilder();
        if (log == null)
            log = "";
        sb.append(log);
        sb.append(flag).append("|");
        sb.append(context.getClass().getName()).append("|");
        sb.append(timestamp).append("|");
        sb.append(duration).append("\n");

        return sb.toString();
    }

    /**
     * Four private preference files, each suffixed with the package name, split the storage:
     * config holds server parameters and last-send dates, state the session, event the pending
     * event text, and upload the queued file list and next index.
     */
    private static SharedPreferences getConfigPrefs(Context context) {
        String packageName = context.getPackageName();
        return context.getSharedPreferences("MoblieAgent_config_" + packageName, Context.MODE_PRIVATE);
    }

    static SharedPreferences getStatePrefs(Context context)
    {
        String packageName = context.getPackageName();
        return context.getSharedPreferences("MoblieAgent_state_" + packageName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getEventPrefs(Context context)
    {
        String packageName = context.getPackageName();
        return context.getSharedPreferences("MoblieAgent_event_" + packageName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getUploadPrefs(Context context)
    {
        String packageName = context.getPackageName();
        return context.getSharedPreferences("MoblieAgent_upload_" + packageName, Context.MODE_PRIVATE);
    }

    /**
     * Header fields that every upload carries. On a JSONException the partly filled object is
     * still returned.
     */
    static JSONObject buildBaseParams(Context context)
    {
        JSONObject baseInfo = new JSONObject();
        try
        {
            baseInfo.put("pid", 1);
            baseInfo.put("protocolVersion", "1.0");
            baseInfo.put("sdkVersion", SDK_VERSION);
            baseInfo.put("cid", DeviceInfo.getCid(context));
            baseInfo.put("appKey", DeviceInfo.getAppKey(context));
            baseInfo.put("packageName", context.getPackageName());
            baseInfo.put("versionCode", DeviceInfo.getVersionCode(context));
            baseInfo.put("versionName", DeviceInfo.getVersionName(context));
            baseInfo.put("sendTime", System.currentTimeMillis());
            baseInfo.put("deviceId", DeviceInfo.getDeviceId(context));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return baseInfo;
    }

    /**
     * Uploads one act file. The file holds a single object from flushActivities; its sid is copied
     * to the top level and the object is wrapped as a one-element logJsonAry. Returns true when
     * the file has been removed, whether sent, unparsable, empty or missing, and false only when
     * posting gave code 2, which leaves the file queued.
     */
    protected static boolean sendActLog(Context context, String uploadfile)
    {
        int response = 0;
        String logs = readLogFile(context, uploadfile);
        if (!logs.equals("")) {
            String surl = "https://stats.example/mmsdk/mmsdk?func=mmsdk:postactlog";
            JSONObject baseInfo = buildBaseParams(context);
            try {
                JSONObject log = new JSONObject(logs);
                baseInfo.put("sid", log.get("sid"));
                JSONArray ary = new JSONArray("[" + logs + "]");
                baseInfo.put("logJsonAry", ary);
                response = postJson(context, surl, baseInfo);
            }
            catch (JSONException e)
            {
                // Text that does not parse as JSON is handled like a sent file, so it is deleted
                // and not retried.
                response = 3;
                e.printStackTrace();
            }

            if ((response == 1) || (response == 3))
            {
                recordSendDate(context, 3);
                deleteLogFile(context, uploadfile);
                Log.i("MoblieAgent", "send actlog success:" + uploadfile + " size:" + baseInfo.toString().getBytes().length);
                return true;
            }

            return false;
        }
        // readLogFile returns "" for a missing file, so a list entry with no file behind it is
        // also removed here.
        recordSendDate(context, 3);
        deleteLogFile(context, uploadfile);
        return true;
    }

    /**
     * The event file's own object, the sid plus the raw event text under logJsonAry, becomes the
     * request body once the header fields are added. Returns false only when posting gave code 2,
     * and an empty or missing file is removed from disk and the list.
     */
    protected static boolean sendEventLog(Context context, String uploadfile)
    {
        String logs = readLogFile(context, uploadfile);
        if (!logs.equals("")) {
            String surl = "https://stats.example/mmsdk/mmsdk?func=mmsdk:posteventlog";
            int response = 0;
            try {
                JSONObject baseInfo = new JSONObject(logs);
                String cid = DeviceInfo.getCid(context);
                baseInfo.put("pid", 1);
                baseInfo.put("protocolVersion", "1.0");
                baseInfo.put("sdkVersion", SDK_VERSION);
                baseInfo.put("cid", cid);
                baseInfo.put("appKey", DeviceInfo.getAppKey(context));
                baseInfo.put("packageName", context.getPackageName());
                baseInfo.put("versionCode", DeviceInfo.getVersionCode(context));
                baseInfo.put("versionName", DeviceInfo.getVersionName(context));
                baseInfo.put("sendTime", System.currentTimeMillis());
                baseInfo.put("deviceId", DeviceInfo.getDeviceId(context));
                response = postJson(context, surl, baseInfo);

                if ((response == 1) || (response == 3))
                {
                    recordSendDate(context, 3);
                    deleteLogFile(context, uploadfile);
                    Log.i("MoblieAgent", "send eventlog success" + uploadfile + " size:" + baseInfo.toString().getBytes().length);
                    return true;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return true;
            }
            return false;
        }

        recordSendDate(context, 3);
        deleteLogFile(context, uploadfile);
        return true;
    }

    /**
     * Posts a device profile built fresh on each call: header fields plus IMSI, MAC address,
     * model, manufacturer, OS release, screen size and density, carrier, access point, locale and
     * channel. Nothing is queued, so on code 1 the sys send date is recorded and any other result
     * is simply dropped.
     */
    protected static void sendSysLog(Context context)
    {
        String surl = "https://stats.example/mmsdk/mmsdk?func=mmsdk:postsyslog";

        JSONObject baseInfo = new JSONObject();
        try {
            baseInfo.put("pid", 1);
            baseInfo.put("protocolVersion", "1.0");
            baseInfo.put("sdkVersion", SDK_VERSION);
            baseInfo.put("cid", DeviceInfo.getCid(context));
            baseInfo.put("deviceId", DeviceInfo.getDeviceId(context));
            baseInfo.put("appKey", DeviceInfo.getAppKey(context));
            baseInfo.put("packageName", context.getPackageName());
            baseInfo.put("versionCode", DeviceInfo.getVersionCode(context));
            baseInfo.put("versionName", DeviceInfo.getVersionName(context));
            baseInfo.put("sendTime", System.currentTimeMillis());
            baseInfo.put("imsi", DeviceInfo.getImsi(context));
            baseInfo.put("mac", DeviceInfo.getMacAddress(context));
            baseInfo.put("deviceDetail", Build.MODEL);
            baseInfo.put("manufacturer", Build.MANUFACTURER);
            baseInfo.put("phoneOS", "android " + Build.VERSION.RELEASE);
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            baseInfo.put("screenWidth", metrics.widthPixels);
            baseInfo.put("screenHeight", metrics.heightPixels);
            baseInfo.put("screenDensity", metrics.densityDpi);
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            baseInfo.put("carrierName", URLEncoder.encode(tm.getNetworkOperatorName(), "UTF-8"));
            baseInfo.put("accessPoint", DeviceInfo.getAccessPoint(context));
            baseInfo.put("countryCode", Locale.getDefault().getCountry());
            baseInfo.put("languageCode", Locale.getDefault().getLanguage());
            baseInfo.put("channel", URLEncoder.encode(DeviceInfo.getChannel(context), "UTF-8"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // A JSON error abandons the post, while an encoding error still sends whatever fields
            // were added before it.
            return;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        int response = postJson(context, surl, baseInfo);

        if (response == 1) {
            recordSendDate(context, 1);
            Log.i("MoblieAgent", "send syslog success");
        }
    }

    /**
     * Merges the header fields into the object stored in an err file and posts it. Returns true
     * only when the post gives 1 or 3, which deletes the file and records the action send date;
     * text that does not parse, including "" for a missing file, returns false.
     */
    protected static boolean sendErrLog(Context context, String uploadfile)
    {
        String logs = readLogFile(context, uploadfile);
        try {
            JSONObject baseInfo = new JSONObject(logs);

            baseInfo.put("pid", 1);
            baseInfo.put("protocolVersion", "1.0");
            baseInfo.put("sdkVersion", SDK_VERSION);
            baseInfo.put("cid", DeviceInfo.getCid(context));
            baseInfo.put("deviceId", DeviceInfo.getDeviceId(context));
            baseInfo.put("appKey", DeviceInfo.getAppKey(context));
            baseInfo.put("packageName", context.getPackageName());
            baseInfo.put("versionCode", DeviceInfo.getVersionCode(context));
            baseInfo.put("versionName", DeviceInfo.getVersionName(context));
            baseInfo.put("sendTime", System.currentTimeMillis());

            String surl = "https://stats.example/mmsdk/mmsdk?func=mmsdk:posterrlog";
            int response = postJson(context, surl, baseInfo);

            if ((response == 1) || (response == 3))
            {
                recordSendDate(context, 3);

                deleteLogFile(context, uploadfile);
                Log.i("MoblieAgent", "send errlog success" + uploadfile);
                return true;
            }

            return false;
        }
        catch (JSONException e)
        {
            e.printStackTrace(); }
        return false;
    }

    /**
     * Hands the values to an ActLogSender run on a new thread and returns at once.
     */
    protected static void sendInBackground(Context context, String sessionID, String actions, String appkey)
    {
        new Thread(new ActLogSender(context, appkey, sessionID, actions))
                .start();
    }

    // returns 1 on success, 2 on network failure, 3 on an unparsable reply
    static int postJson(Context context, String url, JSONObject object)
    {
        // The app key and the URL-encoded channel are appended with &, since every url passed in
        // already has a query. Code 1 is set before the body is parsed, so a 200 reply whose body
        // is not JSON or has no integer resultcode ends as 3; the resultcode value itself is never
        // checked. Non-200 statuses, I/O errors and any other exception all give 2.
        int response;
        try
        {
            String appkey = DeviceInfo.getAppKey(context);
            String channel = URLEncoder.encode(DeviceInfo.getChannel(context), "UTF-8");
            String httpurl = url + "&appkey=" + appkey + "&channel=" + channel;
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(httpurl);
            httpPost.addHeader("Accept", "text/javascript");
            httpPost.addHeader("Content-Type", "application/json;charset=utf-8");
            httpPost.setEntity(new StringEntity(object.toString(), "utf-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                response = 1;
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                // The connection manager is shut down before the body is parsed, so the connection
                // is released even when parsing throws.
                httpClient.getConnectionManager().shutdown();
                JSONObject js = new JSONObject(strResult);
                js.getInt("resultcode");
            }
            else
            {
                httpClient.getConnectionManager().shutdown();
                response = 2;
            }
        } catch (ClientProtocolException e) {
            response = 2;
        } catch (IOException e) {
            response = 2;
        } catch (JSONException e) {
            response = 3;
        } catch (Exception e) {
            e.printStackTrace();
            response = 2;
        }
        return response;
    }

    /**
     * Wraps the session id and the activity text as {sid, logs} and saves it as an act file. The
     * activities key is emptied only if the save succeeded, so a failed write keeps the text for
     * the next flush. Always returns true.
     */
    private static boolean flushActivities(Context context, SharedPreferences prefs)
    {
        String sessionId = prefs.getString("sessionId", null);
        String acts = prefs.getString("activities", null);
        pendingLogs = new JSONObject();
        try {
            pendingLogs.put("sid", sessionId);

            pendingLogs.put("logs", acts);
            if (saveLogFile(context, pendingLogs.toString(), 3))
                prefs.edit().putString("activities", "").commit();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Wraps the event text as {sid, logJsonAry} in an evn file and clears eventlogs only if the
     * file was written. The session id comes from the state preferences, so this must run before
     * they are cleared. Returns false only when there was no event text.
     */
    private static boolean flushEvents(Context context)
    {
        SharedPreferences prefs = getEventPrefs(context);
        String events = prefs.getString("eventlogs", "");
        if (!events.equals(""))
        {
            SharedPreferences state = getStatePrefs(context);
            String sessionId = state.getString("sessionId", null);

            pendingLogs = new JSONObject();
            try {
                pendingLogs.put("sid", sessionId);

                pendingLogs.put("logJsonAry", events);
                if (saveLogFile(context, pendingLogs.toString(), 2))
                    prefs.edit().putString("eventlogs", "").commit();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Only starts a UsageRecordThread with code 8 and returns immediately.
     */
    public static void updateOnlineConfig(Context context)
    {
        new UsageRecordThread(context, 8).start();
    }

    /**
     * POSTs with no body to the parameter endpoint for this app key and stores every top-level key
     * of the JSON reply as a string in the config preferences. Old keys are overwritten but never
     * removed. The commit happens before the listener is told, so the listener can already read
     * the new values through getConfigParams. On cmwap networks the request goes through a fixed
     * proxy host on port 80. Errors are printed and leave the cached config as it was.
     */
    protected static void fetchOnlineConfig(Context context)
    {
        String url = "https://stats.example/mmsdk/mmsdk?func=mmsdk:getappparameter&appkey=" + DeviceInfo.getAppKey(context);

        HttpPost httpPost = new HttpPost(url);
        try {
            BasicHttpParams httpParameters = new BasicHttpParams();

            HttpClientParams.setRedirecting(httpParameters, true);

            HttpProtocolParams.setUserAgent(httpParameters, NetUtil.getUserAgent());
            HttpProtocolParams.setContentCharset(httpParameters, "utf-8");
            HttpProtocolParams.setHttpElementCharset(httpParameters, "utf-8");

            String network = NetUtil.getNetworkType(context);
            if (network.equals("cmwap"))
                httpParameters.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("10.0.0.172", 80, null));
            DefaultHttpClient client = new DefaultHttpClient(httpParameters);
            client.setRedirectHandler(new AgentRedirectHandler());
            HttpResponse httpResponse = client.execute(httpPost);
            String strResult = EntityUtils.toString(httpResponse.getEntity());
            client.getConnectionManager().shutdown();
            JSONObject json = new JSONObject(strResult);
            SharedPreferences prefs = getConfigPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();

            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                editor.putString(key, json.getString(key));
            }
            editor.commit();
            // Looper.prepare gives this thread a looper while the listener runs; calling
            // quitSafely before loop makes loop handle any messages already queued and then
            // return.
            Looper.prepare();
            if (json.length() > 0 && onlineConfigListener != null) {
                onlineConfigListener.onDataReceive(json);
            }
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns "0" for any key not yet fetched, and onResume relies on this for its defaults.
     * Values are always strings because fetchOnlineConfig stores them with putString.
     */
    public static String getConfigParams(Context context, String key)
    {
        SharedPreferences prefs = getConfigPrefs(context);
        return prefs.getString(key, "0");
    }

    /**
     * Writes logs to a new private file named by a type prefix (3 act, 2 evn, 4 err) plus the
     * current upload index, for example act17. The name and a trailing | are appended to
     * uploadList, and index plus one is saved as the next index. Unknown types and empty text
     * return false without touching anything.
     */
    private static synchronized boolean saveLogFile(Context context, String logs, int type)
    {
        String filename = "";
        if (type == 3)
            filename = "act";
        else if (type == 2)
            filename = "evn";
        else if (type == 4)
            filename = "err";
        else {
            return false;
        }

        if (!logs.equals("")) {
            long index = getUploadIndex(context);
            // The post-increment means the name uses the old index and the incremented value is
            // what gets saved below.
            filename = filename + index++;

            FileOutputStream fos = null;
            try {
                // The file is opened before the list is changed, so a failure to open returns
                // false without adding an entry.
                fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

                synchronized (uploadLock) {
                    SharedPreferences prefs = getUploadPrefs(context);

                    int count = prefs.getInt("uploadcount", 0);
                    String uploadList = prefs.getString("uploadList", "");
                    uploadList = uploadList + filename + "|";
                    prefs.edit().putString("uploadList", uploadList).commit();

                    prefs.edit().putLong("uploadpopindex", index).commit();

                    // keep at most 200 pending files, dropping the oldest
                    String[] files = uploadList.split("\\|");
                    // With 201 names the first one in the list, the oldest, is deleted together
                    // with its entry, which brings the list back to 200. uploadcount only grows
                    // while the list is under the cap.
                    if (files.length > 200)
                    {
                        String uploadfile = getOldestUpload(context);
                        context.deleteFile(uploadfile);
                        removeUploadEntry(context, uploadfile);
                    }
                    else {
                        count++;
                        prefs.edit().putInt("uploadcount", count).commit();
                    }
                }

                // The name is already queued before the bytes are written, so a failed write still
                // leaves a listed file behind.
                fos.write(logs.getBytes());
                fos.close();
            }
            catch (FileNotFoundException e) {
                return false;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                try {
                    fos.close();
                } catch (IOException e2) {
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the whole file in 10000-byte chunks and joins each decoded chunk onto the text. A
     * missing file gives "", and a read error returns whatever was read so far.
     */
    private static synchronized String readLogFile(Context context, String filename)
    {
        String logText = "";
        try {
            FileInputStream is = context.openFileInput(filename);
            int len = 0;
            byte[] buf = new byte[10000];
            while ((len = is.read(buf)) != -1) {
                String s = new String(buf, 0, len);
                logText = logText + s;
            }
            is.close();
        }
        catch (FileNotFoundException e)
        {
            return "";
        } catch (IOException e) {
        }
        return logText;
    }

    /**
     * Removes both the file and its list entry so the two stay in step.
     */
    private static void deleteLogFile(Context context, String filename)
    {
        context.deleteFile(filename);
        removeUploadEntry(context, filename);
    }

    /**
     * The next number to use in a file name; it starts at 0 and only saveLogFile advances it.
     */
    private static synchronized long getUploadIndex(Context context)
    {
        SharedPreferences prefs = getUploadPrefs(context);
        return prefs.getLong("uploadpopindex", 0L);
    }

    /**
     * Names are always appended at the end, so the first one is the oldest queued file. Returns ""
     * when nothing is queued.
     */
    static String getOldestUpload(Context context)
    {
        synchronized (uploadLock) {
            String file = "";
            SharedPreferences prefs = getUploadPrefs(context);
            String uploadList = prefs.getString("uploadList", "");

            if (!uploadList.equals("")) {
                int index = uploadList.indexOf("|");
                file = uploadList.substring(0, index);
            }
            return file;
        }
    }

    /**
     * Removes the name together with its trailing |; a name not in the list leaves the list
     * unchanged.
     */
    private static void removeUploadEntry(Context context, String uploadfile)
    {
        synchronized (uploadLock)
        {
            SharedPreferences prefs = getUploadPrefs(context);
            String uploadList = prefs.getString("uploadList", "");
            uploadList = uploadList.replace(uploadfile + "|", "");
            prefs.edit().putString("uploadList", uploadList).commit();
        }
    }

    /**
     * Only queues the text as an err file and does not send it.
     */
    static void uploadErrLog(Context context, String logs)
    {
        saveLogFile(context, logs, 4);
    }

    /**
     * Starts an EventDispatchTask on a new thread and returns.
     */
    static void uploadPendingLogs(Context context)
    {
        new Thread(new EventDispatchTask(context))
                .start();
    }

    public static void openFeedbackDialog(Context context)
    {
        new FeedbackDialog(context).show();
    }

    /**
     * The listener is a single static slot, so a later call replaces the earlier one;
     * fetchOnlineConfig calls it on the fetching thread after the config is saved.
     */
    public static void setUpdateOnlineConfigListen(MMOnlineConfigureListener listener)
    {
        onlineConfigListener = listener;
    }

    /**
     * Compares today's day of month and month with the date saved for the type: 3 for actions, 2
     * for events, anything else for sys. With nothing saved both default to 0, which never matches
     * a real date, so the first check returns true. Only the day and the month are compared.
     */
    protected static boolean shouldSend(Context context, int type)
    {
        SharedPreferences prefs = getConfigPrefs(context);
        int day;
        int month;
        if (type == 3) {
            day = prefs.getInt("actionday", 0);
            month = prefs.getInt("actionmonth", 0);
        }
        else if (type == 2) {
            day = prefs.getInt("eventday", 0);
            month = prefs.getInt("eventmonth", 0);
        }
        else {
            day = prefs.getInt("sysday", 0);
            month = prefs.getInt("sysmonth", 0);
        }

        Date date = new Date();
        // "dd" gives a zero-padded day such as 05, and parseInt turns it into 5, which matches the
        // unpadded value that recordSendDate stores.
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        String cday = sdf.format(date);
        sdf = new SimpleDateFormat("M");
        String cmonth = sdf.format(date);

        int currentDay = Integer.parseInt(cday);
        int currentMonth = Integer.parseInt(cmonth);

        if ((currentMonth != month) || (currentDay != day)) {
            return true;
        }
        return false;
    }

    /**
     * Stores today's month and day under the same keys that shouldSend reads for the same type
     * code. They go in the config preferences next to the server parameters, which
     * fetchOnlineConfig never removes.
     */
    private static void recordSendDate(Context context, int type) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        String cday = sdf.format(date);
        sdf = new SimpleDateFormat("M");
        String cmonth = sdf.format(date);

        int currentDay = Integer.parseInt(cday);
        int currentMonth = Integer.parseInt(cmonth);

        SharedPreferences prefs = getConfigPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (type == 3) {
            editor.putInt("actionmonth", currentMonth);
            editor.putInt("actionday", currentDay);
        }
        else if (type == 2) {
            editor.putInt("eventmonth", currentMonth);
            editor.putInt("eventday", currentDay);
        }
        else {
            editor.putInt("sysmonth", currentMonth);
            editor.putInt("sysday", currentDay);
        }
        editor.commit();
    }

    /**
     * Runs a CrashReportTask on a new thread and returns.
     */
    protected static void reportCrashesAsync(Context context) {
        new Thread(new CrashReportTask(context))
                .start();
    }

    /**
     * Runs logcat filtered to AndroidRuntime error lines and waits one second. It then reads a
     * single buffer of at most 10000 bytes, kills the process and clears the log with logcat -c,
     * so a later call sees only newer entries. Returns the text split into lines, or null when
     * there are four or fewer lines or an I/O or interrupt error occurs.
     */
    static String[] readLogcatErrors()
    {
        // Writes an entry under the AndroidRuntime tag at error level, so it falls within the
        // filter used below.
        Log.e("AndroidRuntime", "abcdef");
        ArrayList<String> cmdList = new ArrayList<String>();
        cmdList.add("logcat");
        cmdList.add("-v");
        cmdList.add("time");
        cmdList.add("-s");
        cmdList.add("AndroidRuntime:E");
        cmdList.add("logcat");
        cmdList.add("-v");
        cmdList.add("raw");
        cmdList.add("-s");
        cmdList.add("AndroidRuntime:E");
        try {
            Process p = Runtime.getRuntime().exec(cmdList.toArray(new String[cmdList.size()]));
            InputStream is = p.getInputStream();
            DataInputStream dis = new DataInputStream(is);
            byte[] buf = new byte[10000];

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            dis.read(buf);
            p.destroy();
            is.close();

            String s = new String(buf);
            Process clear = Runtime.getRuntime().exec("logcat -c");
            clear.waitFor();
            clear.destroy();

            String[] content = s.split("\n");
            // Output with four or fewer lines is returned as null rather than as an array.
            if (content.length <= 4)
                return null;
            return content;
        }
        catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        }return null;
    }
}
