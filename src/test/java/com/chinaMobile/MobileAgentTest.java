/*
 * Robolectric tests of MobileAgent's sessions, events, pending uploads, daily system log, crash
 * capture, online parameters, send policy and network naming. Each test is checked through what
 * reaches StatsServer and what the agent leaves in its SharedPreferences and in the app's files
 * directory. Pending uploads are files named evn, act or err plus a counter, listed in uploadList
 * in the upload preferences, and EventDispatchTask sends them later. Background posts are waited
 * for by polling StatsServer.reports.
 */
package com.chinaMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.chinaMobile.example.ExampleActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StatsServer;

// Each test starts as a new start of the example app, with the stand-in stats server running.
@RunWith(RobolectricTestRunner.class)
public class MobileAgentTest {
    /**
     * Static and reused because a second server can't bind port 443 while this one runs;
     * failedUploadKeepsFilesThatGoUpOldestFirstLater replaces it after stopping it.
     */
    private static HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception
    {
        if (server == null) {
            server = StatsServer.start();
        }
        // Reports from earlier tests would otherwise satisfy await.
        StatsServer.reports.clear();
        // A plain Activity, built without setup, so onCreate makes no MobileAgent calls, and the
        // activity name in the logs is android.app.Activity.
        activity = Robolectric.buildActivity(Activity.class).get();
        // firstResume is a static field of MobileAgent, so without this reset its value would
        // carry over from the previous test.
        setFirstResume(true);
    }

    private static void setFirstResume(boolean first) throws Exception
    {
        Field field = MobileAgent.class.getDeclaredField("firstResume");
        field.setAccessible(true);
        field.set(null, first);
    }

