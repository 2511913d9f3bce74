/*
 * Drives the calculator's options menu to the feedback screen and checks that sent messages are
 * added to the end of the reply list, while a message of only spaces adds nothing. Every test here
 * ends with AppRun.settle.
 */
package telsaren.magic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import telsaren.magic.calculator.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	@After
	public void settle() {
		AppRun.settle();
	}

	@Test
	public void menuOpensFeedbackWhereSentMessagesAreListed() {
		MainActivity main = AppRun.startMain().get();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.menu_feedback));
		// Robolectric only records the intent that main asked to start and launches nothing, so
		// the test builds FeedbackActivity itself from that intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());

		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		ListAdapter list = ((ListView) feedback.findViewById(R.id.umeng_fb_reply_list)).getAdapter();
		EditText content = (EditText) feedback.findViewById(R.id.umeng_fb_reply_content);
		// The list always opens with the initial developer reply, so sent messages start at index
		// before, not at 0.
		assertEquals(feedback.getString(R.string.feedback_init_dev_reply), list.getItem(0));
		int before = list.getCount();
		// Two real texts and one of two spaces are sent; the count check below expects growth of
		// 2, not 3.
		for (String text : new String[] { "The keys are too small", "Please add hyperbolic functions", "  " }) {
			content.setText(text);
			feedback.findViewById(R.id.umeng_fb_send).performClick();
		}
		// the empty one sends nothing
		assertEquals(before + 2, list.getCount());
		assertEquals("The keys are too small", list.getItem(before));
		assertEquals("Please add hyperbolic functions", list.getItem(before + 1));
		// Trim is needed because the blank message is not sent and its spaces may still be in the
		// box.
		assertEquals("", content.getText().toString().trim());
	}
}
