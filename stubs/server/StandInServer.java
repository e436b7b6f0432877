/*
 * Stand-in of the app's backend, which can't be had (stubs/server). Listens on 127.0.0.1 only:
 * HTTP on 8080 for the named requests, with XML replies of the tags the app's decoders read, and
 * TCP 4100 (training and play-progress uploads) and 4300 (face photo check) for the framed
 * uploads. Students come from students.csv beside it; uploaded play time adds to a student's
 * trained time, kept while it runs. Payment is not rebuilt: prepay fields are made from the
 * request and the clock, and the payment check always answers unpaid.
 *
 * Start: java stubs/server/StandInServer.java [stubs/server/students.csv]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class StandInServer {
	static final Charset GB2312 = Charset.forName("GB2312");
	static final int BLOCK = 260;

	/** ID number to the student's columns, named by the file's header. */
	static final Map<String, Map<String, String>> students = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		List<String> lines = Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/server/students.csv"));
		String[] header = lines.get(0).split(";");
		for (String line : lines.subList(1, lines.size())) {
			String[] values = line.split(";", -1);
			Map<String, String> student = new ConcurrentHashMap<>();
			for (int i = 0; i < header.length; i++)
				student.put(header[i], values[i]);
			student.put("uploads", "0");
			students.put(student.get("sfzmhm"), student);
		}
		InetAddress local = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(local, 8080), 0);
		http.createContext("/", StandInServer::answerHttp);
		http.start();
		for (int port : new int[] { 4100, 4300 }) {
			ServerSocket server = new ServerSocket(port, 50, local);
			new Thread(() -> {
				while (true) {
					try (Socket client = server.accept()) {
						answerFrame(client, port);
					} catch (IOException e) {
						System.err.println(port + ": " + e);
					}
				}
			}).start();
		}
		System.out.println("stand-in server on 127.0.0.1: HTTP 8080, TCP 4100 and 4300; " + students.size() + " students");
	}

	static String enc(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	static void answerHttp(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		Map<String, String> s = students.get(form.getOrDefault("sfzmhm", ""));
		String xml;
		if (s == null) {
			xml = "<code>0</code><message>" + enc("无此学员") + "</message>";
		} else {
			switch (name) {
			case "at001":
				xml = "<code>1</code><sfzmhm>" + s.get("sfzmhm") + "</sfzmhm><xymc>" + enc(s.get("xymc"))
						+ "</xymc><jobtype>" + s.get("jobtype") + "</jobtype><xybm>" + s.get("xybm")
						+ "</xybm><all_time>" + s.get("all_time") + "</all_time><train_time>" + s.get("train_time")
						+ "</train_time><upload>" + s.get("uploads") + "</upload><ygupload>" + s.get("uploads")
						+ "</ygupload><kshg>" + s.get("kshg") + "</kshg>";
				break;
			case "at101":
				xml = "<code>1</code><message>" + enc(s.get("xymc") + "已训练" + s.get("train_time") + "秒，上报成功")
						+ "</message>";
				break;
			case "password":
				xml = "<code>1</code><password>" + s.get("password") + "</password>";
				break;
			case "GETVIDEOLIST":
				xml = s.get("password").equals(form.get("password"))
						? "<code>1</code><subitem>" + enc(s.get("subitem")) + "</subitem><videolist>" + s.get("videolist")
								+ "</videolist><pos>" + s.get("pos") + "</pos>"
						: "<code>0</code><message>" + enc("口令错误") + "</message>";
				break;
			case "pay/at003":
				xml = "<code>1</code><sfzmhm>" + s.get("sfzmhm") + "</sfzmhm><xymc>" + enc(s.get("xymc")) + "</xymc><xyxb>"
						+ s.get("xyxb") + "</xyxb><jobtype>" + s.get("jobtype") + "</jobtype><pxnf>" + s.get("pxnf")
						+ "</pxnf><price>" + s.get("price") + "</price><all_time>" + s.get("all_time")
						+ "</all_time><xybm>" + s.get("xybm") + "</xybm><zzbm>" + s.get("zzbm") + "</zzbm><zfok>"
						+ s.get("zfok") + "</zfok>";
				break;
			case "pay/at001":
				xml = prepay(s);
				break;
			case "pay/at002":
				xml = "<code>0</code><message>" + enc("尚未支付") + "</message>";
				break;
			default:
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml>" + xml + "</xml>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** An order for the student's price, numbered from the clock and signed over its fields. */
	static String prepay(Map<String, String> s) {
		long now = System.currentTimeMillis();
		String timestamp = String.valueOf(now / 1000);
		String prepayId = "wx" + now + s.get("xybm");
		String nonce = Long.toHexString(Double.doubleToLongBits(Math.random()));
		String fields = "appid=standin&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + s.get("xybm")
				+ "&prepayid=" + prepayId + "&timestamp=" + timestamp + "&total=" + s.get("price");
		String sign;
		try {
			sign = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(fields.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return "<code>1</code><appid>standin</appid><noncestr>" + nonce + "</noncestr><package>Sign=WXPay</package>"
				+ "<partnerid>" + s.get("xybm") + "</partnerid><prepayid>" + prepayId + "</prepayid><timestamp>"
				+ timestamp + "</timestamp><sign>" + sign + "</sign>";
	}

	/**
	 * Reads the blocks the frame's count byte announces: 0x55 0xAA, count, command, 18-byte ID
	 * number, 0x00, six fields of 0x55 0xAA, length + 1, text, 0x00, then the photo with a
	 * two-byte length. Type "2" (4th field) is play progress: its first field, the seconds played,
	 * adds to the trained time. A photo must decode as a JPEG.
	 */
	static void answerFrame(Socket client, int port) throws IOException {
		DataInputStream in = new DataInputStream(client.getInputStream());
		byte[] frame = new byte[4];
		in.readFully(frame);
		int blocks = frame[2] & 0xff;
		byte[] whole = new byte[Math.max(blocks, 1) * BLOCK];
		System.arraycopy(frame, 0, whole, 0, 4);
		in.readFully(whole, 4, whole.length - 4);
		byte command = whole[3];

		String code = "1", message;
		Map<String, String> s = students.get(new String(whole, 4, 18, StandardCharsets.US_ASCII));
		String[] fields = new String[6];
		int at = 23;
		try {
			for (int f = 0; f < 6; f++) {
				int len = whole[at + 2] & 0xff;
				fields[f] = new String(whole, at + 3, len - 1, StandardCharsets.UTF_8);
				at += 3 + len;
			}
		} catch (RuntimeException e) {
			fields = null;
		}
		if (s == null) {
			code = "0";
			message = "无此学员";
		} else if (fields == null || whole[0] != 0x55 || whole[1] != (byte) 0xAA) {
			code = "0";
			message = "数据格式错误";
		} else if (fields[3].equals("2")) {
			int played = Integer.parseInt(fields[0]);
			s.merge("train_time", String.valueOf(played), (a, b) -> String.valueOf(Float.parseFloat(a) + Integer.parseInt(b)));
			s.merge("uploads", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
			message = "播放进度已上传";
		} else {
			int len = (whole[at + 2] & 0xff) << 8 | whole[at + 3] & 0xff;
			boolean jpeg = len > 0 && at + 4 + len <= whole.length
					&& ImageIO.read(new ByteArrayInputStream(whole, at + 4, len)) != null;
			if (!jpeg) {
				code = "0";
				message = "照片无法识别";
			} else if (port == 4300) {
				message = "人脸比对通过";
			} else {
				s.merge("uploads", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
				message = "训练记录已上传";
			}
		}
		String xml = "<xml><code>" + code + "</code><message>" + message + "</message>"
				+ (s == null ? "" : "<time>" + s.get("train_time") + "</time><alltime>" + s.get("all_time") + "</alltime>")
				+ "</xml>";
		byte[] body = xml.getBytes(GB2312);
		byte[] reply = new byte[4 + body.length];
		reply[0] = 0x55;
		reply[1] = (byte) 0xAA;
		reply[2] = command;
		reply[3] = (byte) body.length;
		System.arraycopy(body, 0, reply, 4, body.length);
		client.getOutputStream().write(reply);
		System.out.println(port + ": " + (s == null ? "?" : s.get("sfzmhm")) + " " + code + " " + message);
	}
}
