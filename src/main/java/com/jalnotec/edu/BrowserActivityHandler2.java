/*
 * Handles messages for BrowserActivity2 on the Looper of the thread that constructs it. It updates
 * result TextViews, shows dialogs and forwards video changes. On get_photo_succeeded it keeps the
 * photo bytes on the activity and builds a frame from the ID number, an item code derived from
 * m_curItem and allVideoSpan, a timestamp, g_sver and the photo. It queues that frame to
 * SendToServerHandler2, then passes the decoded bitmap to handlePhoto.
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
 * Every case works on activity fields, so create this on the thread that owns BrowserActivity2's
 * views; the no-argument Handler constructor binds to that thread's Looper.
 */
public final class BrowserActivityHandler2 extends Handler {

	private final BrowserActivity2 activity;

	public BrowserActivityHandler2(BrowserActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		// Codes without a case fall through silently; text cases cast message.obj to String.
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
			activity.textView_result3.setText((String)message.obj) ;
			try {
				// The total hours are truncated from a float string, so "8.0" displays as 8; a
				// null or malformed m_allTime displays 0.
				allTime = (int) (Float.parseFloat(activity.m_allTime));
			} catch (Exception e) {
				allTime = 0;
			}
			// 2700 seconds per study hour
			jlzpzxshi = (int) (activity.m_trainTime / 2700);
			// The whole hours come from 2700-second units and the minutes from the remainder: 3000
			// seconds gives 1 hour and (3000-2700)/60 = 5 minutes.
			int jlzpzxfen = (int) ((activity.m_trainTime - 2700 * jlzpzxshi) / 60);

			activity.textView_result5.setText(String.format("%d学时%d分/%d学时", jlzpzxshi, jlzpzxfen, allTime));
		}
		break;
		case R.id.update_jlzp:
			activity.textView_result4.setText((String) message.obj);
			break;
		case R.id.EXECUJS:
			// Both extras are read as strings and handed straight to changeVideo, null if absent.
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
					// The copy is for handlePhoto only; the server frame uses the raw bytes kept
					// in photoBuf.
					bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
					activity.photoBuf = barcode_bitmap;
					activity.getPhoto = true;
					Date now = new Date();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String xxsj = formatter.format(now);

					// The item code is the first two characters of m_curItem, then 9 and the total
					// minutes padded to three digits: allVideoSpan 1500 gives "9025". m_curItem
					// therefore needs at least two characters.
					String xxmc = activity.m_curItem.substring(0,2) + String.format("9%03d",activity.allVideoSpan/60);
					String[] strArray = (xxmc + "," + xxsj).split(",");
					xxmc = strArray[0];
					xxsj = strArray[1];

					String sfzmhm = activity.sfzmhm;
					// Frame: 0x55 0xAA, block count, 0x13, ID number, then 0x55 0xAA length-prefixed fields
					byte[] b_buf = new byte[100000];
					b_buf[0] = (byte) 0x55;
					b_buf[1] = (byte) 0xaa;
					b_buf[3] = (byte) 0x13;
					// Only the first 18 bytes of sfzmhm are copied, to offsets 4 to 21; a shorter
					// value makes arraycopy throw.
					System.arraycopy(sfzmhm.getBytes(), 0, b_buf, 4, 18);

					int ii = 4 + 18;
					b_buf[ii++] = (byte) 0x00;

					b_buf[ii++] = (byte) 0x55;
					b_buf[ii++] = (byte) 0xAA;

					byte[] bb = xxmc.getBytes();
					// The length byte counts the field bytes plus the 0x00 that follows, so a
					// 6-byte code gets 7.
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

					// This fourth field is "1" here; BrowserActivityHandler sends "3" in the same
					// position.
					bb = "1".getBytes();
					b_buf[ii++] = (byte) 0x55;
					b_buf[ii++] = (byte) 0xAA;
					b_buf[ii++] = (byte) (bb.length + 1);
					System.arraycopy(bb, 0, b_buf, ii, bb.length);
					ii += bb.length;
					b_buf[ii++] = (byte) 0x00;

					// The timestamp's 19 bytes get a length byte of 20.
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
					// The two-byte length, high byte first, is the exact photo size with no
					// trailing zero; 70000 bytes would keep only the low 16 bits.
					b_buf[ii++] = (byte) (activity.photoBuf.length>>8&0xff);
					b_buf[ii++] = (byte) (activity.photoBuf.length&0xff);
					System.arraycopy(activity.photoBuf, 0, b_buf, ii, activity.photoBuf.length);
					ii += activity.photoBuf.length;

					b_buf[ii++] = (byte) (0x55);
					b_buf[ii++] = (byte) (0xaa);
					// Number of 260-byte blocks, rounded up
					int  iT1=ii/260;
					if (iT1*260!=ii){
						b_buf[2] = (byte) (iT1+1);
					}
					else{
						b_buf[2] = (byte) (iT1);
					}


					SendToServerHandler2 sh = activity.m_sendToServerThread.getHandler();
					sh.bVal3 = false;
					// The receiver gets the whole 100000-byte array, and arg1 = ii tells it how
					// many bytes are used.
					sh.obtainMessage(R.id.send_to_server_at009, ii, 0, b_buf).sendToTarget();

					// The status text and handlePhoto follow the send request, so the photo is
					// handed on whatever the upload's outcome.
					activity.textView_result3.setText("开始上传训练数据");
					activity.handlePhoto(bitmap);
				}
			}

		}
		break;
		}
	}

}
