/*
 * A dialog with a text field and a Send button. The text is recorded through MobileAgent.onEvent
 * under the id "feedback", and the dialog closes only when the text isn't empty.
 */
package com.chinaMobile;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

// The feedback typed here goes up with the SDK's own event log, under "feedback".
final class FeedbackDialog extends Dialog {

    FeedbackDialog(Context context)
    {
        super(context);
        setTitle("Feedback");
        final EditText text = new EditText(context);
        // The platform ids let the tests and ExampleRun find the field and the button.
        text.setId(android.R.id.edit);
        Button send = new Button(context);
        send.setId(android.R.id.button1);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                String feedback = text.getText().toString();
                // This runs before the length check, so an empty send reaches onEvent too;
                // feedbackIsRecordedAsAnEvent shows that an empty label leaves no line in the
                // event log.
                MobileAgent.onEvent(getContext(), "feedback", feedback);
                if (feedback.length() > 0) {
                    // Empty text leaves the dialog open so the user can still type.
                    dismiss();
                }
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(send);
        setContentView(layout);
    }
}
