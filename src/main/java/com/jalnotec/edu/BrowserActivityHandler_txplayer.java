/*
 * Runs on the main looper and turns the screen's message codes into UI changes. Those changes are
 * dialogs, status lines, the hours summary, starting a VideoModel, and the face-photo path. On
 * get_photo_succeeded it keeps the JPEG, then builds a framed packet of the ID number, item, time,
 * app version and photo. It posts that packet to the send thread as at009 and shows the photo
 * through BrowserActivity_txplayer.handlePhoto.
 */
package com.jalnotec.edu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.liteav.demo.player.superplayer.VideoModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles the message codes of BrowserActivityHandler for BrowserActivity_txplayer. Video changes
 * go through a VideoModel, as in BrowserActivityHandler2_txplayer.
 */
public final class BrowserActivityHandler_txplayer extends Handler {

	private final BrowserActivity_txplayer activity;

	public BrowserActivityHandler_txplayer(BrowserActivity_txplayer activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.SHOWDIALOG:
			activity.showDialog2();
			break;
		case R.id.DISPLAYDIAL:
			activity.showDialog((String) message.obj);
			break;
		case R.id.UPFDJZS:
			activity.textView_result.setText((String) message.obj);
			break;
		case R.id.UPXLSJ:
			activity.textView_result2.setText((String) message.obj);
			break;
		case R.id.add_list: {
			int allTime;
			activity.textView_result3.setText((String) message.obj);
			try {
				// Truncates the total toward zero: "60.5" gives 60. A null or non-numeric
				// m_allTime throws, and the catch turns that into 0.
				allTime = (int) (Float.parseFloat(activity.m_allTime));
			} catch (Exception e) {
				allTime = 0;
			}
			// 2700 seconds per study hour; the rest in whole minutes
			int jlzpzxshi = (int) (activity.m_trainTime / 2700);
			// Example: m_trainTime 6000 gives 6000/2700 = 2 hours and (6000 − 5400)/60 = 10
			// minutes, shown as "2学时10分/60学时".
			int jlzpzxfen = (int) ((activity.m_trainTime - 2700 * jlzpzxshi) / 60);
			activity.textView_result5.setText(String.format("%d学时%d分/%d学时", jlzpzxshi, jlzpzxfen, allTime));
		}
			break;
		case R.id.update_jlzp:
			activity.textView_result4.setText((String) message.obj);
			break;
		case R.id.EXECUJS: {
			Bundle bundle = message.getData();
			VideoModel videoModel = new VideoModel();
			videoModel.appid = 0;
			// loadVideoList only fills vid and pos, so pSign is null on that path.
			videoModel.fileid = bundle.getString("vid");
			videoModel.title = "";
			videoModel.pSign = bundle.getString("psign");
			// pos must be whole seconds as text; a non-numeric value makes parseInt throw here on
			// the UI thread.
			videoModel.vidpos = Integer.parseInt(bundle.getString("pos"));
			activity.playDefaultVideo(videoModel);
		}
			break;
		case R.id.get_photo_succeeded: {
			byte[] barcode_bitmap = message.getData().getByteArray("barcode_bitmap");
			if (barcode_bitmap == null)
				break;
			Bitmap bitmap = BitmapFactory.decodeByteArray(barcode_bitmap, 0, barcode_bitmap.length, null);
			// handlePhoto receives a mutable ARGB_8888 copy of the decoded JPEG, while the
			// untouched JPEG bytes go into the packet.
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			activity.photoBuf = barcode_bitmap;
			// photoBuf is set before the packet is built because the photo field below reads its
			// length and bytes from it.
			activity.getPhoto = true;
			// This timestamp uses the same pattern as StudyActivity.format, taken when the photo
			// message is handled.
			String xxsj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

			// Frame: 0x55 0xAA, block count, 0x13, ID number, 0x00, then fields of 0x55 0xAA,
			// length + 1, text, 0x00; the photo field has a two-byte big-endian length.
			byte[] b_buf = new byte[100000];
			b_buf[0] = (byte) 0x55;
			b_buf[1] = (byte) 0xaa;
			b_buf[3] = (byte) 0x13;
			// Exactly 18 bytes of the ID's default-charset encoding land at offsets 4–21, so
			// sfzmhm must have at least 18 bytes or arraycopy throws. Offset 22 stays 0 as its
			// terminator, which is why ii starts at 23.
			System.arraycopy(activity.sfzmhm.getBytes(), 0, b_buf, 4, 18);
			int ii = 4 + 18 + 1;
			for (String field : new String[] { activity.m_curItem, "0", "0", "3", xxsj, activity.g_sver }) {
				byte[] bb = field.getBytes();
				b_buf[ii++] = (byte) 0x55;
				b_buf[ii++] = (byte) 0xAA;
				b_buf[ii++] = (byte) (bb.length + 1);
				System.arraycopy(bb, 0, b_buf, ii, bb.length);
				// This skips the text plus one byte the new array left at 0 as terminator; field
				// "0" takes 5 bytes: 0x55, 0xAA, 2, '0', 0.
				ii += bb.length + 1;
			}
			b_buf[ii++] = (byte) 0x55;
			b_buf[ii++] = (byte) 0xAA;
			b_buf[ii++] = (byte) (activity.photoBuf.length >> 8 & 0xff);
			// The photo length goes in two bytes, high byte first: a 1000-byte JPEG gives 0x03
			// then 0xE8.
			b_buf[ii++] = (byte) (activity.photoBuf.length & 0xff);
			System.arraycopy(activity.photoBuf, 0, b_buf, ii, activity.photoBuf.length);
			ii += activity.photoBuf.length;
			b_buf[ii++] = (byte) 0x55;
			b_buf[ii++] = (byte) 0xaa;
			// Number of 260-byte blocks, rounded up
			b_buf[2] = (byte) ((ii + 259) / 260);

			SendToServerHandler_txplayer sh = activity.m_sendToServerThread.getHandler();
			sh.bVal3 = false;
			// arg1 carries ii so the receiver knows how much of the 100000-byte buffer holds the
			// frame. bVal3 is cleared before the message is posted.
			sh.obtainMessage(R.id.send_to_server_at009, ii, 0, b_buf).sendToTarget();

			activity.textView_result3.setText("开始人脸比对");
			// The status line is set before handlePhoto, which shows the bitmap and queues the
			// type "1" record.
			activity.handlePhoto(bitmap);
		}
			break;
		}
	}
}
