/*
 * Runs the pay screen. The UI thread posts form requests carrying the ID number to
 * GetPayInfoServerHandler on a HandlerThread. at003 is sent once at start, at001 on each pay
 * button press, and at002 through checkPayResulr. The server handler writes back through the
 * public fields and TextViews, and through errmsg and retmain, which hop to the UI thread. The
 * thread lives as long as the screen and is quit in onDestroy.
 */
package com.jalnotec.edu;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The pay screen: shows the student's enrolment and pay state (at003), orders the payment (at001,
 * handed on to the payment service) and, once the service reports it paid, checks it (at002).
 * GetPayInfoServerHandler does the requests on its own thread.
 */
public class GetPayInfoActivity extends Activity {

	/**
	 * Only sfzmhm is set in this class, from the Intent; the others are filled from the server's
	 * replies.
	 */
	public String sfzmhm, xymc, pxcx, pxnf, price, alltime, xybm, zzbm, zfok, xyxb;
	public TextView text_sfzmhm, text_xymc, text_xyxb, text_pxcx, text_pxnf, text_price, text_alltime, text_xybm,
			text_tip_bmfs, text_tip_zfzt;
	public GetPayInfoHandler localhandler;

	private HandlerThread serverThread;
	private GetPayInfoServerHandler serverHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		text_sfzmhm = findViewById(R.id.text_sfzmhm);
		text_xymc = findViewById(R.id.text_xymc);
		text_xyxb = findViewById(R.id.text_xyxb);
		text_pxcx = findViewById(R.id.text_pxcx);
		text_pxnf = findViewById(R.id.text_pxnf);
		text_price = findViewById(R.id.text_price);
		text_alltime = findViewById(R.id.text_alltime);
		text_xybm = findViewById(R.id.text_xybm);
		text_tip_bmfs = findViewById(R.id.text_tip_bmfs);
		text_tip_zfzt = findViewById(R.id.text_tip_zfzt);
		sfzmhm = getIntent().getStringExtra("sfzmhm");
		localhandler = new GetPayInfoHandler(this);

		serverThread = new HandlerThread("GetPayInfoServer");
		serverThread.start();
		serverHandler = new GetPayInfoServerHandler(serverThread.getLooper());
		// The activity is set before the first send below, so the server thread has it when the
		// at003 message is handled.
		serverHandler.activity = this;

		findViewById(R.id.btn_pay).setOnClickListener(v -> send(R.id.send_to_server_at001, "pay/at001"));
		// The at003 request goes out at once on creation.
		send(R.id.send_to_server_at003, "pay/at003");
	}

	private void send(int what, String name) {
		// Every request has the same body; Uri.encode keeps characters such as an X or spaces in
		// the ID form-safe.
		MainActivity.request(serverHandler, what, name, "sfzmhm=" + Uri.encode(sfzmhm));
	}

	/** Asks the server whether the order is paid. */
	public void checkPayResulr() {
		send(R.id.send_to_server_at002, "pay/at002");
	}

	public void errmsg(String text) {
		// May be called from the server thread, so the Toast is posted to the UI thread.
		runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
	}

	/** Shows text and returns to the previous screen. */
	public void retmain(String text) {
		runOnUiThread(() -> {
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			finish();
		});
	}

	@Override
	protected void onDestroy() {
		// Quitting the looper drops any requests still queued, so replies can no longer reach a
		// finished screen.
		serverThread.quit();
		super.onDestroy();
	}
}
