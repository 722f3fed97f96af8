/*
 * Drives ExampleActivity from start to finish. It starts StatsServer and clicks the event button
 * twice, then opens the feedback dialog, types into it and sends it. It then pauses for 31 s and
 * resumes, so the agent starts a new session and sends the old one. The sleeps give the agent's
 * background posts time to reach the server, which prints each report to standard out.
 */
package com.chinaMobile.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.StatsServer;

// Uses the example app as a person would, under Robolectric, with the stand-in stats server
// printing what it receives. Not part of the test suite: mvn test -Dtest=ExampleRun
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        StatsServer.start();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        activity.findViewById(android.R.id.button1).performClick();
        activity.findViewById(android.R.id.button1).performClick();
        activity.findViewById(android.R.id.button2).performClick();
        // The dialog is shown through the main looper, so the looper must be idled before
        // getLatestDialog can return the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(android.R.id.edit)).setText("Works fine");
        feedback.findViewById(android.R.id.button1).performClick();
        Thread.sleep(2000);
        controller.pause();
        System.out.println("ExampleRun: paused; back in 31 s");
        // 31 s is longer than the 30 s away that makes the next onResume start a new session,
        // which MobileAgentTest's returnLater also relies on.
        Thread.sleep(31000);
        controller.resume();
        Thread.sleep(5000);
    }
}
