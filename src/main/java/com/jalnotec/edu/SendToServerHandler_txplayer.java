/*
 * Runs blocking network requests for a browser activity on the looper thread, choosing the request
 * by the message's what code. A video-list request posts over HTTP and parses the XML reply into
 * xyInfo. The at008, at009 and at010 requests each send a byte buffer over TCP through UploadMsg2
 * and unwrap a framed reply, then decode its XML with decordAT009. at008 and at010 store the text
 * in retMsg3 or retMsg2, clearing bVal3 or bVal2 first and setting it once the text is stored;
 * at009 instead posts the text to the activity's handler and sets the activity's check state. A
 * quit message stops the looper and makes the handler ignore later messages.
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

public final class SendToServerHandler_txplayer extends Handler {

	private final BrowserActivity_txplayer activity;
	/**
	 * Cleared only by the quit message; after that, handleMessage returns without handling
	 * anything.
	 */
	private boolean running = true;

	/**
	 * False while a video-list request runs and true once xyInfo has been replaced.
	 */
	boolean bVal = false;
	public String retMsg3 = null;
	public boolean bVal3 = false;

	/**
	 * Result of decordAT003: bval is true only for reply code "1", with msg empty and the other
	 * fields filled; otherwise msg holds the server or parser message and the rest are empty.
	 */
	class videolistinfo {
		String msg = "";
		String videolist = "";
		String subitem = "";
		String pos = "";
		boolean bval = false;
	}

	/**
	 * Null until the first video-list request completes; each later request replaces it with a new
	 * object.
	 */
	videolistinfo xyInfo = null;

	public String retMsg2 = null;
	public boolean bVal2 = false;

	SendToServerHandler_txplayer(BrowserActivity_txplayer activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		switch (message.what) {
		case R.id.GETVIDEOLIST:
			bVal = false;
			String wsurl = message.getData().getString("url");
			String wsmsg = message.getData().getString("msg");

			// Reset before the call and read after it to decide whether to parse; otherwise the
			// result is an empty videolistinfo with bval false.
			SendToYG.bval = false;
			byte[] bRetMsg = SendToYG.httpPost2(wsurl, wsmsg);
			String msgd = new String(bRetMsg);
			if (SendToYG.bval) {
				xyInfo = decordAT003(msgd);
			} else {
				xyInfo = new videolistinfo();
			}

			bVal = true;
			break;
		case R.id.send_to_server_at009:
			String strSend = "";
			boolean bFlg = false;
			byte[] nSend = (byte[]) message.obj;
			int nlen = message.arg1;

			byte[] ret = UploadMsg2(nSend, nlen, 4300);

			// A valid frame has at least 4 bytes, fixed marker bytes at 0 and 1, and byte 3 as an
			// unsigned payload length that fits after the header; byte 2 is not checked. For a
			// 20-byte reply, ret[3] = 16 takes bytes 4 to 19, while ret[3] = 17 is rejected.
			if (ret != null && ret.length >= 4) {
				if (ret[0] == 0x55 && ret[1] == (byte) 0xaa
						&& (ret[3] & 0xff) <= ret.length - 4) {

					int len = ret[3] & 0xff;
					byte bsend[] = new byte[len];
					System.arraycopy(ret, 4, bsend, 0, len);
					try {
						strSend = new String(bsend, "GB2312");
						bFlg = true;
					} catch (IOException e) {
						// charset not available: treated as a communication error
					}
				}
			}

			BrowserActivityHandler_txplayer handler = activity.getHandler();
			if (bFlg) {

				String ww = decordAT009(strSend);
				// With code "1" the lines are code, message, time and alltime. Otherwise they are
				// code and message. split drops empty trailing lines, and a reply that failed to
				// parse is one line, the error text.
				String msg[] = ww.split("\r\n");

				// For the reply "0\r\nbad\r\n", split gives ["0", "bad"], so state 2 is set and
				// "bad" is posted.
				if (msg[0].equals("1")) {
					activity.m_bServerCheckSte = 1;
					handler.obtainMessage(R.id.add_list, 0, 0, msg.length > 1 ? msg[1] : "")
							.sendToTarget();
				} else {
					activity.m_bServerCheckSte = 2;
					handler.obtainMessage(R.id.add_list, 0, 0, msg.length > 1 ? msg[1] : msg[0])
							.sendToTarget();
				}
			} else {
				// No valid frame, including a failed connection, posts the fixed error text.
				activity.m_bServerCheckSte = 2;
				handler.obtainMessage(R.id.add_list, 0, 0, "通信错误").sendToTarget();
			}
			break;
		case R.id.send_to_server_at008:
			bVal3 = false;
			byte[] nSend3 = (byte[]) message.obj;
			int nlen3 = message.arg1;
			String strSend3 = "";
			boolean bFlg3 = false;

			byte[] ret3 = UploadMsg2(nSend3, nlen3, 4100);

			if (ret3 != null && ret3.length >= 4) {
				if (ret3[0] == 0x55 && ret3[1] == (byte) 0xaa
						&& (ret3[3] & 0xff) <= ret3.length - 4) {

					int len = ret3[3] & 0xff;
					byte bsend[] = new byte[len];
					System.arraycopy(ret3, 4, bsend, 0, len);
					try {
						strSend3 = new String(bsend, "GB2312");
						bFlg3 = true;
					} catch (IOException e) {
						// charset not available: reported as "error"
					}
				}
			}

			if (bFlg3) {
				retMsg3 = decordAT009(strSend3);
			} else {
				// Gives a first line of "error" when split on line breaks, like a decoded reply.
				retMsg3 = "error\r\n";
			}

			bVal3 = true;
			break;
		case R.id.send_to_server_at010:
			bVal2 = false;
			byte[] nSend2 = (byte[]) message.obj;
			int nlen2 = message.arg1;
			String strSend2 = "";
			boolean bFlg2 = false;

			byte[] ret2 = UploadMsg2(nSend2, nlen2, 4100);

			if (ret2 != null && ret2.length >= 4) {
				if (ret2[0] == 0x55 && ret2[1] == (byte) 0xaa
						&& (ret2[3] & 0xff) <= ret2.length - 4) {

					int len = ret2[3] & 0xff;
					byte bsend2[] = new byte[len];
					System.arraycopy(ret2, 4, bsend2, 0, len);
					try {
						strSend2 = new String(bsend2, "GB2312");
						bFlg2 = true;
					} catch (IOException e) {
						// charset not available: reported as "error"
					}
				}
			}

			if (bFlg2) {
				retMsg2 = decordAT009(strSend2);
			} else {
				retMsg2 = "error\r\n";
			}

			bVal2 = true;
			break;
		case R.id.quit:
			running = false;
			Looper.myLooper().quit();
			break;
		}
	}

	/**
	 * Takes the text of code, message, time and alltime tags at any depth; a repeated tag
	 * overwrites the earlier value. For "<r><code>1</code><message>ok</message></r>" the result is
	 * "1\r\nok\r\n\r\n\r\n". A parse failure returns the exception message instead, with no line
	 * breaks.
	 */
	String decordAT009(String xmlstr) {
		ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(
				xmlstr.getBytes());

		XmlPullParser pullParser = Xml.newPullParser();

		StringBuilder sb = new StringBuilder();

		String code = "";
		String message = "";
		String time = "";
		String alltime = "";
		try {
			pullParser.setInput(tInputStringStream, "UTF-8"); // 为Pull解释器设置要解析的XML数据
			int event = pullParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = pullParser.getName();
					if (name.equalsIgnoreCase("code")) {
						code = pullParser.nextText();
					} else if (name.equalsIgnoreCase("message")) {
						message = pullParser.nextText();
					} else if (name.equalsIgnoreCase("time")) {
						time = pullParser.nextText();
					} else if (name.equalsIgnoreCase("alltime")) {
						alltime = pullParser.nextText();
					}
					break;
				}
				event = pullParser.next();
			}

			tInputStringStream.close();

			if (code.equalsIgnoreCase("1")) {
				sb.append("1").append("\r\n");
				sb.append(message).append("\r\n");
				sb.append(time).append("\r\n");
				sb.append(alltime).append("\r\n");
			} else {
				sb.append(code).append("\r\n");
				sb.append(message).append("\r\n");
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (IOException e) {
			return e.getMessage();
		}
		return sb.toString();
	}

	/**
	 * Opens a new connection per call to the host from the server.ip system property and the given
	 * port, with a 20-second read timeout. It returns null if connecting, writing or reading
	 * throws, or if the read returns no bytes.
	 */
	byte[] UploadMsg2(byte[] nSend, int nSendlen, int TcpPort) {
		Socket socket = null;

		InputStream inStream = null;
		OutputStream outputStream = null;

		int ret = 0;
		byte[] nSendTemp = new byte[260];

		try {
			socket = new Socket(System.getProperty("server.ip", "203.0.113.10"), TcpPort);

			socket.setSoTimeout(20000);
			inStream = socket.getInputStream();
			outputStream = socket.getOutputStream();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// data is sent in fixed 260-byte packets, the last one zero-padded
		int nPacketNum = nSendlen / 260;

		// For nSendlen 600: two full packets, then a remainder of 80 bytes.
		int nremainlen = nSendlen - nPacketNum * 260;

		for (int i = 0; i < nPacketNum; i++) {
			System.arraycopy(nSend, i * 260, nSendTemp, 0, 260);
			try {
				outputStream.write(nSendTemp);
				outputStream.flush();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		if (nremainlen > 0) {
			// The buffer still holds the previous packet, so it is zeroed before the shorter
			// remainder is copied in.
			Arrays.fill(nSendTemp, (byte) 0);
			System.arraycopy(nSend, nPacketNum * 260, nSendTemp, 0, nremainlen);
			try {
				outputStream.write(nSendTemp);
				outputStream.flush();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		try {
			// A single read into the same 260-byte buffer, so a reply is cut to whatever the first
			// read delivers, at most 260 bytes.
			ret = inStream.read(nSendTemp);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		byte[] bReturn = null;
		// A read of -1 means the stream ended before any reply arrived.
		if (ret <= 0) {

			bReturn = null;
		} else {
			bReturn = new byte[ret];
			System.arraycopy(nSendTemp, 0, bReturn, 0, ret);
		}

		try {
			inStream.close();
			outputStream.close();
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return bReturn;
	}

	/**
	 * Reads the same way as decordAT009, but URL-decodes message, subitem and pos as UTF-8, while
	 * videolist and code are kept as received.
	 */
	videolistinfo decordAT003(String xmlstr) {
		ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(
				xmlstr.getBytes());

		XmlPullParser pullParser = Xml.newPullParser();

		videolistinfo pInfo = new videolistinfo();

		String code = "";
		String videolist = "";
		String subitem = "";
		String pos = "";
		String message = "";

		try {
			pullParser.setInput(tInputStringStream, "UTF-8"); // 为Pull解释器设置要解析的XML数据
			int event = pullParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = pullParser.getName();
					if (name.equalsIgnoreCase("videolist")) {
						videolist = pullParser.nextText();
					} else if (name.equalsIgnoreCase("code")) {
						code = pullParser.nextText();
					} else if (name.equalsIgnoreCase("message")) {
						message = pullParser.nextText();
						message = URLDecoder.decode(message, "UTF-8");
					} else if (name.equalsIgnoreCase("subitem")) {
						subitem = pullParser.nextText();
						subitem = URLDecoder.decode(subitem, "UTF-8");
					} else if (name.equalsIgnoreCase("pos")) {
						pos = pullParser.nextText();
						pos = URLDecoder.decode(pos, "UTF-8");
					}
					break;
				}
				event = pullParser.next();
			}

			tInputStringStream.close();

			// Only code "1" keeps the list fields; any other code, including a missing one, keeps
			// just the message.
			if (code.equalsIgnoreCase("1")) {
				pInfo.bval = true;
				pInfo.msg = "";
				pInfo.videolist = videolist;
				pInfo.pos = pos;
				pInfo.subitem = subitem;
			} else {
				pInfo.bval = false;
				pInfo.msg = message;
				pInfo.videolist = "";
				pInfo.pos = "";
				pInfo.subitem = "";
			}

		} catch (XmlPullParserException e) {
			// A malformed reply, or a bad escape while decoding, leaves bval false with the
			// exception text in msg.
			e.printStackTrace();
			pInfo.bval = false;
			pInfo.msg = e.getMessage();
			pInfo.videolist = "";
			pInfo.pos = "";
			pInfo.subitem = "";
		} catch (IOException e) {
			pInfo.bval = false;
			pInfo.msg = e.getMessage();
			pInfo.videolist = "";
			pInfo.pos = "";
			pInfo.subitem = "";
		}
		return pInfo;
	}
}
