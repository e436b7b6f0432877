/*
 * Handles messages for BrowserActivity2_txplayer on the Looper of its creating thread. Video
 * switches are turned into a VideoModel for playDefaultVideo, and the hour summary is hidden for
 * some job types. Photo capture follows the same path as the other handlers: keep the bytes, build
 * a framed record with ID, item code, timestamp, g_sver and photo, queue it on
 * SendToServerHandler2_txplayer, then pass the bitmap to handlePhoto.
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
 * Construct this on the UI thread; the no-argument Handler constructor takes the current thread's
 * Looper, and the cases update the activity's views.
 */
public final class BrowserActivityHandler2_txplayer extends Handler {


	private final BrowserActivity2_txplayer activity;

	public BrowserActivityHandler2_txplayer(BrowserActivity2_txplayer activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		// Unmatched codes are dropped; text cases cast message.obj to String.
		switch (message.what) {
		case R.id.DISPLAYDIAL:
			activity.showDialog((String) message.obj);
			break;
		case R.id.UPFDJZS:
			activity.textView_result.setText((String) message.obj);
			break;
		case R.id.UPXLSJ:
			activity.textView_result2.setText((String) message.obj);
			break;
		case R.id.EXECUJS:
			Bundle bundle=message.getData();
			if(bundle!=null){
				String vid = bundle.getString("vid");
				String pos = bundle.getString("pos");
				// The signature "psign" travels with "vid" and "pos" in the same Bundle and goes
				// into pSign unchanged.
				String psign= bundle.getString("psign");
				VideoModel videoModel = new VideoModel();
				videoModel.appid = 0; // Tencent Cloud VOD app id
				videoModel.fileid = vid;
				videoModel.title = "";
				videoModel.pSign = psign;
				// pos must be a decimal integer string; Integer.parseInt throws on anything else,
				// including null, and the video is then not switched.
				videoModel.vidpos = Integer.parseInt(pos);
				activity.playDefaultVideo(videoModel);
			}
			break;
		case R.id.SHOWDIALOG:
			activity.showDialog2();
			break;
		case R.id.add_list: {
			int jlzpzxshi;
			int allTime;
			activity.textView_result3.setText((String) message.obj);
			try {
				// A non-numeric or null m_allTime falls back to 0; a fractional value is
				// truncated.
				allTime = (int) (Float.parseFloat(activity.m_allTime));
			} catch (Exception e) {
				allTime = 0;
			}
			// 2700 seconds per study hour
			jlzpzxshi = (int) (activity.m_trainTime / 2700);
			// Hours are whole 2700-second units and minutes the remainder over 60: 8100 seconds is
			// exactly 3 hours and 0 minutes.
			int jlzpzxfen = (int) ((activity.m_trainTime - 2700 * jlzpzxshi) / 60);

			// When jobtype contains 网 or 租, the hour summary is blanked instead of shown; jobtype
			// must not be null here.
			if(activity.jobtype.contains("网")|| activity.jobtype.contains("租")){
				activity.textView_result5.setText("");
			}else{
				activity.textView_result5.setText(String.format("%d学时%d分/%d学时", jlzpzxshi, jlzpzxfen, allTime));
			}

		}
		break;
		case R.id.update_jlzp:
			activity.textView_result4.setText((String) message.obj);
			break;
		case R.id.get_photo_succeeded: {
			Bundle bundle1 = message.getData();
			if (bundle1 != null) {
				byte[] barcode_bitmap = bundle1.getByteArray("barcode_bitmap");
				if (barcode_bitmap != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(barcode_bitmap, 0, barcode_bitmap.length, null);
					// handlePhoto receives this mutable copy, while photoBuf and the frame keep
					// the original encoded bytes.
					bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
					activity.photoBuf = barcode_bitmap;
					activity.getPhoto = true;
					Date now = new Date();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String xxsj = formatter.format(now);

					// The item code takes two characters of m_curItem, then 9 and the minutes to
					// three digits: allVideoSpan 600 gives "9010".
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
					// Exactly 18 ID bytes fill offsets 4 to 21; sfzmhm must encode to 18 bytes or
					// more.
					System.arraycopy(sfzmhm.getBytes(), 0, b_buf, 4, 18);

					int ii = 4 + 18;
					b_buf[ii++] = (byte) 0x00;

					b_buf[ii++] = (byte) 0x55;
					b_buf[ii++] = (byte) 0xAA;

					byte[] bb = xxmc.getBytes();
					// Each text field's length byte is its byte count plus one for the closing
					// 0x00.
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

					// This handler, like BrowserActivityHandler2, sends "1" in the fourth field.
					bb = "1".getBytes();
					b_buf[ii++] = (byte) 0x55;
					b_buf[ii++] = (byte) 0xAA;
					b_buf[ii++] = (byte) (bb.length + 1);
					System.arraycopy(bb, 0, b_buf, ii, bb.length);
					ii += bb.length;
					b_buf[ii++] = (byte) 0x00;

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
					// The photo field uses a two-byte big-endian length with no +1 and no trailing
					// zero.
					b_buf[ii++] = (byte) (activity.photoBuf.length>>8&0xff);
					b_buf[ii++] = (byte) (activity.photoBuf.length&0xff);
					System.arraycopy(activity.photoBuf, 0, b_buf, ii, activity.photoBuf.length);
					ii += activity.photoBuf.length;

					b_buf[ii++] = (byte) (0x55);
					b_buf[ii++] = (byte) (0xaa);
					// Number of 260-byte blocks, rounded up
					int  iT1=ii/260;
					// Rounding up to 260-byte blocks: ii = 2000 gives 7 full blocks plus a
					// remainder, so byte 2 is 8.
					if (iT1*260!=ii){
						b_buf[2] = (byte) (iT1+1);
					}
					else{
						b_buf[2] = (byte) (iT1);
					}


					SendToServerHandler2_txplayer sh = activity.m_sendToServerThread.getHandler();
					sh.bVal3 = false;
					// arg1 = ii is the real frame length inside the fixed 100000-byte array; bVal3
					// is cleared first on the sending handler.
					sh.obtainMessage(R.id.send_to_server_at009, ii, 0, b_buf).sendToTarget();

					activity.textView_result3.setText("开始上传训练数据");
					activity.handlePhoto(bitmap);
				}
			}
		}
		break;
		}
	}

}
