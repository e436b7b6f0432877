/*
 * Runs as a background worker that drains queued records from the local database and uploads them
 * to a server, one record at a time. Each outer pass takes the first pending row of type "1",
 * which may carry a photo. Only when none is pending does it take the first row of type "2". The
 * query runs under BrowserActivity.lock_db. The row is packed into a byte packet and posted to the
 * send-to-server handler. A per-record state machine in g_getParaSte then polls once a second for
 * that handler's reply flag. Replies are shown through the activity's handler, and the row is
 * deleted only when the machine reaches state 3.
 */
package com.jalnotec.edu;

import android.database.Cursor;

public class UpLoadMsgFromDbThread implements Runnable {
	int g_noAnswerNum = 0;
	/**
	 * One-second ticks to wait after an "error" reply before resending; state 4 moves on once the
	 * counter exceeds it, so 6 gives seven ticks.
	 */
	int WaitTh = 6;

	/**
	 * Polls spent in state 2 without a reply; reset on each send, and the 61st empty poll, about a
	 * minute, counts as a timeout.
	 */
	int m_waitnum = 0;

	/**
	 * Upload state for the current record: 0 reset, 1 build and send, 2 wait for reply, 3 delete
	 * the row and finish, 4 pause after an error. Both record types share it, and it is reset to 0
	 * when a record starts.
	 */
	int g_getParaSte = 0;
	
	/**
	 * Used only to compute the frame count written to byte 2 of the packet.
	 */
	int SEND_FRM_LEN = 260;
	
	/**
	 * Supplies the run flag, database adapter, handlers, and the fields this thread writes
	 * (m_trainTime, m_allTime, g_dspNum).
	 */
	private final BrowserActivity activity;

