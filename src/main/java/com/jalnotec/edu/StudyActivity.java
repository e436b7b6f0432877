/*
 * Base for the study screens. onCreate builds the screen handler and starts the send thread, the
 * uploader and a thread that fetches the video list and starts playback. It also opens the camera
 * and shows the photo dialog. Pressing the dialog button takes the next preview frame as a JPEG,
 * which is posted to the screen handler. Leaving a video queues a type "2" progress row. onDestroy
 * stops the threads and closes the queue under lock_db.
 */
package com.jalnotec.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.concurrent.locks.ReentrantLock;

/**
 * What the four study screens share: the status lines, the send thread and the upload queue, the
 * course video and the camera for the face check. H is the screen's own handler, S the send
 * handler that its send thread runs.
 */
public abstract class StudyActivity<H extends Handler, S extends Handler> extends Activity
		implements Camera.PreviewCallback, SurfaceHolder.Callback {

	/** Held around every use of mDbAdapter. */
	public static final ReentrantLock lock_db = new ReentrantLock();

	public TextView textView_result, textView_result2, textView_result3, textView_result4, textView_result5;
	public String sfzmhm;
	public String g_sver;
	public String m_curItem = "";
	public String m_allTime;
	/**
	 * These are seconds, shown by the handlers as 2700-second hours.
	 */
	public float m_trainTime;
	public byte[] photoBuf;
	public boolean getPhoto;
	/**
	 * Written on the UI thread by the dialog button and read in onPreviewFrame, so it is volatile.
	 */
	public volatile boolean m_bGetPhoto;
	public int allVideoSpan;
	public long m_faceTime;
	public String m_faceUTC;
	public SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public int g_dspNum;
	/**
	 * Read by the video list thread to stop polling once the screen is gone.
	 */
	public volatile boolean isRun;
	public RemindersDbAdapter mDbAdapter;
	public SendToServerThread<S> m_sendToServerThread;

	private H handler;
	private VideoView videoView;
	private ImageView photoView;
	Camera camera;
	private ToneGenerator tone;
	private boolean playing;
	private long playStart;

	abstract H createHandler();

	/** Called on the send thread, whose Looper the handler takes. */
	abstract S createSendHandler();

	abstract Runnable createUploader();

	/**
	 * The GETVIDEOLIST result of the send handler: null while it has not answered, then
	 * {subitem, videolist, pos} on success or {message} on failure.
	 */
	abstract String[] videoListReply(S sendHandler);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study);
		textView_result = findViewById(R.id.textView_result);
		textView_result2 = findViewById(R.id.textView_result2);
		textView_result3 = findViewById(R.id.textView_result3);
		textView_result4 = findViewById(R.id.textView_result4);
		textView_result5 = findViewById(R.id.textView_result5);
		photoView = findViewById(R.id.photo_view);
		videoView = findViewById(R.id.video_view);
		// Length in whole seconds once prepared; it stays 0 before that, which leaveVideo treats
		// as unknown.
		videoView.setOnPreparedListener(player -> allVideoSpan = videoView.getDuration() / 1000);
		sfzmhm = getIntent().getStringExtra("sfzmhm");
		try {
			g_sver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			g_sver = "";
		}

		// The handler is made first because loadVideoList, onPreviewFrame and the dialog message
		// below all post to it.
		handler = createHandler();
		// The queue is opened before the uploader starts, because that uploader reads it.
		mDbAdapter = new RemindersDbAdapter(this).open();
		m_sendToServerThread = new SendToServerThread<>(this::createSendHandler);
		m_sendToServerThread.start();
		// isRun is true before the uploader and the video list thread start, so neither sees a
		// stale false.
		isRun = true;
		new Thread(createUploader()).start();

		tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		camera = Camera.open();
		camera.setPreviewCallback(this);
		((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);

		handler.sendEmptyMessage(R.id.SHOWDIALOG);
		// This runs on its own thread, since getHandler may block until the send thread is ready
		// and the reply is polled with sleeps.
		new Thread(this::loadVideoList).start();
	}

	/** Asks for the student's video list and plays its first video where the student left off. */
	private void loadVideoList() {
		// This blocks until the send thread has built its handler.
		S sendHandler = m_sendToServerThread.getHandler();
		MainActivity.request(sendHandler, R.id.GETVIDEOLIST, "GETVIDEOLIST",
				"sfzmhm=" + Uri.encode(sfzmhm) + "&password=" + Uri.encode(getIntent().getStringExtra("password")));
		String[] reply;
		// Polls every 100 ms until the send handler answers. If the screen is destroyed first, it
		// returns without playing.
		while ((reply = videoListReply(sendHandler)) == null) {
			if (!isRun)
				return;
			SystemClock.sleep(100);
		}
		// Three entries means success: item, video list and position. Anything else is the
		// server's message, shown in a dialog.
		if (reply.length == 3) {
			// The item is set before any message is posted, so the photo path and the type "1"
			// rows use this item.
			m_curItem = reply[0];
			handler.obtainMessage(R.id.UPFDJZS, reply[0]).sendToTarget();
			Message play = handler.obtainMessage(R.id.EXECUJS);
			// Only the first id of the comma list is played: "v001,v002" gives "v001".
			play.getData().putString("vid", reply[1].split(",")[0]);
			play.getData().putString("pos", reply[2]);
			play.sendToTarget();
		} else {
			handler.obtainMessage(R.id.DISPLAYDIAL, reply[0]).sendToTarget();
		}
	}

	public H getHandler() {
		return handler;
	}

	/** Plays server.url + vid from pos seconds on; the video left behind is queued first. */
	void playVideo(String vid, int pos) {
		// The old video's progress is read before the view switches to the new source.
		leaveVideo();
		videoView.setVideoURI(Uri.parse(MainActivity.serverUrl(vid)));
		// Seconds to milliseconds: pos 30 seeks to 30000.
		videoView.seekTo(pos * 1000);
		videoView.start();
		playing = true;
		playStart = SystemClock.elapsedRealtime();
	}

	/** Queues the progress of the video being left: played, position and length in seconds, percent. */
	private void leaveVideo() {
		if (!playing)
			return;
		// Clearing the flag ensures onPause followed by playVideo does not queue the same video
		// twice.
		playing = false;
		// Real time since start in whole seconds, counted by elapsedRealtime whatever the player
		// did meanwhile.
		int played = (int) ((SystemClock.elapsedRealtime() - playStart) / 1000);
		int position = videoView.getCurrentPosition() / 1000;
		// Example: position 300 of 1200 gives 25. A length still 0 gives 0 instead of dividing by
		// zero.
		int percent = allVideoSpan > 0 ? position * 100 / allVideoSpan : 0;
		queue("2", played + "," + position + "," + allVideoSpan + "," + percent, null);
	}

	void queue(String type, String msg, byte[] photo) {
		// The same lock guards close in onDestroy, so an insert never runs on a closed queue.
		lock_db.lock();
		try {
			mDbAdapter.createReminder(sfzmhm, msg, type, photo);
		} finally {
			lock_db.unlock();
		}
	}

	public void showDialog(String text) {
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	/** Asks the student to face the camera; the button takes the next preview frame as the photo. */
	public void showDialog2() {
		new AlertDialog.Builder(this).setMessage(R.string.face_camera)
				.setPositiveButton(R.string.take_photo, (dialog, which) -> m_bGetPhoto = true).show();
	}

	public void handlePhoto(Bitmap bitmap) {
		photoView.setImageBitmap(bitmap);
	}

	public void playSound(int toneType) {
		tone.startTone(toneType, 500);
	}

	public void stopPreview() {
		camera.stopPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (!m_bGetPhoto)
			return;
		// The flag is cleared first, so one button press yields exactly one photo.
		m_bGetPhoto = false;
		Camera.Size size = cam.getParameters().getPreviewSize();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The frame is converted at the preview size and compressed to JPEG at quality 90; the
		// JPEG bytes, not the bitmap, are posted.
		Bitmap.createBitmap(nv21ToArgb(data, size.width, size.height), size.width, size.height, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Message msg = handler.obtainMessage(R.id.get_photo_succeeded);
		msg.getData().putByteArray("barcode_bitmap", jpeg.toByteArray());
		msg.sendToTarget();
	}

	/** The preview's NV21 frame (full-size Y, then interleaved V and U at half size) as ARGB pixels. */
	private static int[] nv21ToArgb(byte[] nv21, int width, int height) {
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The luma offset of 16 is scaled by 298, so this and the chroma terms are
				// fixed-point values with 256 as one.
				int lum = 298 * ((nv21[y * width + x] & 0xff) - 16);
				// Each 2×2 pixel block shares one V,U pair, stored after the Y plane. Example:
				// width 4, height 2, x=3, y=1 gives 8 + 0 + 2 = 10.
				int uv = width * height + (y >> 1) * width + (x & ~1);
				int v = (nv21[uv] & 0xff) - 128;
				int u = (nv21[uv + 1] & 0xff) - 128;
				argb[y * width + x] = 0xff000000 | clamp(lum + 409 * v) << 16 | clamp(lum - 100 * u - 208 * v) << 8
						| clamp(lum + 516 * u);
			}
		}
		return argb;
	}

	private static int clamp(int scaled) {
		// This rounds the fixed-point value back to 0–255. With Y=235 and no chroma, 298·219 =
		// 65262 gives 255; Y=16 gives 0.
		return Math.max(0, Math.min(255, (scaled + 128) >> 8));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			showDialog(e.getMessage());
		}
		// The preview is started even when setting the display failed, after the error dialog.
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// the preview keeps its size
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
	}

	@Override
	protected void onPause() {
		// Progress is queued on every pause, so leaving the screen records the current video.
		leaveVideo();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cleared first, so the video list thread stops polling before the send thread is told to
		// quit.
		isRun = false;
		// getHandler waits if the send thread has not built its handler yet, so the quit message
		// is never lost.
		m_sendToServerThread.getHandler().sendEmptyMessage(R.id.quit);
		camera.release();
		tone.release();
		// The lock makes close wait for any insert or upload that holds it.
		lock_db.lock();
		try {
			mDbAdapter.close();
		} finally {
			lock_db.unlock();
		}
		super.onDestroy();
	}
}
