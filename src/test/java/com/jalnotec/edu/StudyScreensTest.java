/*
 * Drives the four study screens against ServerTest's servers. The video list comes over HTTP, face
 * photos are checked over TCP 4300, and rows queued in the screen's database are uploaded over TCP
 * 4100 and deleted once answered. Each test starts a screen, sets the replies and waits with await
 * while the main looper runs. It then reads widgets, database rows and the frames that arrived,
 * which fields decodes.
 */
package com.jalnotec.edu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The study screens, each joined as its start joins it, against the tests' own  */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({ "rawtypes", "unchecked" })
public class StudyScreensTest extends ServerTest {
	static final String SFZMHM = StartTest.SFZMHM;
	// pos is in seconds (30 becomes a 30000 ms position), videolist is comma separated with the
	// first entry played first, and subitem is URL-encoded.
	static final String LIST_OK = "<xml><code>1</code><subitem>%E7%AC%AC1%E8%AF%BE</subitem>"
			+ "<videolist>v001,v002</videolist><pos>30</pos></xml>";

	// ServerTest.resetServers runs first, so this reply is in place for every test; tests that
	// clear replies leave GETVIDEOLIST to a 404.
	@Before
	public void answerTheVideoList() {
		replies.put("GETVIDEOLIST", LIST_OK);
	}

	static ActivityController<StudyActivity> start(Class screen, String jobtype) {
		Intent intent = new Intent().putExtra("sfzmhm", SFZMHM).putExtra("password", "pw1").putExtra("jobtype", jobtype);
		return Robolectric.buildActivity(screen, intent).setup();
	}

	static String ok(String message, String time, String alltime) {
		return "<xml><code>1</code><message>" + message + "</message><time>" + time + "</time><alltime>" + alltime
				+ "</alltime></xml>";
	}

	/** The six text fields of an upload frame, after the ID number. */
	static String[] fields(byte[] frame) {
		String[] out = new String[6];
		// Fields start at 23, after the 4 header bytes, the 18-byte ID number and one more byte;
		// each field is 2 marker bytes, a length byte, then the text.
		for (int f = 0, i = 23; f < 6; f++) {
			// The length byte counts the text plus one trailing byte, so a field takes its text
			// length plus 4 bytes: "20" has 3 here, its text at i+3 and i+4, and the next field at
			// i+6.
			int len = frame[i + 2] & 0xff;
			out[f] = new String(frame, i + 3, len - 1);
			i += 3 + len;
		}
		return out;
	}

	static int serverCheck(StudyActivity activity) {
		// Only BrowserActivity and BrowserActivity_txplayer are ever passed in; 1 follows a passed
		// check and 2 a failed one.
		return activity instanceof BrowserActivity ? ((BrowserActivity) activity).m_bServerCheckSte
				: ((BrowserActivity_txplayer) activity).m_bServerCheckSte;
	}

	static int rows(StudyActivity activity, String type) {
		try (Cursor cursor = activity.mDbAdapter.fetchAllRemindersByType(type)) {
			return cursor.getCount();
		}
	}

	/** The latest dialog shown with text. */
	static AlertDialog dialogSaying(String text) {
		AlertDialog found = null;
		// Shown dialogs come in the order shown; the loop keeps the last match, and null means
		// none was shown.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && text.equals(shadowOf((AlertDialog) dialog).getMessage().toString()))
				found = (AlertDialog) dialog;
		return found;
	}