	UpLoadMsgFromDbThread(BrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		boolean find = false;
		UpLoadMsg msg = null;
		byte[] sndBuf = null;
		int slen;
		// Both handlers are fetched once before the loop, so they must already exist when run
		// starts.
		SendToServerHandler sHandler = activity.m_sendToServerThread
				.getHandler();
		BrowserActivityHandler bhandler = activity.getHandler();
		// Counts ticks in state 4; it lives across records and is reset whenever an error reply
		// enters state 4.
		int waitTh = 0;
		while (activity.isRun) {
			// A fresh message each pass, so fields such as the photo never carry over from the
			// previous record.
			msg = new UpLoadMsg();
			find = false;
			// The lock covers only the query and the copy of the row. It is released before any
			// network wait, so other threads can use the database meanwhile.
			BrowserActivity.lock_db.lock();
			try {
			// Type "1" rows take priority; the type "2" query runs only when this cursor is
			// non-null and empty.
			Cursor cur1 = activity.mDbAdapter.fetchAllRemindersByType("1");
			if (cur1 != null) {
				if (cur1.getCount() > 0) {
					find = cur1.moveToFirst();
					if(find == true) {
						msg.id = cur1.getInt(0);
						msg.sfzmhm = new String(cur1.getString(1));
						msg.msg = new String(cur1.getString(2));
						msg.type = new String(cur1.getString(3));
						
						// Column 4 holds the photo; it is copied only when non-empty, so msg.photo
						// stays null for a null or zero-length blob.
						byte[] tmpPhoto = cur1.getBlob(4);
						if (tmpPhoto != null)
						{
							int len1 = tmpPhoto.length;
							if (len1 > 0)
							{
								msg.photo = new byte[len1];
								System.arraycopy(tmpPhoto, 0, msg.photo, 0, len1);
							}
						}
					}
				} else {
					Cursor cur2 = activity.mDbAdapter.fetchAllRemindersByType("2");
					if (cur2 != null) {
						if (cur2.getCount() > 0) {
							find = cur2.moveToFirst();
							if(find == true) {
								msg.id = cur2.getInt(0);
								msg.sfzmhm = new String(cur2.getString(1));
								msg.msg = new String(cur2.getString(2));
								msg.type = new String(cur2.getString(3));
							}
						}
						cur2.close();
					}
				}
				cur1.close();
			}
			} finally {
			BrowserActivity.lock_db.unlock();
			}
			
		
			// If no row was found nothing is sent; the outer loop sleeps a second and queries
			// again.
			if (find == true) {
				if(msg.type.equals("1")) {
					g_getParaSte = 0;
					while (activity.isRun) {
						if (g_getParaSte == 0) {
							g_noAnswerNum = 0;
							g_getParaSte = 1;
						} else if (g_getParaSte == 1) {
							String[] param_list = msg.msg.split(",");
							String tmp1 = param_list[0];
							String tmp2 = param_list[1];
							String sfzmhm = msg.sfzmhm;
							
							// Fixed 100000-byte buffer; all fields plus the photo must fit in it.
							sndBuf = new byte[10*10000];
							
							// Header: 0x55 0xAA, frame count, 19, 18-byte id number;
							// then fields, each 0x55 0xAA, length + 1, data, '\0'
							sndBuf[0] = 0x55;
							sndBuf[1] = (byte) 0xaa;
							sndBuf[3] = 19;
							byte[] fieldBytes = sfzmhm.getBytes();
							// Exactly 18 bytes of the id number go to offsets 4 to 21, with the
							// terminator at 22, so fields start at offset 23. The id string must
							// encode to at least 18 bytes.
							System.arraycopy(fieldBytes, 0, sndBuf, 3 + 1, 18);
							sndBuf[3 + 18 + 1] = '\0';
							int pos;
							pos = 3 + 18 + 2;

							// Each field takes its byte length plus four: tmp1 = "12" gives 55 AA
							// 03 '1' '2' 00, six bytes. Only fields up to 254 bytes fit the one
							// length byte.
							fieldBytes = tmp1.getBytes();
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							sndBuf[pos++] = (byte) (fieldBytes.length + 1);
							System.arraycopy(fieldBytes, 0, sndBuf, pos,
									fieldBytes.length);
							pos += fieldBytes.length;
							sndBuf[pos++] = '\0';

							// For type 1, tmp1 is followed by the constants "0", "0" and "1", then
							// tmp2 and the activity's g_sver string.
							fieldBytes = "0".getBytes();
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							sndBuf[pos++] = (byte) (fieldBytes.length + 1);
							System.arraycopy(fieldBytes, 0, sndBuf, pos,
									fieldBytes.length);
							pos += fieldBytes.length;
							sndBuf[pos++] = '\0';

							fieldBytes = "0".getBytes();
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							sndBuf[pos++] = (byte) (fieldBytes.length + 1);
							System.arraycopy(fieldBytes, 0, sndBuf, pos,
									fieldBytes.length);
							pos += fieldBytes.length;
							sndBuf[pos++] = '\0';

							fieldBytes = "1".getBytes();
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							sndBuf[pos++] = (byte) (fieldBytes.length + 1);
							System.arraycopy(fieldBytes, 0, sndBuf, pos,
									fieldBytes.length);
							pos += fieldBytes.length;
							sndBuf[pos++] = '\0';

							fieldBytes = tmp2.getBytes();
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							sndBuf[pos++] = (byte) (fieldBytes.length + 1);
							System.arraycopy(fieldBytes, 0, sndBuf, pos,
									fieldBytes.length);
							pos += fieldBytes.length;
							sndBuf[pos++] = '\0';

							fieldBytes = activity.g_sver.getBytes();
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							sndBuf[pos++] = (byte) (fieldBytes.length + 1);
							System.arraycopy(fieldBytes, 0, sndBuf, pos,
									fieldBytes.length);
							pos += fieldBytes.length;
							sndBuf[pos++] = '\0';

							// Photo: two-byte big-endian length, then the data
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							// The length goes out in two bytes, so only photos of up to 65535
							// bytes fit; 1000 bytes gives 03 E8.
							slen = msg.photo.length;
							sndBuf[pos++] = (byte) ((slen >> 8) & 0xff);
							sndBuf[pos++] = (byte) (slen & 0xff);
							System.arraycopy(msg.photo, 0, sndBuf, pos, slen);
							pos += slen;

							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							// Number of SEND_FRM_LEN-sized frames, rounded up
							if ((pos / SEND_FRM_LEN) > 0) {
								sndBuf[2] = (byte) (pos / SEND_FRM_LEN);
								if (((pos) - (pos / SEND_FRM_LEN) * SEND_FRM_LEN) > 0) {
									sndBuf[2]++;
								}
							} else {
								sndBuf[2] = 1;
							}
							
							// Cleared before posting so the wait in state 2 reacts only to a reply
							// that arrives after this send.
							sHandler.bVal2  = false;
							
							// The used length pos goes in arg1, telling the handler how many bytes
							// of the large buffer are the packet.
							sHandler.obtainMessage(R.id.send_to_server_at010, pos, 0,
									sndBuf).sendToTarget();
							bhandler.obtainMessage(R.id.add_list, 0, 0, "\u5f00\u59cb\u4e0a\u4f20\u8bad\u7ec3\u6570\u636e").sendToTarget();
							
							activity.g_dspNum = 3;
							
							// m_waitnum restarts so each send gets its own 60-poll window.
							g_getParaSte = 2;
							m_waitnum = 0;
						} else if (g_getParaSte == 2) {
							if (sHandler.bVal2 == true) {
								sHandler.bVal2 = false;
								try {
									// Reply lines: [0] status, [1] text to show, [2] train time as
									// a float, [3] total time. split drops empty trailing lines,
									// so a missing line is taken as empty.
									String[] param_list = sHandler.retMsg2.split("\r\n");
									
									// Status "1" means accepted; state 3 then deletes the row.
									if(param_list[0].equals("1")) {
										try {
											activity.m_trainTime = Float.parseFloat(param_list[2]);
										} catch(Exception e) {
											activity.m_trainTime = 0.0f;
										}
										activity.m_allTime = param_list.length > 3 ? param_list[3] : "";
										
										bhandler.obtainMessage(R.id.add_list,0,0, param_list.length > 1 ? param_list[1] : "").sendToTarget();
										activity.g_dspNum = 3;
										g_getParaSte = 3;
									} else if (param_list[0].equals("error")) {
										if (param_list.length > 1)
											bhandler.obtainMessage(
													R.id.add_list,
													0,
													0,
													"\u901a\u4fe1\u5931\u8d25:"
															+ param_list[1])
													.sendToTarget();
										else
											bhandler.obtainMessage(
													R.id.add_list, 0, 0,
													"\u901a\u4fe1\u5931\u8d25").sendToTarget();
										activity.g_dspNum = 6;
										g_getParaSte = 4;
										waitTh = 0;
									} else {
										if (param_list.length > 1)
											bhandler.obtainMessage(
													R.id.add_list,
													0,
													0,
													param_list[0] + ":"
															+ param_list[1])
													.sendToTarget();
										else
											bhandler.obtainMessage(
													R.id.add_list, 0, 0,
													param_list[0])
													.sendToTarget();
										activity.g_dspNum = 6;
										g_getParaSte = 3;
									}
								} catch (Exception e) {
									bhandler.obtainMessage(
											R.id.add_list, 0, 0,
											e.getMessage()).sendToTarget();
									activity.g_dspNum = 6;
									g_getParaSte = 0;
								}
							} else {
								m_waitnum++;
								// After 61 empty one-second polls the record is resent from state
								// 0; the row is kept.
								if (m_waitnum > (60)) {
									bhandler.obtainMessage(R.id.add_list, 0, 0,
											"\u901a\u4fe1\u8d85\u65f6").sendToTarget();
									activity.g_dspNum = 6;
									g_getParaSte = 0;
								}
							}
						} else if (g_getParaSte == 3) {
							// The lock is taken again because the query's lock was released before
							// sending. The break leaves the per-record loop, so the outer loop
							// fetches the next row.
							g_getParaSte = 0;
							
							BrowserActivity.lock_db.lock();
							activity.mDbAdapter.deleteReminderById(msg.id);
							BrowserActivity.lock_db.unlock();

							break;
						} else if (g_getParaSte == 4) {
							waitTh++;
							if (waitTh > WaitTh) {
								g_getParaSte = 0;
							}
						}

						try {
							// State steps are one second apart, which is the time base for both
							// the 60-poll timeout and the WaitTh pause.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// The interrupt flag is restored, but the loops end only when
							// activity.isRun turns false.
							Thread.currentThread().interrupt();
						}
					}
				}
				else if(msg.type.equals("2")) {
					g_getParaSte = 0;
					while (activity.isRun) {
						if (g_getParaSte == 0) {
							g_noAnswerNum = 0;
							g_getParaSte = 1;
						} else if (g_getParaSte == 1) {
							// A type 2 message needs at least four comma-separated parts. They go
							// out in the order tmp1, tmp4, tmp3, then "2", tmp2 and g_sver.
							String[] param_list = msg.msg.split(",");
							String tmp1 = param_list[0];
							String tmp2 = param_list[1];
							String tmp3 = param_list[2];
							String tmp4 = param_list[3];
							String sfzmhm = msg.sfzmhm;
							sndBuf = new byte[10*10000];
							sndBuf[0] = 0x55;
							sndBuf[1] = (byte) 0xaa;
							sndBuf[3] = 19;
							byte[] fieldBytes = sfzmhm.getBytes();
							System.arraycopy(fieldBytes, 0, sndBuf, 3 + 1, 18);
							sndBuf[3 + 18 + 1] = '\0';
							int pos;
							pos = 3 + 18 + 2;

							fieldBytes = tmp1.getBytes();
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							sndBuf[pos++] = (byte) (fieldBytes.length + 1);
							System.arraycopy(fieldBytes, 0, sndBuf, pos,
									fieldBytes.length);
							pos += fieldBytes.length;
							sndBuf[pos++] = '\0';

							fieldBytes = tmp4.getBytes();
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							sndBuf[pos++] = (byte) (fieldBytes.length + 1);
							System.arraycopy(fieldBytes, 0, sndBuf, pos,
									fieldBytes.length);
							pos += fieldBytes.length;
							sndBuf[pos++] = '\0';

							fieldBytes = tmp3.getBytes();
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							sndBuf[pos++] = (byte) (fieldBytes.length + 1);
							System.arraycopy(fieldBytes, 0, sndBuf, pos,
									fieldBytes.length);
							pos += fieldBytes.length;
							sndBuf[pos++] = '\0';

							fieldBytes = "2".getBytes();
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							sndBuf[pos++] = (byte) (fieldBytes.length + 1);
							System.arraycopy(fieldBytes, 0, sndBuf, pos,
									fieldBytes.length);
							pos += fieldBytes.length;
							sndBuf[pos++] = '\0';

							fieldBytes = tmp2.getBytes();
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							sndBuf[pos++] = (byte) (fieldBytes.length + 1);
							System.arraycopy(fieldBytes, 0, sndBuf, pos,
									fieldBytes.length);
							pos += fieldBytes.length;
							sndBuf[pos++] = '\0';

							fieldBytes = activity.g_sver.getBytes();
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							sndBuf[pos++] = (byte) (fieldBytes.length + 1);
							System.arraycopy(fieldBytes, 0, sndBuf, pos,
									fieldBytes.length);
							pos += fieldBytes.length;
							sndBuf[pos++] = '\0';

							// Empty photo field: zero length
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							sndBuf[pos++] = (byte) ((0 >> 8) & 0xff);
							sndBuf[pos++] = (byte) (0 & 0xff);
							
							sndBuf[pos++] = 0x55;
							sndBuf[pos++] = (byte) 0xaa;
							if ((pos / SEND_FRM_LEN) > 0) {
								sndBuf[2] = (byte) (pos / SEND_FRM_LEN);
								if (((pos) - (pos / SEND_FRM_LEN) * SEND_FRM_LEN) > 0) {
									sndBuf[2]++;
								}
							} else {
								sndBuf[2] = 1;
							}
							
							// Type 2 uses its own reply flag and text (bVal3, retMsg3) and its own
							// message id, so the two types never read each other's replies.
							sHandler.bVal3 = false;
							sHandler.obtainMessage(R.id.send_to_server_at008,
									pos, 0, sndBuf).sendToTarget();
							bhandler.obtainMessage(R.id.add_list, 0, 0,
									"\u5f00\u59cb\u4e0a\u4f20\u64ad\u653e\u8fdb\u5ea6\u6570\u636e").sendToTarget();
							
							activity.g_dspNum = 3;
							
							g_getParaSte = 2;
							m_waitnum = 0;
						} else if (g_getParaSte == 2) {
							if (sHandler.bVal3 == true) {
								sHandler.bVal3 = false;
								String[] param_list;
								try {
									param_list = sHandler.retMsg3
											.split("\r\n");
									// Outcomes match type 1: "1" stores the times and deletes,
									// "error" pauses then resends, anything else shows a line and
									// deletes.
									if (param_list[0].equals("1")) {
										try {
											activity.m_trainTime = Float.parseFloat(param_list[2]);
										} catch(Exception e) {
											activity.m_trainTime = 0.0f;
										}
										activity.m_allTime = param_list.length > 3 ? param_list[3] : "";
										
										bhandler.obtainMessage(R.id.add_list,
												0, 0, param_list.length > 1 ? param_list[1] : "")
												.sendToTarget();
										activity.g_dspNum = 3;
										g_getParaSte = 3;
									} else if (param_list[0].equals("error")) {
										// A one-line reply shows its only line.
										bhandler.obtainMessage(R.id.add_list,
												0, 0, param_list.length > 1 ? param_list[1] : param_list[0])
												.sendToTarget();
										activity.g_dspNum = 6;
										g_getParaSte = 4;
										waitTh = 0;
									} else {
										bhandler.obtainMessage(R.id.add_list,
												0, 0, param_list.length > 1 ? param_list[1] : param_list[0])
												.sendToTarget();
										activity.g_dspNum = 6;
										g_getParaSte = 3;
									}
								} catch (Exception e) {
									bhandler.obtainMessage(R.id.add_list, 0, 0,
											e.getMessage()).sendToTarget();
									activity.g_dspNum = 6;
									g_getParaSte = 0;
								}
							} else {
								m_waitnum++;
								if (m_waitnum > (60)) {
									bhandler.obtainMessage(R.id.add_list, 0, 0,
											"\u901a\u4fe1\u8d85\u65f6").sendToTarget();
									activity.g_dspNum = 6;
									g_getParaSte = 0;
								}
							}
						} else if (g_getParaSte == 3) {
							// Same deletion and exit as for type 1, keyed by the id read from the
							// row.
							g_getParaSte = 0;
							
							BrowserActivity.lock_db.lock();
							activity.mDbAdapter.deleteReminderById(msg.id);
							BrowserActivity.lock_db.unlock();
							
							break;
						} else if (g_getParaSte == 4) {
							waitTh++;
							if (waitTh > WaitTh) {
								g_getParaSte = 0;
							}
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				}
			}

			try {
				// One-second pause between database passes, also after a record finishes, so an
				// empty queue is polled once a second.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
