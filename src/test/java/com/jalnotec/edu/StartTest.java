/*
 * Checks that each screen comes up through Robolectric's setup() with the extras the app passes.
 * The study screens start their send thread and rebuild the hours line on an add_list message. The
 * main screen wires its buttons, and the pay screen posts its ID number to pay/at003.
 */
package com.jalnotec.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each of the six screens starts as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTest {
	static final String SFZMHM = "110101199001011234";
	@SuppressWarnings("unchecked")
	static final Class<? extends StudyActivity<?, ?>>[] STUDY_SCREENS = new Class[] { BrowserActivity.class,
			BrowserActivity2.class, BrowserActivity_txplayer.class, BrowserActivity2_txplayer.class };

	@Test
	public void studyScreensStartTheirThreadsAndShowTheHoursLine() {
		for (Class<? extends StudyActivity<?, ?>> screen : STUDY_SCREENS) {
			ActivityController<? extends StudyActivity<?, ?>> controller = Robolectric
					.buildActivity(screen, new Intent().putExtra("sfzmhm", SFZMHM)).setup();
			StudyActivity<?, ?> activity = controller.get();
			assertTrue(activity.isRun);
			assertTrue(activity.m_sendToServerThread.isAlive());
			assertEquals("1.0", activity.g_sver);

			activity.m_trainTime = 6000;
			activity.m_allTime = "12.5";
			activity.getHandler().obtainMessage(R.id.add_list, "ok").sendToTarget();
			await(() -> "ok".contentEquals(activity.textView_result3.getText()));
			// The expected lines fit 45-minute hours: 6000 s is 100 minutes, which is 2 × 45 + 10,
			// and an m_allTime of "12.5" shows as 12.
			assertEquals(screen.getSimpleName(), "2学时10分/12学时", activity.textView_result5.getText().toString());
			// Destroyed before the next screen starts, so its send thread stops.
			controller.destroy();
		}
	}

	@Test
	public void mainScreenStartsItsServerThread() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(activity.localhandler);
		assertTrue(activity.findViewById(R.id.btn_query).hasOnClickListeners());
		assertTrue(activity.findViewById(R.id.btn_study).hasOnClickListeners());
		assertTrue(activity.findViewById(R.id.btn_report).hasOnClickListeners());
	}

	@Test
	public void payScreenAsksForThePayInfoAtStart() {
				GetPayInfoActivity activity = Robolectric
				.buildActivity(GetPayInfoActivity.class, new Intent().putExtra("sfzmhm", SFZMHM)).setup().get();
		assertNotNull(activity.text_tip_zfzt);
		// The pay request leaves on another thread, so the test polls the recorded bodies; no
		// reply is set, so the server answers 404 and the screen must still stay open.
		await(() -> requests.containsKey("pay/at003"));
		assertEquals("sfzmhm=" + SFZMHM, requests.get("pay/at003"));
		assertFalse(activity.isFinishing());
	}
}
