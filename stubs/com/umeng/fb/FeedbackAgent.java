// Stand-in for Umeng's feedback SDK (not served by any registry): keeps the user's messages in
// the process; nothing is sent anywhere.
package com.umeng.fb;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAgent {
	private static final List<String> sReplies = new ArrayList<String>();

	public FeedbackAgent(Context context) {
	}

	/** There is no server to fetch developer replies from. */
	public void sync() {
	}

	public void addUserReply(String text) {
		sReplies.add(text);
	}

	public List<String> getReplies() {
		return sReplies;
	}
}
