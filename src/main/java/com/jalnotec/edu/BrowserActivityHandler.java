/*
 * Handles messages for BrowserActivity on the Looper of the thread that constructs it. Most cases
 * write a String from message.obj into one of the activity's result TextViews, open a dialog or
 * switch the video. The get_photo_succeeded case does the most work. It decodes the captured photo
 * and stores the raw bytes on the activity. It packs those bytes into a framed buffer with the ID
 * number, item name, timestamp and g_sver, queues the buffer on the send-to-server thread's
 * handler, and only then passes the bitmap to handlePhoto.
 */
package com.jalnotec.edu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The no-argument Handler constructor binds to the creating thread's Looper, so build this on the
 * thread that owns the activity's views.
 */
public final class BrowserActivityHandler extends Handler {

	private static final String TAG = BrowserActivityHandler.class.getSimpleName();

	private final BrowserActivity activity;

	public BrowserActivityHandler(BrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		// message.what selects the action and codes without a case are ignored; cases that read
		// message.obj expect it to hold a String.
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
			int jlzpzxshi;
			int allTime;
			activity.textView_result3.setText((String) message.obj);
			try {
				// m_allTime is parsed as a float and truncated, so "12.5" shows as 12; any parse
				// failure, including a null string, shows 0.
				allTime = (int) (Float.parseFloat(activity.m_allTime));
			} catch (Exception e) {
				allTime = 0;
			}
			// 2700 seconds per study hour
			jlzpzxshi = (int) (activity.m_trainTime / 2700);
			// The minutes are what is left after the whole study hours: m_trainTime 6000 gives 2
			// hours (5400 seconds), and the remaining 600/60 = 10 displays as 2学时10分/N学时.
			int jlzpzxfen = (int) ((activity.m_trainTime - 2700 * jlzpzxshi) / 60);

			activity.textView_result5.setText(String.format("%d学时%d分/%d学时", jlzpzxshi, jlzpzxfen, allTime));
		}
			break;
		case R.id.update_jlzp:
			activity.textView_result4.setText((String) message.obj);
			break;
		case R.id.EXECUJS:

			// The video id and position arrive as Bundle extras "vid" and "pos" and are passed on
			// as strings; a missing extra comes through as null.
			Bundle bundle=message.getData();
			if(bundle!=null){
				String vid = bundle.getString("vid");
				String pos = bundle.getString("pos");
				activity.changeVideo(vid,pos);
			}
			break;

