/*
 * Wires MobileAgent into an ordinary activity. onCreate first registers the listener for online
 * parameters and then asks for them, so the listener is set before the fetch is requested. It then
 * builds two buttons, one that records an event and one that opens the feedback dialog. onResume
 * and onPause report each visible period of the activity to the agent.
 */
package com.chinaMobile.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.chinaMobile.MMOnlineConfigureListener;
import com.chinaMobile.MobileAgent;

import org.json.JSONObject;

// The host app's part: it calls MobileAgent from its own lifecycle and two buttons.
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MobileAgent.setUpdateOnlineConfigListen(new MMOnlineConfigureListener() {
            public void onDataReceive(JSONObject params)
            {
                Log.i("ExampleActivity", "online parameters: " + params);
            }
        });
        MobileAgent.updateOnlineConfig(this);

        Button event = new Button(this);
        // The fixed platform ids let ExampleRun and MobileAgentTest find the buttons with
        // findViewById: button1 records an event and button2 opens feedback.
        event.setId(android.R.id.button1);
        event.setText("Record event");
        event.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // The id, label and count are stored in this order in the event log, as the
                // "buy|book|2|" line in MobileAgentTest shows.
                MobileAgent.onEvent(ExampleActivity.this, "button", "record", 1);
            }
        });
        Button feedback = new Button(this);
        feedback.setId(android.R.id.button2);
        feedback.setText("Feedback");
        feedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                MobileAgent.openFeedbackDialog(ExampleActivity.this);
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(event);
        layout.addView(feedback);
        setContentView(layout);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Every onResume is paired with the onPause below, and the agent's activity log keeps the
        // time spent between them.
        MobileAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobileAgent.onPause(this);
    }
}