    // the first report of that func that reaches the stand-in server
    private static JSONObject await(String func) throws Exception
    {
        // Polls up to 100 times at 100 ms, about 10 s, and matches the func query value with its
        // mmsdk: prefix; report[3] is the request body.
        for (int i = 0; i < 100; i++) {
            for (String[] report : StatsServer.reports) {
                if (report[0].equals("mmsdk:" + func)) {
                    return new JSONObject(report[3]);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + func + " reached the server");
    }

    private SharedPreferences prefs(String kind)
    {
        // The kinds used here are state, event, upload and config, each with the package name
        // appended.
        return activity.getSharedPreferences("MoblieAgent_" + kind + "_" + activity.getPackageName(), 0);
    }

    // back after more than 30 s away
    private void returnLater()
    {
        SharedPreferences state = prefs("state");
        // Moves the last session's stored endTime back by 31 s, so the onResume that follows finds
        // the user away for more than 30 s and starts a new session.
        state.edit().putLong("endTime", state.getLong("endTime", 0) - 31000).commit();
        MobileAgent.onResume(activity);
    }

    @Test
    public void sessionLogsActivitiesAndMovesThemUpOnReturn() throws Exception
    {
        MobileAgent.onResume(activity);
        // The fourth field of the onPause line must reach at least these 20 ms, so that field
        // holds the time spent in the activity in milliseconds.
        Thread.sleep(20);
        MobileAgent.onPause(activity);
        SharedPreferences state = prefs("state");
        String sessionId = state.getString("sessionId", null);
        // Lines are separated by newlines and fields by |: the step, the activity's class name,
        // then further values.
        String[] lines = state.getString("activities", "").split("\n");
        assertTrue(lines[0].startsWith("onResume|android.app.Activity|"));
        String[] pause = lines[1].split("\\|");
        assertEquals("onPause", pause[0]);
        assertTrue(Long.parseLong(pause[3]) >= 20);

        returnLater();
        // The activity log goes up only once returnLater has started a new session, and the old
        // sessionId must appear both at the top level and in the single logJsonAry entry, as
        // ActLogSender builds it.
        JSONObject actlog = await("postactlog");
        assertEquals(sessionId, actlog.getString("sid"));
        assertEquals(sessionId, actlog.getJSONArray("logJsonAry").getJSONObject(0).getString("sid"));
        assertTrue(actlog.getJSONArray("logJsonAry").getJSONObject(0).getString("logs").contains("onPause|android.app.Activity|"));
        // The new session id also has 16 characters and differs from the old one.
        assertEquals(16, state.getString("sessionId", "").length());
        assertNotEquals(sessionId, state.getString("sessionId", null));
    }

    @Test
    public void sessionStartsWithoutThePhoneStatePermission()
    {
        // Denies READ_PHONE_STATE, so DeviceInfo's telephony calls return "", and a session must
        // still start.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        MobileAgent.onResume(activity);
        assertEquals(16, prefs("state").getString("sessionId", "").length());
    }

    @Test
    public void eventsAreRecordedAndSentWithTheSession() throws Exception
    {
        MobileAgent.onResume(activity);
        MobileAgent.onEvent(activity, "buy", "book", 2);
        MobileAgent.onEvent(activity, "open");
        // Of these five calls only the first two are kept: an empty label, a count of 0 and a null
        // context leave no line, as the count of 2 below shows.
        MobileAgent.onEvent(activity, "buy", "");
        MobileAgent.onEvent(activity, "buy", 0);
        MobileAgent.onEvent(null, "buy");
        MobileAgent.onPause(activity);
        assertEquals(2, prefs("event").getString("eventlogs", "").split("\n").length);

        returnLater();
        // posteventlog carries the lines as one string in logJsonAry, and an id-only event gets
        // its id as the label and a count of 1; eventlogs is then emptied.
        String events = await("posteventlog").getString("logJsonAry");
        assertTrue(events.startsWith("buy|book|2|"));
        assertTrue(events.contains("\nopen|open|1|"));
        assertEquals("", prefs("event").getString("eventlogs", ""));
    }

    @Test
    public void eventsPastTenThousandBytesMoveToAFile()
    {
        // 400 short events are enough to pass the 10000-byte limit, which moves the stored log
        // into an evn0 file placed first in uploadList and leaves the preference under the limit.
        for (int i = 0; i < 400; i++) {
            MobileAgent.onEvent(activity, "event", "tag" + i);
        }
        assertTrue(prefs("upload").getString("uploadList", "").startsWith("evn0|"));
        assertTrue(prefs("event").getString("eventlogs", "").length() < 10000);
    }

    @Test
    public void failedUploadKeepsFilesThatGoUpOldestFirstLater() throws Exception
    {
        // Each error log gets its own file, err0 then err1, listed in that order, each followed by
        // |.
        MobileAgent.uploadErrLog(activity, "{\"sid\":\"first\"}");
        MobileAgent.uploadErrLog(activity, "{\"sid\":\"second\"}");
        // With the server stopped, sending fails and both files and their list entries must
        // remain.
        server.stop(0);
        try {
            new EventDispatchTask(activity).run();
            assertEquals("err0|err1|", prefs("upload").getString("uploadList", ""));
            assertTrue(new File(activity.getFilesDir(), "err0").exists());
        } finally {
            // The restart is in finally so that a failed assertion doesn't leave later tests
            // without a server.
            server = StatsServer.start();
        }
        // run is called on this thread, so the reports are already there without await; the err
        // files go up oldest first, and each one sent is deleted and removed from uploadList.
        new EventDispatchTask(activity).run();
        assertEquals("first", new JSONObject(StatsServer.reports.get(0)[3]).getString("sid"));
        assertEquals("second", new JSONObject(StatsServer.reports.get(1)[3]).getString("sid"));
        assertEquals("", prefs("upload").getString("uploadList", ""));
        assertFalse(new File(activity.getFilesDir(), "err0").exists());
    }

    @Test
    public void sysLogIsSentOnceADay() throws Exception
    {
        // The first run sends the system log, and a second run straight after sends nothing.
        new EventDispatchTask(activity).run();
        String[] syslog = StatsServer.reports.get(0);
        assertEquals("mmsdk:postsyslog", syslog[0]);
        // The query carries the manifest's app key and channel, which the server URL-decodes,
        // while the body keeps the channel form-encoded as Example+Store.
        assertEquals("example-appkey", syslog[1]);
        assertEquals("Example Store", syslog[2]);
        JSONObject body = new JSONObject(syslog[3]);
        assertEquals("example-appkey", body.getString("appKey"));
        assertEquals("Example+Store", body.getString("channel"));
        assertEquals("1.0", body.getString("versionName"));
        assertEquals(1, body.getInt("versionCode"));
        // the device's MAC address reaches the stand-in, which takes only TLS
        assertTrue(body.has("mac"));

        StatsServer.reports.clear();
        new EventDispatchTask(activity).run();
        assertTrue(StatsServer.reports.isEmpty());
    }

    @Test
    public void crashNamingTheAppIsKeptAndSent() throws Exception
    {
        // Writes two crash traces to the file named by the LOGCAT_FILE environment variable: one
        // whose stack frame is in com.chinaMobile.example and one from another package; only the
        // first may be kept.
        Files.writeString(Paths.get(System.getenv("LOGCAT_FILE")),
                "12-16 04:20:01.123 E/AndroidRuntime( 4242): FATAL EXCEPTION: main\n"
                + "12-16 04:20:01.123 E/AndroidRuntime( 4242): java.lang.IllegalStateException: ours\n"
                + "12-16 04:20:01.123 E/AndroidRuntime( 4242): \tat com.chinaMobile.example.ExampleActivity.onClick(ExampleActivity.java:40)\n"
                + "12-16 04:21:07.456 E/AndroidRuntime( 4343): FATAL EXCEPTION: main\n"
                + "12-16 04:21:07.456 E/AndroidRuntime( 4343): java.lang.NullPointerException: theirs\n"
                + "12-16 04:21:07.456 E/AndroidRuntime( 4343): \tat com.other.app.Main.run(Main.java:7)\n");
        MobileAgent.onResume(activity);
        await("postsyslog");
        File file = new File(activity.getFilesDir(), "err0");
        // The err file is written in the background, so this waits up to 5 s for it to have
        // content.
        for (int i = 0; i < 50 && file.length() == 0; i++) {
            Thread.sleep(100);
        }
        JSONArray errs = new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONArray("errjsonary");
        assertEquals(1, errs.length());
        // errmsg is stored URL-encoded, so it is decoded before the check.
        String errmsg = URLDecoder.decode(errs.getJSONObject(0).getString("errmsg"), "UTF-8");
        assertTrue(errmsg.contains("ours") && !errmsg.contains("theirs"));
        // The log line has no year, so the expected occurtime is built with the current year and
        // the default time zone, which SimpleDateFormat uses.
        String year = new SimpleDateFormat("yyyy").format(new Date());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(year + "-12-16 04:20:01.123").getTime(),
                errs.getJSONObject(0).getLong("occurtime"));

        new EventDispatchTask(activity).run();
        // EventDispatchTask sends the err file's array unchanged and then deletes the file.
        assertEquals(errs.toString(), await("posterrlog").getJSONArray("errjsonary").toString());
        assertFalse(file.exists());
    }

    @Test
    public void onlineConfigIsStoredAndHandedToTheListener() throws Exception
    {
        // A capacity of 1 holds the single delivery, and poll waits up to 10 s for it.
        final BlockingQueue<JSONObject> received = new ArrayBlockingQueue<>(1);
        MobileAgent.setUpdateOnlineConfigListen(new MMOnlineConfigureListener() {
            public void onDataReceive(JSONObject params)
            {
                received.offer(params);
            }
        });
        MobileAgent.updateOnlineConfig(activity);
        JSONObject params = received.poll(10, TimeUnit.SECONDS);
        JSONObject served = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/params.json"))));
        assertEquals(served.toString(), params.toString());
        // The fetched values are also stored, so getConfigParams can read them afterwards; a key
        // the server never sent gives "0".
        assertEquals(served.getString("welcome"), MobileAgent.getConfigParams(activity, "welcome"));
        assertEquals("0", MobileAgent.getConfigParams(activity, "never_sent"));
    }

    @Test
    public void redirectOfThePostIsFollowed() throws Exception
    {
        AgentRedirectHandler handler = new AgentRedirectHandler();
        // A 302 with a Location must be followed, and getLocationURI, inherited from
        // DefaultRedirectHandler, returns that Location; a 200 is not a redirect.
        BasicHttpResponse moved = new BasicHttpResponse(HttpVersion.HTTP_1_1, 302, "Found");
        moved.addHeader("Location", "http://stats.example/other");
        assertTrue(handler.isRedirectRequested(moved, null));
        assertEquals("http://stats.example/other", handler.getLocationURI(moved, new BasicHttpContext()).toString());
        assertFalse(handler.isRedirectRequested(new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK"), null));
    }

    // a new session leaves an evn and an act file pending
    private void leaveSessionPending() throws Exception
    {
        // The 1.5 s sleep gives the background work that follows returnLater time to write the
        // files before the caller checks uploadList.
        MobileAgent.onEvent(activity, "buy");
        MobileAgent.onPause(activity);
        returnLater();
        Thread.sleep(1500);
    }

    @Test
    public void sendPolicyTwoSendsOnlyOnTheFirstResume() throws Exception
    {
        // With send_policy "2", the later session stays pending in evn0 and act1, and only
        // resetting firstResume makes the next onResume send the activity log.
        prefs("config").edit().putString("send_policy", "2").commit();
        MobileAgent.onResume(activity);
        await("postsyslog");
        leaveSessionPending();
        assertEquals("evn0|act1|", prefs("upload").getString("uploadList", ""));

        setFirstResume(true);
        MobileAgent.onResume(activity);
        await("postactlog");
    }

    @Test
    public void updateOnlyOnWifiWaitsForWifi() throws Exception
    {
        // With updateonlyonwifi set to "1", the new session's files stay listed instead of going
        // up.
        prefs("config").edit().putString("updateonlyonwifi", "1").commit();
        MobileAgent.onResume(activity);
        leaveSessionPending();
        assertEquals("evn0|act1|", prefs("upload").getString("uploadList", ""));
    }

    @Test
    public void networkTypeIsWifiOrTheApnName()
    {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A mobile network whose extra info is "CMNET" gives "cmnet", Wi-Fi gives "wifi", and no
        // active network gives "".
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true);
        shadowOf(mobile).setExtraInfo("CMNET");
        shadowOf(cm).setActiveNetworkInfo(mobile);
        assertEquals("cmnet", NetUtil.getNetworkType(activity));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals("wifi", NetUtil.getNetworkType(activity));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("", NetUtil.getNetworkType(activity));
    }

    @Test
    public void feedbackIsRecordedAsAnEvent()
    {
        // ExampleActivity is fully set up, so its feedback button opens a real FeedbackDialog.
        Activity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        example.findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(android.R.id.button1).performClick();
        // An empty send keeps the dialog open and stores no event.
        assertTrue(dialog.isShowing());
        assertEquals("", prefs("event").getString("eventlogs", ""));

        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Nice app");
        dialog.findViewById(android.R.id.button1).performClick();
        // The feedback is stored form-encoded, so "Nice app" becomes Nice+app, followed by a count
        // of 1.
        assertTrue(prefs("event").getString("eventlogs", "").startsWith("feedback|Nice+app|1|"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sendInBackgroundPostsOneActivityLog() throws Exception
    {
        // The posted body matches what ActLogSender builds: the given session id and app key, with
        // the log string sent unchanged.
        MobileAgent.sendInBackground(activity, "session1", "onResume|A|1|0\nonPause|A|2|1\n", "other-appkey");
        JSONObject actlog = await("postactlog");
        assertEquals("session1", actlog.getString("sid"));
        assertEquals("other-appkey", actlog.getString("appKey"));
        assertEquals("onResume|A|1|0\nonPause|A|2|1\n", actlog.getJSONArray("logJsonAry").getJSONObject(0).getString("logs"));
    }
}
