/*
 * Launcher screen. Its three buttons post requests carrying the typed ID number to
 * MainStuInfoServerHandler on a HandlerThread. Replies come back through two main-looper handlers:
 * one fills the summary and message lines, the other opens BrowserActivity with the password. The
 * static serverUrl and request helpers are shared with the pay and study screens.
 */
package com.jalnotec.edu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The launcher: the student's ID number, and buttons to query the study summary, report, and start
 * studying. MainStuInfoServerHandler does the requests on its own thread.
 */
public class MainActivity extends Activity {

	/** Shows the summary (UPFDJZS) and messages (add_list). */
	public Handler localhandler;
	/** Starts the study screen with the password (invokActivity3). */
	public Handler playerHandler;

	private HandlerThread serverThread;
	private MainStuInfoServerHandler serverHandler;
	private EditText editSfzmhm;

	/** The setting server.url followed by name. */
	static String serverUrl(String name) {
		// The base comes from the system property server.url, or a fixed local default when that
		// is unset. The name is appended as is, so the base must end with a slash.
		return System.getProperty("server.url", "http://127.0.0.1:8080/") + name;
	}

	/** Sends what to handler, with url = server.url + name and msg the form body. */
	static void request(Handler handler, int what, String name, String body) {
		// Every request carries the same two extras, "url" and "msg"; the receiving handler reads
		// both from the message's data Bundle.
		Message message = handler.obtainMessage(what);
		message.getData().putString("url", serverUrl(name));
		message.getData().putString("msg", body);
		message.sendToTarget();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		editSfzmhm = findViewById(R.id.edit_sfzmhm);
		TextView textInfo = findViewById(R.id.text_info);
		TextView textMsg = findViewById(R.id.text_msg);

		localhandler = new Handler(Looper.getMainLooper(), message -> {
			// The -1 limit keeps trailing empty fields, so every placeholder of R.string.summary
			// gets a value. Without it "a,,b," would give 3 parts; with it the split gives 4.
			if (message.what == R.id.UPFDJZS)
				textInfo.setText(getString(R.string.summary, (Object[]) ((String) message.obj).split(",", -1)));
			else if (message.what == R.id.add_list)
				textMsg.setText((String) message.obj);
			return true;
		});
		playerHandler = new Handler(Looper.getMainLooper(), message -> {
			// The ID is re-read from the field at the moment the reply arrives, not when the
			// button was pressed.
			if (message.what == R.id.invokActivity3)
				startActivity(new Intent(this, BrowserActivity.class).putExtra("sfzmhm", sfzmhm())
						.putExtra("password", (String) message.obj));
			return true;
		});

		serverThread = new HandlerThread("MainStuInfoServer");
		serverThread.start();
		serverHandler = new MainStuInfoServerHandler(serverThread.getLooper());
		// The activity is set before any click can post a message to the handler.
		serverHandler.activity = this;

		findViewById(R.id.btn_query).setOnClickListener(v -> send(R.id.send_to_server_at001, "at001"));
		findViewById(R.id.btn_report).setOnClickListener(v -> send(R.id.send_to_server_at101, "at101"));
		findViewById(R.id.btn_study).setOnClickListener(v -> send(R.id.send_to_server_password, "password"));
	}

	private String sfzmhm() {
		return editSfzmhm.getText().toString();
	}

	private void send(int what, String name) {
		// The body is always just the encoded ID number, whatever the request name.
		request(serverHandler, what, name, "sfzmhm=" + Uri.encode(sfzmhm()));
	}

	@Override
	protected void onDestroy() {
		// The looper is quit so the server thread ends with the screen; unhandled requests are
		// dropped.
		serverThread.quit();
		super.onDestroy();
	}
}