		case R.id.get_photo_succeeded: {
			Bundle bundle1 = message.getData();
			if (bundle1 != null) {
				byte[] barcode_bitmap = bundle1.getByteArray("barcode_bitmap");
				if (barcode_bitmap != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(barcode_bitmap, 0, barcode_bitmap.length, null);
					// The mutable ARGB_8888 copy goes only to handlePhoto; the frame below carries
					// the original encoded bytes, not the bitmap.
					bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
					activity.photoBuf = barcode_bitmap;
					activity.getPhoto = true;
					Date now = new Date();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String xxsj = formatter.format(now);
					String xxmc = activity.m_curItem;
					String[] strArray = (xxmc + "," + xxsj).split(",");
					xxmc = strArray[0];
					xxsj = strArray[1];

					String sfzmhm = activity.sfzmhm;
					// Frame: 0x55 0xAA, block count, 0x13, ID number, then 0x55 0xAA length-prefixed fields
					byte[] b_buf = new byte[100000];
					b_buf[0] = (byte) 0x55;
					b_buf[1] = (byte) 0xaa;
					b_buf[3] = (byte) 0x13;
					// Exactly 18 bytes of the ID number land at offsets 4 to 21, so sfzmhm must
					// encode to at least 18 bytes; byte 22 is then a zero separator.
					System.arraycopy(sfzmhm.getBytes(), 0, b_buf, 4, 18);

					int ii = 4 + 18;
					b_buf[ii++] = (byte) 0x00;

					b_buf[ii++] = (byte) 0x55;
					b_buf[ii++] = (byte) 0xAA;

					byte[] bb = xxmc.getBytes();
					// Each text field is 55 AA, a length byte equal to its byte count plus one for
					// the trailing 0x00, the bytes, then 0x00; the field "0" is 55 AA 02, the
					// digit, 00.
					b_buf[ii++] = (byte) (bb.length + 1);
					System.arraycopy(bb, 0, b_buf, ii, bb.length);
					ii += bb.length;
					b_buf[ii++] = (byte) 0x00;

					bb = "0".getBytes();
					b_buf[ii++] = (byte) 0x55;
					b_buf[ii++] = (byte) 0xAA;
					b_buf[ii++] = (byte) (bb.length + 1);
					System.arraycopy(bb, 0, b_buf, ii, bb.length);
					ii += bb.length;
					b_buf[ii++] = (byte) 0x00;

					bb = "0".getBytes();
					b_buf[ii++] = (byte) 0x55;
					b_buf[ii++] = (byte) 0xAA;
					b_buf[ii++] = (byte) (bb.length + 1);
					System.arraycopy(bb, 0, b_buf, ii, bb.length);
					ii += bb.length;
					b_buf[ii++] = (byte) 0x00;

					// This handler sends "3" in the fourth field, where the two other handlers
					// send "1".
					bb = "3".getBytes();
					b_buf[ii++] = (byte) 0x55;
					b_buf[ii++] = (byte) 0xAA;
					b_buf[ii++] = (byte) (bb.length + 1);
					System.arraycopy(bb, 0, b_buf, ii, bb.length);
					ii += bb.length;
					b_buf[ii++] = (byte) 0x00;

					// The yyyy-MM-dd HH:mm:ss timestamp is 19 bytes, so its length byte is 20.
					bb = xxsj.getBytes();
					b_buf[ii++] = (byte) 0x55;
					b_buf[ii++] = (byte) 0xAA;
					b_buf[ii++] = (byte) (bb.length + 1);
					System.arraycopy(bb, 0, b_buf, ii, bb.length);
					ii += bb.length;
					b_buf[ii++] = (byte) 0x00;

					bb = activity.g_sver.getBytes();
					b_buf[ii++] = (byte) 0x55;
					b_buf[ii++] = (byte) 0xAA;
					b_buf[ii++] = (byte) (bb.length + 1);
					System.arraycopy(bb, 0, b_buf, ii, bb.length);
					ii += bb.length;
					b_buf[ii++] = (byte) 0x00;

					// Photo field with a two-byte big-endian length
					b_buf[ii++] = (byte) 0x55;
					b_buf[ii++] = (byte) 0xAA;
					// The photo length is the exact size with no trailing zero, high byte first:
					// 1500 bytes gives 0x05 then 0xDC.
					b_buf[ii++] = (byte) (activity.photoBuf.length>>8&0xff);
					b_buf[ii++] = (byte) (activity.photoBuf.length&0xff);
					System.arraycopy(activity.photoBuf, 0, b_buf, ii, activity.photoBuf.length);
					ii += activity.photoBuf.length;

					b_buf[ii++] = (byte) (0x55);
					b_buf[ii++] = (byte) (0xaa);
					// Number of 260-byte blocks, rounded up
					int  iT1=ii/260;
					// ii, including the closing 55 AA, is the whole frame length: 2000 bytes gives
					// 2000/260 = 7 with a remainder, so byte 2 becomes 8, while exactly 1560 gives
					// 6.
					if (iT1*260!=ii){
						b_buf[2] = (byte) (iT1+1);
					}
					else{
						b_buf[2] = (byte) (iT1);
					}


					SendToServerHandler sh = activity.m_sendToServerThread.getHandler();
					sh.bVal3 = false;
					// The whole 100000-byte buffer is passed, so arg1 carries the used length ii;
					// bVal3 is cleared on the sender's handler before the frame is queued.
					sh.obtainMessage(R.id.send_to_server_at009, ii, 0, b_buf).sendToTarget();


					// The status text and the face-check call happen after the frame is queued, on
					// this handler's thread.
					activity.textView_result3.setText("开始人脸比对");
					activity.handlePhoto(bitmap);
				}
			}

		}
		break;
		}
	}

}