	/** Clicks the face dialog's button and feeds one grey preview frame. */
	static void takePhoto(StudyActivity activity) {
		activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.camera_preview)).getHolder());
		assertTrue(shadowOf(activity.camera).isPreviewing());
		String prompt = activity.getString(R.string.face_camera);
		await(() -> dialogSaying(prompt) != null);
		// The prompt appears through posted work, hence the await; the positive button arms one
		// capture.
		dialogSaying(prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.m_bGetPhoto);
		feedFrame(activity);
	}

	static void feedFrame(StudyActivity activity) {
		// One 640×480 NV21 frame is 307200 luma bytes plus 153600 interleaved chroma bytes, 460800
		// in all; 0x80 throughout is flat mid-grey.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 0x80);
		shadowOf(activity.camera).invokePreviewCallback(nv21);
		assertFalse(activity.m_bGetPhoto);
	}

	@Test
	public void videoListStatusLinesAndVideoOnEachScreen() {
		for (Class screen : StartTest.STUDY_SCREENS) {
			ActivityController<StudyActivity> controller = start(screen, "");
			StudyActivity activity = controller.get();
			await(() -> "第1课".contentEquals(activity.textView_result.getText()));
			assertEquals("sfzmhm=" + SFZMHM + "&password=pw1", requests.get("GETVIDEOLIST"));
			assertEquals("第1课", activity.m_curItem);
			VideoView video = activity.findViewById(R.id.video_view);
			// The URL is the HTTP server's base plus the first videolist entry.
			assertEquals("http://127.0.0.1:8080/v001", shadowOf(video).getVideoURIString());
			assertEquals(30000, video.getCurrentPosition());
			assertTrue(dialogSaying(activity.getString(R.string.face_camera)) != null);
			controller.destroy();
		}
	}

	@Test
	public void listFailuresAreShownInADialog() {
		replies.put("GETVIDEOLIST", "<xml><code>0</code><message>%E6%97%A0%E6%AD%A4%E5%AD%A6%E5%91%98</message></xml>");
		ActivityController<StudyActivity> controller = start(BrowserActivity2.class, "");
		await(() -> dialogSaying("无此学员") != null);
		controller.destroy();

		// With no reply the server answers 404 with no body; the screen still opens a dialog, with
		// empty text, and leaves the item line empty.
		replies.remove("GETVIDEOLIST");
		controller = start(BrowserActivity_txplayer.class, "");
		await(() -> dialogSaying("") != null);
		assertEquals("", controller.get().textView_result.getText().toString());
		controller.destroy();
	}

	@Test
	public void leavingAVideoQueuesItsProgress() {
		ActivityController<StudyActivity> controller = start(BrowserActivity.class, "");
		BrowserActivity activity = (BrowserActivity) controller.get();
		await(() -> activity.m_curItem.length() > 0);
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_view));
		video.setDuration(600000);
		// The player is passed as null; a 600000 ms duration gives allVideoSpan 600 seconds.
		video.getOnPreparedListener().onPrepared(null);
		assertEquals(600, activity.allVideoSpan);
		// Advances the looper clock 20 s, the played seconds that open the first queued row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

		// Switching video queues a row for the video left behind, and pausing queues one for v002,
		// which has not played, hence two rows, the second all zeros except the span.
		activity.changeVideo("v002", "0");
		assertEquals("http://127.0.0.1:8080/v002", video.getVideoURIString());
		controller.pause();
		try (Cursor cursor = activity.mDbAdapter.fetchAllRemindersByType("2")) {
			assertEquals(2, cursor.getCount());
			cursor.moveToFirst();
			assertEquals(SFZMHM, cursor.getString(1));
			// Column 1 holds the ID number; column 2 holds played seconds, start position, span
			// and a fourth value.
			assertEquals("20,30,600,5", cursor.getString(2));
			cursor.moveToNext();
			assertEquals("0,0,600,0", cursor.getString(2));
		}
		controller.destroy();
	}

	@Test
	public void facePhotoIsCheckedOnEachScreen() {
		// One success reply serves every screen: 3000 s trained and 12 hours.
		tcpReplies.put(4300, frameReply(ok("比对成功", "3000", "12")));
		for (Class screen : StartTest.STUDY_SCREENS) {
			frames.get(4300).clear();
			ActivityController<StudyActivity> controller = start(screen, "");
			StudyActivity activity = controller.get();
			await(() -> activity.m_curItem.length() > 0);
			takePhoto(activity);
			await(() -> "比对成功".contentEquals(activity.textView_result3.getText()));

			byte[] frame = frames.get(4300).get(0);
			assertEquals(SFZMHM, new String(frame, 4, 18));
			String[] fields = fields(frame);
			assertTrue(activity.getPhoto);
			if (activity instanceof BrowserActivity || activity instanceof BrowserActivity_txplayer) {
				assertEquals(Arrays.asList("第1课", "0", "0", "3"), Arrays.asList(fields).subList(0, 4));
				// the photo is also queued as a training record
				try (Cursor cursor = activity.mDbAdapter.fetchAllRemindersByType("1")) {
					cursor.moveToLast();
					// The row text is the item, a comma and a yyyy-MM-dd HH:mm:ss time stamp;
					// column 4 holds the same photo bytes that were sent.
					assertTrue(cursor.getString(2).matches("第1课,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
					assertArrayEquals(activity.photoBuf, cursor.getBlob(4));
				}
				assertEquals(1, serverCheck(activity));
			} else {
				// the item is the first two characters and 9 with the video's minutes
				assertEquals(Arrays.asList("第19000", "0", "0", "1"), Arrays.asList(fields).subList(0, 4));
				assertEquals(3000f, activity.m_trainTime, 0);
				assertEquals("12", activity.m_allTime);
				assertFalse(shadowOf(activity.camera).isPreviewing());
				// 3000 s is 50 minutes, shown as one 45-minute hour and 5 minutes.
				assertEquals("1学时5分/12学时", activity.textView_result5.getText().toString());
			}
			assertEquals(activity.g_sver, fields[5]);
			controller.destroy();
		}
	}

	@Test
	public void queuedRowsAreUploadedAndDeletedAfterTheReplyOnEachScreen() {
		replies.clear();
		tcpReplies.put(4100, frameReply(ok("上传成功", "3000", "12")));
		byte[] photo = { 1, 2, 3 };
		for (Class screen : StartTest.STUDY_SCREENS) {
			List<byte[]> sent = frames.get(4100);
			sent.clear();
			ActivityController<StudyActivity> controller = start(screen, "");
			StudyActivity activity = controller.get();
			boolean withPhotos = activity instanceof BrowserActivity || activity instanceof BrowserActivity_txplayer;
			activity.queue("2", "20,30,600,5", null);
			if (withPhotos)
				activity.queue("1", "第1课,2026-12-15 10:00:00", photo);
			// Rows are deleted only after a reply, so zero rows means every upload was answered.
			await(() -> rows(activity, "2") + rows(activity, "1") == 0);
			assertEquals("上传成功", activity.textView_result3.getText().toString());
			assertEquals("1学时5分/12学时", activity.textView_result5.getText().toString());
			byte[] last = sent.get(sent.size() - 1);
			// A progress row "a,b,c,d" goes out as fields a, d, c, type 2, b and the version:
			// "20,30,600,5" gives 20, 5, 600, 2, 30, 1.0.
			assertEquals(Arrays.asList("20", "5", "600", "2", "30", "1.0"), Arrays.asList(fields(last)));
			if (withPhotos) {
				// the photo record goes first, with its photo after the six fields
				byte[] first = sent.get(0);
				assertEquals(Arrays.asList("第1课", "0", "0", "1", "2026-12-15 10:00:00", "1.0"), Arrays.asList(fields(first)));
				// Each field takes its text length plus 4 bytes: 11 for the item, 5 for each
				// one-character field, 23 for the time stamp and 7 for "1.0", so at = 23 + 56 =
				// 79.
				int at = 23 + Arrays.stream(fields(first)).mapToInt(f -> f.getBytes().length + 4).sum();
				// The photo block is the marker 0x55 0xAA, two length bytes with the high byte
				// first (0, 3), then the three photo bytes.
				assertArrayEquals(new byte[] { 0x55, (byte) 0xAA, 0, 3, 1, 2, 3 }, Arrays.copyOfRange(first, at, at + 7));
			}
			controller.destroy();
		}
	}

	@Test
	public void closingAScreenStopsItsThreads() throws Exception {
		for (Class screen : StartTest.STUDY_SCREENS) {
			ActivityController<StudyActivity> controller = start(screen, "");
			StudyActivity activity = controller.get();
			controller.destroy();
			// destroy clears isRun at once, but the send thread may still be finishing, hence the
			// join of up to 5 s.
			assertFalse(activity.isRun);
			activity.m_sendToServerThread.join(5000);
			assertFalse(activity.m_sendToServerThread.isAlive());
		}
	}

	@Test
	public void hoursLineRules() {
		ActivityController<StudyActivity> controller = start(BrowserActivity2_txplayer.class, "网络学时");
		StudyActivity activity = controller.get();
		activity.m_trainTime = 6000;
		activity.getHandler().obtainMessage(R.id.add_list, "x").sendToTarget();
		await(() -> "x".contentEquals(activity.textView_result3.getText()));
		assertEquals("", activity.textView_result5.getText().toString());
		controller.destroy();

		controller = start(BrowserActivity.class, "");
		StudyActivity other = controller.get();
		other.m_trainTime = 2699;
		// 2699 s is 44.98 minutes, cut to 44, which is under one 45-minute hour; an m_allTime that
		// is not a number shows as 0.
		other.m_allTime = "abc";
		other.getHandler().obtainMessage(R.id.add_list, "y").sendToTarget();
		await(() -> "y".contentEquals(other.textView_result3.getText()));
		assertEquals("0学时44分/0学时", other.textView_result5.getText().toString());
		controller.destroy();
	}

	@Test
	public void photoCheckFailures() {
		ActivityController<StudyActivity> controller = start(BrowserActivity.class, "");
		BrowserActivity activity = (BrowserActivity) controller.get();
		// No reply is set for 4300, so the server closes without answering; BrowserActivity then
		// shows a communication error and sets the check state to 2.
		takePhoto(activity);
		await(() -> "通信错误".contentEquals(activity.textView_result3.getText()));
		assertEquals(2, activity.m_bServerCheckSte);
		// The state is reset and m_bGetPhoto is set by hand so one more frame goes out, this time
		// to be refused.
		activity.m_bServerCheckSte = 0;
		tcpReplies.put(4300, frameReply("<xml><code>0</code><message>比对失败</message></xml>"));
		activity.m_bGetPhoto = true;
		feedFrame(activity);
		await(() -> "比对失败".contentEquals(activity.textView_result3.getText()));
		assertEquals(2, activity.m_bServerCheckSte);
		controller.destroy();

		tcpReplies.clear();
		controller = start(BrowserActivity2.class, "");
		StudyActivity second = controller.get();
		takePhoto(second);
		await(() -> "error".contentEquals(second.textView_result3.getText()));
		// BrowserActivity2 re-arms the capture after a failure and shows a refusal as code, colon
		// and message.
		assertTrue("another frame is taken", second.m_bGetPhoto);
		tcpReplies.put(4300, frameReply("<xml><code>0</code><message>比对失败</message></xml>"));
		feedFrame(second);
		await(() -> "0:比对失败".contentEquals(second.textView_result3.getText()));
		assertTrue(second.m_bGetPhoto);
		controller.destroy();
	}

	@Test
	public void failedUploadsAreResentAfterTheWaitAndRefusedOnesDropped() {
		replies.clear();
		List<byte[]> sent = frames.get(4100);
		for (Class screen : new Class[] { BrowserActivity2.class, BrowserActivity_txplayer.class, BrowserActivity.class }) {
			tcpReplies.clear();
			sent.clear();
			ActivityController<StudyActivity> controller = start(screen, "");
			StudyActivity activity = controller.get();
			activity.queue("2", "20,30,600,5", null);
			await(() -> "error".contentEquals(activity.textView_result3.getText()));
			assertEquals(1, rows(activity, "2"));
			tcpReplies.put(4100, frameReply(ok("上传成功", "3000", "12")));
			long answered = System.currentTimeMillis();
			await(() -> rows(activity, "2") == 0);
			// The resend comes more than 5 s after the reply was set, and only one frame follows
			// the failed one; await's 30 s limit bounds the wait.
			assertTrue(System.currentTimeMillis() - answered > 5000);
			assertEquals(2, sent.size());
			controller.destroy();
		}

		tcpReplies.clear();
		ActivityController<StudyActivity> controller = start(BrowserActivity.class, "");
		StudyActivity first = controller.get();
		first.queue("1", "第1课,2026-12-15 10:00:00", new byte[] { 1 });
		await(() -> "通信失败".contentEquals(first.textView_result3.getText()));
		tcpReplies.put(4100, frameReply("<xml><code>0</code><message>格式错误</message></xml>"));
		// A code 0 reply drops the row instead of keeping it for a resend.
		await(() -> rows(first, "1") == 0);
		assertEquals("0:格式错误", first.textView_result3.getText().toString());
		controller.destroy();
	}

	@Test
	public void repliesWithEmptyOrMissingLines() {
		// not well-formed: the parse error is shown as a failed check
		tcpReplies.put(4300, frameReply("<xml><code>0</code></xm>"));
		ActivityController<StudyActivity> controller = start(BrowserActivity.class, "");
		StudyActivity activity = controller.get();
		takePhoto(activity);
		await(() -> activity.textView_result3.getText().toString().contains("</xm>"));
		assertEquals(2, serverCheck(activity));
		controller.destroy();

		// a refusal without a message shows its code
		tcpReplies.put(4300, frameReply("<xml><code>0</code><message></message></xml>"));
		controller = start(BrowserActivity_txplayer.class, "");
		StudyActivity txplayer = controller.get();
		takePhoto(txplayer);
		await(() -> "0".contentEquals(txplayer.textView_result3.getText()));
		assertEquals(2, serverCheck(txplayer));
		controller.destroy();

		// a success without alltime, for the photo and for an upload
		tcpReplies.put(4300, frameReply(ok("比对成功", "3000", "")));
		tcpReplies.put(4100, frameReply(ok("上传成功", "3000", "")));
		controller = start(BrowserActivity2_txplayer.class, "");
		StudyActivity second = controller.get();
		takePhoto(second);
		await(() -> "比对成功".contentEquals(second.textView_result3.getText()));
		assertEquals("", second.m_allTime);
		second.queue("2", "20,30,600,5", null);
		await(() -> rows(second, "2") == 0);
		assertEquals("上传成功", second.textView_result3.getText().toString());
		controller.destroy();
	}

	@Test
	public void aTrainingRecordWaitsForItsOwnReplyAndGoesWithoutAPhoto() throws Exception {
		tcpReplies.put(4100, frameReply(ok("上传成功", "3000", "12")));
		for (Class screen : new Class[] { BrowserActivity.class, BrowserActivity_txplayer.class }) {
			frames.get(4100).clear();
			ActivityController<StudyActivity> controller = start(screen, "");
			StudyActivity activity = controller.get();
			await(() -> activity.m_curItem.length() > 0);
			// the send thread is busy, and a late reply to an earlier upload is still flagged
			CountDownLatch busy = new CountDownLatch(1);
			// The posted task blocks the send thread's handler until the latch opens, so the
			// queued row can't be sent yet.
			activity.m_sendToServerThread.getHandler().post(() -> {
				try {
					busy.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			// A reply string of CRLF-separated lines: code 1, a message, then two zeros.
			String late = "1\r\n迟到的回复\r\n0\r\n0\r\n";
			if (activity instanceof BrowserActivity) {
				SendToServerHandler send = ((BrowserActivity) activity).m_sendToServerThread.getHandler();
				send.retMsg2 = late;
				send.bVal2 = true;
			} else {
				SendToServerHandler_txplayer send = ((BrowserActivity_txplayer) activity).m_sendToServerThread.getHandler();
				send.retMsg2 = late;
				send.bVal2 = true;
			}
			activity.queue("1", "第1课,2026-12-15 10:00:00", null);
			try {
				await(() -> "开始上传训练数据".contentEquals(activity.textView_result3.getText()));
				// For 2.5 s the thread stays blocked, and in that time the flagged late reply must
				// neither change the status nor delete the row.
				Thread.sleep(2500);
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals("开始上传训练数据", activity.textView_result3.getText().toString());
				assertEquals(1, rows(activity, "1"));
			} finally {
				// Released in finally so a failed assertion doesn't leave the send thread blocked
				// when the screen is destroyed.
				busy.countDown();
			}
			await(() -> rows(activity, "1") == 0);
			assertEquals("上传成功", activity.textView_result3.getText().toString());
			byte[] frame = frames.get(4100).get(0);
			int at = 23 + Arrays.stream(fields(frame)).mapToInt(f -> f.getBytes().length + 4).sum();
			// With no photo the block is just the marker and a zero length, followed directly by
			// the next marker.
			assertArrayEquals(new byte[] { 0x55, (byte) 0xAA, 0, 0, 0x55, (byte) 0xAA }, Arrays.copyOfRange(frame, at, at + 6));
			controller.destroy();
		}
	}

	@Test
	public void aBrokenRowDoesNotKeepTheQueueLocked() throws Exception {
		ActivityController<StudyActivity> controller = start(BrowserActivity2_txplayer.class, "");
		StudyActivity activity = controller.get();
		// lock_db is static and shared with the send thread; the row inserted under it has a null
		// ID number.
		StudyActivity.lock_db.lock();
		activity.mDbAdapter.createReminder(null, "20,30,600,5", "2", null);
		StudyActivity.lock_db.unlock();
		Thread.sleep(2500);
		// By now the send thread has met the broken row, and the lock must come free within 5 s,
		// so handling that row must not leave it held.
		assertTrue(StudyActivity.lock_db.tryLock(5, TimeUnit.SECONDS));
		StudyActivity.lock_db.unlock();
		controller.destroy();
	}
}
