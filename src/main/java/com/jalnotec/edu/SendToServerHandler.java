/*
 * Handles socket and HTTP requests on a looper thread. The at010, at009 and at008 cases send a
 * byte array through UploadMsg2 to port 4100 or 4300, check the reply frame header, decode its
 * GB2312 payload, and turn the XML inside into a CRLF-joined string with decordAT009. Results come
 * back through field pairs that callers poll: retMsg2/bVal2, retMsg3/bVal3, and xyInfo/bVal for
 * the HTTP video list. The at009 case reports instead through the activity's handler and
 * m_bServerCheckSte. Once quit is handled, the looper stops and any later messages are ignored.
 */
package com.jalnotec.edu;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;

import com.hrtech.ke2app.SendToYG;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SendToServerHandler extends Handler {
	private final BrowserActivity activity;
	/**
	 * Cleared only by the quit case, after which handleMessage returns at once.
	 */
	private boolean running = true;

	SendToServerHandler(BrowserActivity activity) {
		this.activity = activity;
	}

	/**
	 * Each flag is cleared when its case starts and set after the matching message field is
	 * written, so a poller should read the message only once the flag is true.
	 */
	public boolean bVal3 = false;
	public String retMsg3 = null;
	public boolean bVal2 = false;
	public String retMsg2 = null;

	videolistinfo xyInfo = null;
	boolean bVal = false;

	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		switch (message.what) {
		case R.id.send_to_server_at010: {
			this.bVal2 = false;
			// message.obj holds the request bytes, and arg1 gives how many of them to send.
			byte[] buf = UploadMsg2((byte[]) message.obj, message.arg1, 4100);
			boolean bval = false;
			String retMsg = null;
			// A valid frame starts with 0x55, 0xAA, and byte 3 gives the payload length (0 to
			// 255), which must fit in what was read; byte 2 is not checked. For example, a 10-byte
			// reply with buf[3] = 6 yields the payload in bytes 4 to 9.
			if (buf != null && buf.length >= 4)
				if (buf[0] == 0x55 && buf[1] == (byte) 0xAA && (buf[3] & 0xFF) <= buf.length - 4) {
					int msglen = buf[3] & 0xFF;
					byte[] bufmsg = new byte[msglen];
					System.arraycopy(buf, 4, bufmsg, 0, msglen);
					try {
						retMsg = new String(bufmsg, "GB2312");
						bval = true;
					} catch (IOException e) {
					}
				}
			// On any framing or charset failure the result is "error\r\n", so its first line reads
			// "error".
			if (bval == true)
				retMsg2 = decordAT009(retMsg);
			else
				retMsg2 = "error\r\n";
			this.bVal2 = true;
		}
			break;
		case R.id.send_to_server_at009: {
			// Unlike at010 and at008, this case clears no flag and reports through the activity
			// instead.
			byte[] buf = UploadMsg2((byte[]) message.obj, message.arg1, 4300);
			boolean bval = false;
			String retMsg = null;
			if (buf != null && buf.length >= 4)
				if (buf[0] == 0x55 && buf[1] == (byte) 0xAA && (buf[3] & 0xFF) <= buf.length - 4) {
					int msglen = buf[3] & 0xFF;
					byte[] bufmsg = new byte[msglen];
					System.arraycopy(buf, 4, bufmsg, 0, msglen);
					try {
						retMsg = new String(bufmsg, "GB2312");
						bval = true;
					} catch (IOException e) {
					}
				}
			BrowserActivityHandler locallandle = this.activity.getHandler();
			if (bval == true) {
				retMsg = decordAT009(retMsg);
				// split drops empty trailing lines, and a reply that failed to parse is one line,
				// the error text.
				String[] s = retMsg.split("\r\n");
				// m_bServerCheckSte becomes 1 on success and 2 on a server failure or a
				// communication error. For example, "1\r\nok\r\n10\r\n20\r\n" splits into [1, ok,
				// 10, 20] and posts "ok".
				if (s[0].equals("1")) {
					this.activity.m_bServerCheckSte = 1;
					locallandle.obtainMessage(R.id.add_list, 0, 0, s.length > 1 ? s[1] : "").sendToTarget();
				} else {
					this.activity.m_bServerCheckSte = 2;
					locallandle.obtainMessage(R.id.add_list, 0, 0, s.length > 1 ? s[1] : s[0]).sendToTarget();
				}
			} else {
				this.activity.m_bServerCheckSte = 2;
				locallandle.obtainMessage(R.id.add_list, 0, 0, "通信错误").sendToTarget();
			}
		}
			break;
		case R.id.send_to_server_at008: {
			this.bVal3 = false;
			byte[] buf = UploadMsg2((byte[]) message.obj, message.arg1, 4100);
			boolean bval = false;
			String retMsg = null;
			if (buf != null && buf.length >= 4)
				if (buf[0] == 0x55 && buf[1] == (byte) 0xAA && (buf[3] & 0xFF) <= buf.length - 4) {
					int msglen = buf[3] & 0xFF;
					byte[] bufmsg = new byte[msglen];
					System.arraycopy(buf, 4, bufmsg, 0, msglen);
					try {
						retMsg = new String(bufmsg, "GB2312");
						bval = true;
					} catch (IOException e) {
					}
				}
			if (bval == true)
				retMsg3 = decordAT009(retMsg);
			else
				retMsg3 = "error\r\n";
			this.bVal3 = true;
		}
			break;
		case R.id.GETVIDEOLIST: {
			this.bVal = false;
			String url = message.getData().getString("url");
			String msg = message.getData().getString("msg");
			SendToYG.bval = false;
			// If the post fails, xyInfo becomes a default videolistinfo with bval false and empty
			// strings.
			url = new String(SendToYG.httpPost2(url, msg));
			if (SendToYG.bval == true)
				xyInfo = decordAT003(url);
			else
				xyInfo = new videolistinfo();
			this.bVal = true;
		}
			break;
		case R.id.quit:
			running = false;
			// This is the looper of the thread running this handler, so its message loop ends.
			Looper.myLooper().quit();
			break;
		}
	}

	/**
	 * The message field is not URL-decoded here, unlike in decordAT003. For example, code "1",
	 * message "ok", time "10" and alltime "20" give "1\r\nok\r\n10\r\n20\r\n". Code "0" with
	 * message "bad" gives "0\r\nbad\r\n". On a parse error only the exception text is returned.
	 */
	String decordAT009(String xmlstr) {
		ByteArrayInputStream inStream = new ByteArrayInputStream(xmlstr.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int type = parser.getEventType();
			String code = "", msg = "", time = "", alltime = "";
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG: {
					String name = parser.getName();

					if (name.equalsIgnoreCase("code")) {
						code = parser.nextText();
					} else if (name.equalsIgnoreCase("message"))
						msg = parser.nextText();
					else if (name.equalsIgnoreCase("time"))
						time = parser.nextText();
					else if (name.equalsIgnoreCase("alltime"))
						alltime = parser.nextText();
				}
					break;
				}
				type = parser.next();
			}
			inStream.close();
			String retMsg = "";
			if(code.equalsIgnoreCase("1")) {
				retMsg += "1";
				retMsg += "\r\n";
				retMsg += msg;
				retMsg += "\r\n";
				retMsg += time;
				retMsg += "\r\n";
				retMsg += alltime;
				retMsg += "\r\n";
			}
			else {
				retMsg += code;
				retMsg += "\r\n";
				retMsg += msg;
				retMsg += "\r\n";
			}
			return retMsg;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (IOException e) {
			return e.getMessage();
		}
	}

	/**
	 * Opens a new socket for every call, to the host in the system property server.ip or a
	 * built-in default, with a 20-second read timeout. Any failure returns null.
	 */
	byte[] UploadMsg2(byte[] byteVal, int ilen, int port) {
		InputStream in = null;
		OutputStream out = null;
		Socket sk = null;
		try {
			sk = new Socket(System.getProperty("server.ip", "203.0.113.29"), port);
			sk.setSoTimeout(20 * 1000);

			in = sk.getInputStream();
			out = sk.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// data is sent in fixed 260-byte blocks, the last one zero-padded
		byte[] buf = new byte[260];
		byte[] returnbyte = null;
		// For example, with ilen 600, t_count is 2, ilen_1 is 520 and ilen_2 is 80, so three
		// 260-byte blocks are written: two full ones and a last one with 80 data bytes and 180
		// zeros.
		int ilen_1 = (ilen / 260) * 260;
		int ilen_2 = ilen - ilen_1;
		int t_count = (ilen / 260);
		for (int i = 0; i < t_count; i++) {
			System.arraycopy(byteVal, i * 260, buf, 0, 260);
			try {
				out.write(buf);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		if (ilen_2 > 0) {
			Arrays.fill(buf, (byte) 0);
			System.arraycopy(byteVal, ilen_1, buf, 0, ilen_2);
			try {
				out.write(buf);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		try {
			// The reply is read once into the same 260-byte buffer, so the result is only what
			// arrives in this one read, at most 260 bytes.
			int ret = in.read(buf);
			if (ret <= 0)
				returnbyte = null;
			else {
				returnbyte = new byte[ret];
				System.arraycopy(buf, 0, returnbyte, 0, ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			in.close();
			out.close();
			sk.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return returnbyte;
	}

	/**
	 * The defaults, empty strings and bval false, are also the result when the HTTP post fails.
	 */
	class videolistinfo {
		String msg = "", videolist = "", subitem = "", pos = "";
		boolean bval = false;

		public videolistinfo() {
		}
	}

	/**
	 * The videolist text is taken raw, while message, subitem and pos are URL-decoded as UTF-8.
	 * Only code "1" fills the list fields, and any other code leaves them empty with msg set.
	 */
	videolistinfo decordAT003(String xmlstr) {
		ByteArrayInputStream inStream = new ByteArrayInputStream(xmlstr.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		videolistinfo tempInfo = new videolistinfo();
		try {
			parser.setInput(inStream, "UTF-8");
			int type = parser.getEventType();
			String code = "", msg = "", pos = "", subitem = "", videolist = "";
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG: {
					String name = parser.getName();
					if (name.equalsIgnoreCase("videolist"))
						videolist = parser.nextText();
					else if (name.equalsIgnoreCase("code"))
						code = parser.nextText();
					else if (name.equalsIgnoreCase("message"))
						msg = URLDecoder.decode(parser.nextText(), "UTF-8");
					else if (name.equalsIgnoreCase("subitem"))
						subitem = URLDecoder.decode(parser.nextText(), "UTF-8");
					else if (name.equalsIgnoreCase("pos"))
						pos = URLDecoder.decode(parser.nextText(), "UTF-8");
				}
					break;
				}
				type = parser.next();
			}
			inStream.close();
			if (code.equalsIgnoreCase("1")) {
				tempInfo.bval = true;
				tempInfo.msg = "";
				tempInfo.videolist = videolist;
				tempInfo.pos = pos;
				tempInfo.subitem = subitem;
			} else {
				tempInfo.bval = false;
				tempInfo.videolist = "";
				tempInfo.subitem = "";
				tempInfo.pos = "";
				tempInfo.msg = msg;
			}
			return tempInfo;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			tempInfo.bval = false;
			tempInfo.videolist = "";
			tempInfo.subitem = "";
			tempInfo.pos = "";
			tempInfo.msg = e.getMessage();
			return tempInfo;
		} catch (IOException e) {
			tempInfo.bval = false;
			tempInfo.videolist = "";
			tempInfo.subitem = "";
			tempInfo.pos = "";
			tempInfo.msg = e.getMessage();
			return tempInfo;
		}
	}

}
