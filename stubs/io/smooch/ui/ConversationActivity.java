// Stand-in for io.smooch.ui.ConversationActivity (Smooch chat UI, not rebuilt): a plain screen that keeps the messages typed in this process.
package io.smooch.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ConversationActivity extends Activity {
    private static final List<String> MESSAGES = new ArrayList<>();

    public static void show(Context context) {
        Intent intent = new Intent(context, ConversationActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView transcript = new TextView(this);
        final EditText input = new EditText(this);
        Button send = new Button(this);
        send.setText("Send");
        transcript.setText(TextUtils.join("\n", MESSAGES));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (!text.isEmpty()) {
                    // Sending only appends to this static list and redraws it, so nothing reaches
                    // a server and no reply arrives, unlike Smooch, which posts the message to the
                    // user's conversation.
                    MESSAGES.add(text);
                    transcript.setText(TextUtils.join("\n", MESSAGES));
                    input.setText("");
                }
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(transcript, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(input);
        layout.addView(send);
        setContentView(layout);
    }
}
