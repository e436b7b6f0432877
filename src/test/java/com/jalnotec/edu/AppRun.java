/*
 * Drives the app end to end under Robolectric. It queries the main screen, starts studying, takes
 * a face photo and waits for the check, then waits for the type "1" row to drain. It lets 90 s
 * pass, switches videos so a progress row is queued, and waits for the type "2" row to drain. Each
 * step prints the study screen's status lines.
 */
package com.jalnotec.edu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Not part of the tests: starts the app under Robolectric against the stand-in server
 * (stubs/server), which must be running, and prints what the screens show. README: "Running the
 * app against the stand-in".
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void run() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.edit_sfzmhm)).setText(StartTest.SFZMHM);
		TextView info = main.findViewById(R.id.text_info);
		main.findViewById(R.id.btn_query).performClick();
		// The query is done once the summary line is non-empty.
		ServerTest.await(() -> info.length() > 0);
		System.out.println("== Main screen, query:\n" + info.getText());
		main.findViewById(R.id.btn_study).performClick();
		// The study screen only starts after the password reply, so the Intent is awaited before
		// it is used.
		ServerTest.await(() -> shadowOf(main).peekNextStartedActivity() != null);

		// The started Intent is passed on, so the study screen gets both sfzmhm and the password
		// extra.
		ActivityController<BrowserActivity> controller = Robolectric
				.buildActivity(BrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		BrowserActivity study = controller.get();
		ServerTest.await(() -> study.m_curItem.length() > 0);
		print("study screen, video list loaded", study);
		StudyScreensTest.takePhoto(study);
		// A nonzero m_bServerCheckSte marks the face check as answered.
		ServerTest.await(() -> study.m_bServerCheckSte != 0);
		print("face photo checked", study);
		// Zero type "1" rows means the training record was sent and deleted from the queue.
		ServerTest.await(() -> StudyScreensTest.rows(study, "1") == 0);
		print("training record uploaded", study);
		// Advances the main looper clock by 90 s, so the progress row counts about 90 seconds
		// played.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		// Playing another video makes leaveVideo queue the type "2" row for the first one.
		study.changeVideo("v002", "0");
		ServerTest.await(() -> StudyScreensTest.rows(study, "2") == 0);
		print("play progress uploaded", study);
		controller.destroy();
	}

	static void print(String title, BrowserActivity study) {
		System.out.println("== " + title + ":\n" + study.textView_result.getText() + "\n" + study.textView_result3.getText()
				+ "\n" + study.textView_result5.getText());
	}
}
