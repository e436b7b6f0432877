/*
 * Checks each main-screen button against canned replies from ServerTest. Every case presses a
 * button and checks the body recorded for that request name. It then compares the summary or
 * message line, or the started Intent, with what the reply should produce.
 */
package com.jalnotec.edu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's requests and replies, against the tests' own HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTest {
	MainActivity activity;
	TextView info, msg;

	@Before
	public void startScreen() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.edit_sfzmhm)).setText(StartTest.SFZMHM);
		info = activity.findViewById(R.id.text_info);
		msg = activity.findViewById(R.id.text_msg);
		// "-" is a marker: a reply counts as arrived once the message line has changed from it.
		msg.setText("-");
	}

	void click(int button, String request) {
		activity.findViewById(button).performClick();
		// Either line changing means the reply was handled, since a summary fills info and other
		// outcomes write msg.
		await(() -> !"-".contentEquals(msg.getText()) || info.length() > 0);
		// The body must be exactly the form field built by MainActivity.send.
		assertEquals("sfzmhm=" + StartTest.SFZMHM, requests.get(request));
	}

	@Test
	public void queryShowsTheStudentSummary() {
		// Six fields fill the summary template; the upload field is percent-encoded, and the
		// screen shows it decoded.
		replies.put("at001", "<xml><code>1</code><all_time>120</all_time><train_time>45</train_time><xybm>A1</xybm>"
				+ "<upload>%E5%B7%B2%E4%B8%8A%E4%BC%A0</upload><ygupload>0</ygupload><kshg>1</kshg></xml>");
		click(R.id.btn_query, "at001");
		assertEquals("总学时:120\n已训练:45\n学员序号:A1\n上传:已上传\n运管上传:0\n考试合格:1", info.getText().toString());
	}

	@Test
	public void reportIsAnswered() {
		replies.put("at101", "<xml><code>1</code><message>%E4%B8%8A%E6%8A%A5%E6%88%90%E5%8A%9F</message></xml>");
		click(R.id.btn_report, "at101");
		assertEquals("上报成功", msg.getText().toString());
	}

	@Test
	public void passwordStartsTheStudyScreen() {
		replies.put("password", "<xml><code>1</code><password>pw1</password></xml>");
		activity.findViewById(R.id.btn_study).performClick();
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(StartTest.SFZMHM, started.getStringExtra("sfzmhm"));
		assertEquals("pw1", started.getStringExtra("password"));
	}

	@Test
	public void refusedAndFailedRequestsAreShown() {
		// With code 0 both lines end up empty; the await passes because msg changed from "-" to
		// "".
		replies.put("at001", "<xml><code>0</code><message>x</message></xml>");
		click(R.id.btn_query, "at001");
		assertEquals("", msg.getText().toString());
		assertEquals("", info.getText().toString());

		msg.setText("-");
		// With no code element, the reply's own message is shown.
		replies.put("at101", "<xml><message>%E6%97%A0%E6%95%88%E5%9B%9E%E5%A4%8D</message></xml>");
		click(R.id.btn_report, "at101");
		assertEquals("无效回复", msg.getText().toString());

		msg.setText("-");
		// A password reply with code 0 shows the fixed failure text, even though it carries a
		// password.
		replies.put("password", "<xml><code>0</code><password>pw1</password></xml>");
		click(R.id.btn_study, "password");
		assertEquals("读取学员口令失败", msg.getText().toString());

		msg.setText("-");
		// Without a reply for the name, the server answers 404, and the status is shown as the
		// message.
		replies.remove("password");
		click(R.id.btn_study, "password");
		assertEquals("HTTP 404", msg.getText().toString());
	}
}
