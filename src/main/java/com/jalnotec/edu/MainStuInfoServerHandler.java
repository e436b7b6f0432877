/*
 * Runs on a looper thread and handles three kinds of request. Each one posts a body to a URL
 * through SendToYG.httpPost2, checks the static SendToYG.bval success flag, decodes the XML reply
 * with decordAT001, decordAT101 or decordAT002, and posts the outcome to MainActivity's
 * localhandler or playerHandler. Each request case clears bVal3 when it starts and sets it only
 * after its result message has been sent, so a poller can tell that the work is done. The field
 * activity must be assigned before any request message arrives. All three decoders read start tags
 * by case-insensitive name, and the last tag of a given name wins.
 */
package com.jalnotec.edu;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;

import com.hrtech.ke2app.SendToYG;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class MainStuInfoServerHandler extends Handler {
	private static final String TAG = MainStuInfoServerHandler.class.getSimpleName();

	/**
	 * Every request case posts its result through this activity's handlers, so it must not be null
	 * by the time a request message is handled.
	 */
	public MainActivity activity = null;

	public MainStuInfoServerHandler(Looper looper) {
		super(looper);
	}

	/**
	 * False while a request case runs and true once its result is posted; the update_xyzp,
	 * update_jlzp and UPFDJZS cases leave it unchanged.
	 */
	boolean bVal3 = false;
	public String retMsg3 = null;
	public byte[] bufMsg = null;

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.send_to_server_at001: {
			this.bVal3 = false;
			bufMsg = null;
			String url = message.getData().getString("url");
			String msg = message.getData().getString("msg");
			// Cleared before the call and read after it, so the branch below reflects only this
			// post. On failure the returned bytes are forwarded as the error text.
			SendToYG.bval = false;
			// The url variable is reused to hold the reply body, decoded with the platform default
			// charset (UTF-8 on Android).
			url = new String(SendToYG.httpPost2(url, msg));
			if (SendToYG.bval == true) {
				XYinfo2 retinfo = decordAT001(url);
				if (retinfo.bval == true) {
					// The six fields are joined in this fixed order. For example, all_time "120",
					// train_time "80", xybm "A1", upload "1", ygupload "0" and kshg "1" give
					// "120,80,A1,1,0,1".
					url = retinfo.all_time + "," + retinfo.train_time + "," + retinfo.xybm + "," + retinfo.upload + "," + retinfo.ygupload + "," + retinfo.kshg;
					activity.localhandler.obtainMessage(R.id.UPFDJZS, 0, 0, url).sendToTarget();
				} else
					activity.localhandler.obtainMessage(R.id.add_list, 0, 0, "").sendToTarget();
			} else
				activity.localhandler.obtainMessage(R.id.add_list, 0, 0, url).sendToTarget();
			this.bVal3 = true;
		}
			break;
		case R.id.send_to_server_at101: {
			this.bVal3 = false;
			bufMsg = null;
			String url = message.getData().getString("url");
			String msg = message.getData().getString("msg");
			SendToYG.bval = false;
			url = new String(SendToYG.httpPost2(url, msg));
			if (SendToYG.bval == true) {
				XYinfo1 retinfo = decordAT101(url);
				// The code becomes arg1 and must parse as an integer. decordAT101 gives "0" on
				// parse or IO errors and for a reply with no code.
				activity.localhandler.obtainMessage(R.id.add_list, Integer.parseInt(retinfo.code), 0, retinfo.msg).sendToTarget();
			} else
				activity.localhandler.obtainMessage(R.id.add_list, 0, 0, url).sendToTarget();
			this.bVal3 = true;
		}
			break;
		case R.id.send_to_server_password: {
			this.bVal3 = false;
			bufMsg = null;
			String url = message.getData().getString("url");
			String msg = message.getData().getString("msg");
			SendToYG.bval = false;
			url = new String(SendToYG.httpPost2(url, msg));
			if (SendToYG.bval == true) {
				XYinfo3 retinfo = decordAT002(url);
				if (retinfo.bval == true) {
					url = retinfo.password;
					// Unlike the other results, the password goes to playerHandler rather than
					// localhandler.
					activity.playerHandler.obtainMessage(R.id.invokActivity3, 0, 0, url).sendToTarget();
				} else {
					// The fixed text replaces the server's own message, which decordAT002 keeps in
					// retinfo.msg but which is not used here.
					activity.localhandler.obtainMessage(R.id.add_list, 0, 0, "读取学员口令失败").sendToTarget();
				}
			} else {
				activity.localhandler.obtainMessage(R.id.add_list, 0, 0, url).sendToTarget();
			}
			this.bVal3 = true;
		}
			break;
		case R.id.update_xyzp: {
			int i = message.getData().getByteArray("xyzp").length;
		}
			break;
		case R.id.update_jlzp: {
			int i = message.getData().getByteArray("jlzp").length;
		}
			break;
		case R.id.UPFDJZS: {
			int i = message.getData().getInt("arg1");
			int j = message.getData().getInt("arg2");
		}
			break;
		}
	}

	/**
	 * Holds the code and message of an AT101 reply. The code is "0" when parsing fails or the
	 * reply has none.
	 */
	class XYinfo1 {
		String code = null, msg = null;

		public XYinfo1() {
		}
	}

	/**
	 * Result of decordAT001. bval is true only when the reply's code is "1". On failure jxmc,
	 * xybm, upload, ygupload and kshg are never assigned and stay null.
	 */
	class XYinfo2 {
		String xymc = null, jobtype = null, train_time = null, all_time = null, zp = null, msg = null;
		String sfzmhm = null, jxmc = null, xybm = null;
		String upload = null, ygupload = null, kshg = null;
		boolean bval = false;

		public XYinfo2() {
		}
	}

	/**
	 * Result of decordAT002. The password is filled in only on success, while code and msg keep
	 * the server's values either way.
	 */
	class XYinfo3 {
		String code = null, msg = null;
		String password = null;
		boolean bval = false;

		public XYinfo3() {
		}
	}

	/**
	 * Walks the pull events once. nextText consumes each matched element's text and leaves the
	 * parser on its end tag. xymc, message, upload, ygupload and kshg are URL-decoded as UTF-8,
	 * and the other fields are taken raw. If the reply has no code tag, code stays "" and counts
	 * as failure.
	 */
	XYinfo2 decordAT001(String xmlstr) {
		// String.getBytes uses the platform default charset, which is UTF-8 on Android and matches
		// the encoding given to setInput below.
		ByteArrayInputStream inStream = new ByteArrayInputStream(xmlstr.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		XYinfo2 xyInfo = new XYinfo2();
		try {
			parser.setInput(inStream, "UTF-8");
			int type = parser.getEventType();
			String xymc = "", jobtype = "", train_time = "", all_time = "";
			String zp = "", msg = "", code = "";
			String sfzmhm = "", jxmc = "", xybm = "";
			String upload = "", ygupload = "", kshg = "";
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG: {
					String name = parser.getName();
					if (name.equalsIgnoreCase("xymc"))
						xymc = URLDecoder.decode(parser.nextText(), "UTF-8");
					else if (name.equalsIgnoreCase("jobtype"))
						jobtype = parser.nextText();
					else if (name.equalsIgnoreCase("train_time"))
						train_time = parser.nextText();
					else if (name.equalsIgnoreCase("all_time")) {
						all_time = parser.nextText();
					} else if (name.equalsIgnoreCase("sfzmhm")) {
						sfzmhm = parser.nextText();
					} else if (name.equalsIgnoreCase("jxmc")) {
						jxmc = parser.nextText();
					} else if (name.equalsIgnoreCase("xybm")) {
						xybm = parser.nextText();
					} else if (name.equalsIgnoreCase("photo"))
						zp = parser.nextText();
					else if (name.equalsIgnoreCase("code"))
						code = parser.nextText();
					else if (name.equalsIgnoreCase("message"))
						msg = URLDecoder.decode(parser.nextText(), "UTF-8");
					else if (name.equalsIgnoreCase("upload"))
						upload = URLDecoder.decode(parser.nextText(), "UTF-8");
					else if (name.equalsIgnoreCase("ygupload"))
						ygupload = URLDecoder.decode(parser.nextText(), "UTF-8");
					else if (name.equalsIgnoreCase("kshg"))
						kshg = URLDecoder.decode(parser.nextText(), "UTF-8");
				}
					break;
				}
				type = parser.next();
			}
			inStream.close();
			// Only "1" (case-insensitive) is success. A code of "0", "2" or a missing code takes
			// the failure branch, and msg then carries the server's message.
			if (code.equalsIgnoreCase("1")) {
				xyInfo.bval = true;
				xyInfo.xymc = xymc;
				xyInfo.jobtype = jobtype;
				xyInfo.sfzmhm = sfzmhm;
				xyInfo.all_time = all_time;
				xyInfo.train_time = train_time;
				xyInfo.jxmc = jxmc;
				xyInfo.xybm = xybm;
				xyInfo.upload = upload;
				xyInfo.ygupload = ygupload;
				xyInfo.kshg = kshg;
				xyInfo.zp = zp;
				xyInfo.msg = "";
			} else {
				xyInfo.bval = false;
				xyInfo.xymc = "";
				xyInfo.jobtype = "";
				xyInfo.sfzmhm = "";
				xyInfo.all_time = "";
				xyInfo.train_time = "";
				xyInfo.zp = "";
				xyInfo.msg = msg;
			}
			return xyInfo;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			xyInfo.bval = false;
			xyInfo.xymc = "";
			xyInfo.jobtype = "";
			xyInfo.all_time = "";
			xyInfo.train_time = "";
			xyInfo.zp = "";
			xyInfo.msg = e.getMessage();
			return xyInfo;
		} catch (IOException e) {
			xyInfo.bval = false;
			xyInfo.xymc = "";
			xyInfo.jobtype = "";
			xyInfo.all_time = "";
			xyInfo.train_time = "";
			xyInfo.zp = "";
			xyInfo.msg = e.getMessage();
			return xyInfo;
		}
	}

	/**
	 * Same tag scan as decordAT001, but only password, code and message are read, and only message
	 * is URL-decoded.
	 */
	XYinfo3 decordAT002(String xmlstr) {
		ByteArrayInputStream inStream = new ByteArrayInputStream(xmlstr.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		XYinfo3 xyInfo = new XYinfo3();
		try {
			parser.setInput(inStream, "UTF-8");
			int type = parser.getEventType();
			String code = "", msg = "", password = "";
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG: {
					String name = parser.getName();
					if (name.equalsIgnoreCase("password"))
						password = parser.nextText();
					else if (name.equalsIgnoreCase("code"))
						code = parser.nextText();
					else if (name.equalsIgnoreCase("message"))
						msg = URLDecoder.decode(parser.nextText(), "UTF-8");
				}
					break;
				}
				type = parser.next();
			}
			inStream.close();
			if (code.equalsIgnoreCase("1")) {
				xyInfo.bval = true;
				xyInfo.password = password;
				xyInfo.code = code;
				xyInfo.msg = msg;
			} else {
				xyInfo.bval = false;
				xyInfo.password = "";
				xyInfo.code = code;
				xyInfo.msg = msg;
			}
			return xyInfo;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			xyInfo.bval = false;
			xyInfo.password = "";
			xyInfo.msg = e.getMessage();
			return xyInfo;
		} catch (IOException e) {
			xyInfo.bval = false;
			xyInfo.password = "";
			xyInfo.msg = e.getMessage();
			return xyInfo;
		}
	}

	/**
	 * No success check is made here: the code is returned as received ("0" when absent or empty),
	 * and callers decide what it means.
	 */
	XYinfo1 decordAT101(String xmlstr) {
		ByteArrayInputStream inStream = new ByteArrayInputStream(xmlstr.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		XYinfo1 xyInfo = new XYinfo1();
		try {
			parser.setInput(inStream, "UTF-8");
			int type = parser.getEventType();
			String code = "", msg = "";
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG: {
					String name = parser.getName();
					if (name.equalsIgnoreCase("code"))
						code = parser.nextText();
					else if (name.equalsIgnoreCase("message"))
						msg = URLDecoder.decode(parser.nextText(), "UTF-8");
				}
					break;
				}
				type = parser.next();
			}
			inStream.close();
			// For example, a reply with no code tag or with <code></code> yields "0", so the
			// caller's Integer.parseInt gets a number, and "2" passes through unchanged.
			xyInfo.code = code.isEmpty() ? "0" : code;
			xyInfo.msg = msg;
			return xyInfo;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			xyInfo.code = "0";
			xyInfo.msg = e.getMessage();
			return xyInfo;
		} catch (IOException e) {
			xyInfo.code = "0";
			xyInfo.msg = e.getMessage();
			return xyInfo;
		}
	}
}
