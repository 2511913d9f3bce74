/*
 * Shows the feedback conversation in a list backed by an ArrayAdapter, filled with a fixed
 * greeting string, then the replies the feedback agent already holds, then each message the user
 * sends. Sending trims the field, ignores empty text, hands the message to the agent, appends it
 * to the list and clears the field. The back button finishes the activity, and onResume and
 * onPause report to the analytics agent.
 */
package telsaren.magic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

/**
 * The feedback conversation: the developer's greeting, then the messages sent so far, and a field
 * with a send button below.
 */
public class FeedbackActivity extends Activity {
    private FeedbackAgent mAgent;
    private ArrayAdapter<String> mAdapter;
    private EditText mContent;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.umeng_fb_activity_conversation);
        mAgent = new FeedbackAgent(this);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // Added before the stored replies so the greeting always heads the list.
        mAdapter.add(getString(R.string.feedback_init_dev_reply));
        mAdapter.addAll(mAgent.getReplies());
        ((ListView) findViewById(R.id.umeng_fb_reply_list)).setAdapter(mAdapter);
        mContent = (EditText) findViewById(R.id.umeng_fb_reply_content);
        findViewById(R.id.umeng_fb_send).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Trimming makes a field holding only spaces count as empty.
                String text = mContent.getText().toString().trim();
                // An empty field sends nothing.
                if (text.length() == 0) return;
                mAgent.addUserReply(text);
                mAdapter.add(text);
                mContent.setText("");
            }
        });
        findViewById(R.id.umeng_fb_back).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
    }
    @Override public void onResume() {
        super.onResume();
        // Paired with the onPause report below.
        MobclickAgent.onResume(this);
    }
    @Override public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
