/*
 * Runs as a background worker that drains queued upload records from the activity's database one
 * at a time and sends each to the server through the send handler. Each pass takes the first row
 * of type "1", which carries a photo blob. When no such row exists, it takes the first row of type
 * "2" instead, copying the row out while holding the shared lock_db. It then drives a one-second
 * state machine in g_getParaSte: state 1 builds a framed packet and posts it, state 2 polls the
 * send handler's reply flag, state 3 deletes the row, and state 4 waits before a resend. Progress
 * and errors are posted as text to the activity's handler for display.
 */
package com.jalnotec.edu;

import android.database.Cursor;

public class UpLoadMsgFromDbThread_txplayer implements Runnable {
	private final BrowserActivity_txplayer activity; //主窗口的对象
	int g_noAnswerNum = 0;
	/**
	 * Number of one-second ticks that state 4 must exceed before resending; with 6, the check
	 * wtcnt0 > 6 first passes on the seventh tick.
	 */
	int WaitTh = 6;
	/**
	 * Counts one-second polls in state 2 without a reply; once it passes 60, the packet is rebuilt
	 * and sent again.
	 */
	int m_waitnum = 0;
	/**
	 * Upload state shared by both type branches: 0 reset, 1 build and send, 2 await reply, 3
	 * delete the row and leave the inner loop, 4 back off after an error reply.
	 */
	int g_getParaSte = 0;
	/**
	 * Frame size used only to count how many frames the packet spans; the count is written into
	 * header byte 2.
	 */
	int SEND_FRM_LEN = 260;
	UpLoadMsgFromDbThread_txplayer(BrowserActivity_txplayer activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Both handlers are fetched once, before the loop, and reused for every record.
		SendToServerHandler_txplayer handle_send = activity.m_sendToServerThread.getHandler();
		BrowserActivityHandler_txplayer handler_activity = activity.getHandler();
		
		// Outer loop: one record per pass, then a one-second pause; it ends only when
		// activity.isRun is false, which is checked at the top of each pass.
		while(activity.isRun) {
			// A fresh UpLoadMsg is made each pass, so fields from an earlier record never carry
			// over.
			UpLoadMsg uploadmsg = new UpLoadMsg();
			byte [] tmp_db_tmp = null;
			boolean bUpMsg = false;
			// Database reads happen under the static lock_db, which the finally block releases so
			// a failing query cannot leave it held; the upload itself runs after the unlock.
			BrowserActivity_txplayer.lock_db.lock();
			try {
			// Type "1" rows are tried first, so type "2" rows are only picked up once no type "1"
			// row remains.
			Cursor mCursor = activity.mDbAdapter.fetchAllRemindersByType("1");
			if (mCursor != null) {
				if(mCursor.getCount() > 0){
					// Only the first row is taken, and columns are read by position: 0 id, 1
					// sfzmhm, 2 msg, 3 type, 4 photo blob.
					if(mCursor.moveToFirst()){
						bUpMsg = true;
						uploadmsg.id = mCursor.getInt(0);
						uploadmsg.sfzmhm = new String(mCursor.getString(1));
						uploadmsg.msg = new String(mCursor.getString(2));
						uploadmsg.type = new String(mCursor.getString(3));
						// A null or empty blob leaves uploadmsg.photo unset; otherwise the bytes
						// are copied into a new array held by uploadmsg.
						tmp_db_tmp = mCursor.getBlob(4);
						if (tmp_db_tmp != null) {
							int len = tmp_db_tmp.length;
				    		if (len > 0) {
				    			uploadmsg.photo = new byte[len];
				    			System.arraycopy(tmp_db_tmp, 0, uploadmsg.photo, 0, len);
				    		}
						}
					}
				} else {
					mCursor.close();
					// Type "2" rows are read without column 4, so their photo stays unset; their
					// packet carries a zero-length photo block instead.
					mCursor = activity.mDbAdapter.fetchAllRemindersByType("2");
					if (mCursor != null) {
						if(mCursor.getCount() > 0){
							if(mCursor.moveToFirst()){
								bUpMsg = true;
								uploadmsg.id = mCursor.getInt(0);
								uploadmsg.sfzmhm = new String(mCursor.getString(1));
								uploadmsg.msg = new String(mCursor.getString(2));
								uploadmsg.type = new String(mCursor.getString(3));
							}
						}
						mCursor.close();
					}
				}
				mCursor.close();
			}
			} finally {
			BrowserActivity_txplayer.lock_db.unlock(); 
			}
				
			// bUpMsg is true only if a row was read; otherwise this pass just sleeps and the
			// queries run again.
			if(bUpMsg){
				int wtcnt0;
				// The branch is chosen by the text of the type column, not by which query found
				// the row.
				if(uploadmsg.type.equals("1")){
					g_getParaSte = 0;
					wtcnt0 = 0;
					while(activity.isRun) {
						// State 0 only resets and moves to 1, so each build starts one second
						// after a reset.
						if(g_getParaSte == 0){
	                        g_noAnswerNum = 0;
	        				g_getParaSte = 1;
						}else if(g_getParaSte == 1){

                            // split the message parameters
                            String msg_param[];
                            // msg must hold at least two comma-separated parts: part 0 goes into
                            // the first field and part 1 into the fifth.
                            msg_param = uploadmsg.msg.split(",");
                            String szPara0;
                            szPara0 = msg_param[0];
                            String szPara1;
                            szPara1 = msg_param[1];
                            
							// The 100000-byte buffer bounds the whole packet, photo included;
							// send_len, not the array length, tells the sender how many bytes to
							// use.
							byte[] send_buf_tmp2 = new byte[100000];
                    		byte[] send_buf_tmp3 = uploadmsg.sfzmhm.getBytes();
                    		// Header: 0x55 0xAA, a frame-count byte filled in later, 0x13, then
                    		// the first 18 bytes of sfzmhm and a 0x00, so fields start at offset
                    		// 23; sfzmhm must encode to at least 18 bytes.
                    		send_buf_tmp2[0] = (byte)0x55;
                    		send_buf_tmp2[1] = (byte)0xAA;
                    		send_buf_tmp2[2] = 0;
                    		send_buf_tmp2[3] = 0x13;
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, 4, 18);
                    		send_buf_tmp2[4+18] = 0x00;
                    		
                    		// each field: 0x55 0xAA, length+1, data, 0x00
                    		int offset = 4+18+1;
                    		// Example: szPara0 "12" writes 0x55 0xAA 0x03 '1' '2' 0x00 at offsets
                    		// 23 to 28 and moves offset to 29. A field longer than 254 bytes would
                    		// not fit its single length byte.
                    		send_buf_tmp3 = szPara0.getBytes();
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
                    		send_buf_tmp2[offset+2] = (byte)(send_buf_tmp3.length + 1);
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, offset+3, send_buf_tmp3.length);
                    		send_buf_tmp2[offset+3+send_buf_tmp3.length] = 0x00;
                    		offset += 3+send_buf_tmp3.length+1;
                    		
                    		// Type 1 field order: szPara0, "0", "0", "1", szPara1, then
                    		// activity.g_sver.
                    		send_buf_tmp3 = "0".getBytes();
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
                    		send_buf_tmp2[offset+2] = (byte)(send_buf_tmp3.length + 1);
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, offset+3, send_buf_tmp3.length);
                    		send_buf_tmp2[offset+3+send_buf_tmp3.length] = 0x00;
                    		offset += 3+send_buf_tmp3.length+1;
                    		
                    		send_buf_tmp3 = "0".getBytes();
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
                    		send_buf_tmp2[offset+2] = (byte)(send_buf_tmp3.length + 1);
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, offset+3, send_buf_tmp3.length);
                    		send_buf_tmp2[offset+3+send_buf_tmp3.length] = 0x00;
                    		offset += 3+send_buf_tmp3.length+1;

                    		send_buf_tmp3 = "1".getBytes();
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
                    		send_buf_tmp2[offset+2] = (byte)(send_buf_tmp3.length + 1);
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, offset+3, send_buf_tmp3.length);
                    		send_buf_tmp2[offset+3+send_buf_tmp3.length] = 0x00;
                    		offset += 3+send_buf_tmp3.length+1;

                    		send_buf_tmp3 = szPara1.getBytes();
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
                    		send_buf_tmp2[offset+2] = (byte)(send_buf_tmp3.length + 1);
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, offset+3, send_buf_tmp3.length);
                    		send_buf_tmp2[offset+3+send_buf_tmp3.length] = 0x00;
                    		offset += 3+send_buf_tmp3.length+1;
                    		
                    		send_buf_tmp3 = activity.g_sver.getBytes();
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
                    		send_buf_tmp2[offset+2] = (byte)(send_buf_tmp3.length + 1);
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, offset+3, send_buf_tmp3.length);
                    		send_buf_tmp2[offset+3+send_buf_tmp3.length] = 0x00;
                    		offset += 3+send_buf_tmp3.length+1;
                            
                    		// Photo block: 0x55 0xAA, a two-byte big-endian length, the photo
                    		// bytes, then a closing 0x55 0xAA; a 1000-byte photo gets length bytes
                    		// 0x03 0xE8.
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
		                		
                    		send_buf_tmp3 = uploadmsg.photo;//图示
                    		send_buf_tmp2[offset+2] = (byte)((send_buf_tmp3.length>>8)&0x00FF);
                    		send_buf_tmp2[offset+2+1] = (byte)(send_buf_tmp3.length&0x00FF);
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, offset+2+2, send_buf_tmp3.length);
                    		
                    		send_buf_tmp2[offset+2+2+send_buf_tmp3.length] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+2+2+send_buf_tmp3.length+1] = (byte)((0x55AA)&0x00FF);
                    		
                    		// send_len counts through the closing 0x55 0xAA: offset, plus 4 bytes
                    		// of marker and length, plus the photo, plus 2 more.
                    		int send_len = offset+2+2+send_buf_tmp3.length+2;
                    		
                    		// number of SEND_FRM_LEN frames, rounded up
                    		int frm_num = send_len/SEND_FRM_LEN;
                    		// Example: send_len 600 gives 600/260 = 2 with 80 left over, so
                    		// frm_num becomes 3.
                    		if((send_len-SEND_FRM_LEN*frm_num) > 0)
                    		{
                    			frm_num++;
                    		}
                    		// Only the low eight bits of the frame count fit in header byte 2.
                    		send_buf_tmp2[2] = (byte)frm_num;
                    		
                    		// bVal2 is cleared before posting, so state 2 treats only a later true
                    		// as the reply to this packet and reads that reply from retMsg2.
                    		handle_send.bVal2 = false;
	                    	// send_len travels in arg1 and the buffer in obj of the message posted
	                    	// to the send handler.
	                    	handle_send.obtainMessage(R.id.send_to_server_at010, send_len, 0, send_buf_tmp2).sendToTarget();
                            handler_activity.obtainMessage(R.id.add_list,0,0,"开始上传训练数据").sendToTarget();
	                    	
	                    	// g_dspNum is set to 3 here and on a success reply, and to 6 on every
	                    	// failure path below.
	                    	activity.g_dspNum = 3;
	                    	g_getParaSte = 2;
	                    	// m_waitnum restarts so the 60-tick timeout counts from this send.
	                    	m_waitnum = 0;
						}else if(g_getParaSte == 2){
							if(handle_send.bVal2 == true)
	        				{
								handle_send.bVal2 = false;
								try{
									String[] ginf;
									ginf = handle_send.retMsg2.split("\r\n");
									if(ginf[0].equals("1")){
										try{
											activity.m_trainTime = Float.parseFloat(ginf[2]);
										}catch(Exception e){
											activity.m_trainTime = 0;
										}
										activity.m_allTime = ginf.length > 3 ? ginf[3] : "";
	                                    handler_activity.obtainMessage(R.id.add_list,0,0,ginf.length > 1 ? ginf[1] : "").sendToTarget();   
	                                    activity.g_dspNum = 3;
	                                    g_getParaSte = 3;
									}else if(ginf[0].equals("error")){
	 		                        	handler_activity.obtainMessage(R.id.add_list,0,0,ginf.length > 1?"通信失败:"+ginf[1]:"通信失败").sendToTarget();			        		            
	 		                            activity.g_dspNum = 6;
	 		                            g_getParaSte = 4;
	 		                            wtcnt0 = 0;
									}else{
										// Any other status is shown and still moves to state 3, so
										// the row is deleted without a retry.
										handler_activity.obtainMessage(R.id.add_list,0,0,ginf.length > 1?ginf[0]+":"+ginf[1]:ginf[0]).sendToTarget();			        		            
	 		                            activity.g_dspNum = 6;
	 		                            g_getParaSte = 3;
									}
								}catch(Exception e){
                                    // Any exception while handling the reply returns to state 0.
                                    // The packet is then rebuilt and sent again.
                                    handler_activity.obtainMessage(R.id.add_list,0,0,e.getMessage()).sendToTarget();
                                    activity.g_dspNum = 6;
                                    g_getParaSte = 0;
                                }
								
	        				}
	        				else
	        				{
	        					// With the one-second sleep below, this allows about 61 seconds
	        					// without a reply before the packet is rebuilt and resent.
	        					m_waitnum++;
	        					if(m_waitnum > 60)
	        					{
	        						handler_activity.obtainMessage(R.id.add_list,0,0,"通信超时").sendToTarget();
                                    activity.g_dspNum = 6;
                                    g_getParaSte = 0;
	        					}
	        				}							
	                    }else if(g_getParaSte == 3){
	                    	// State 3 removes the sent row under lock_db and breaks out, so the
	                    	// outer loop fetches the next record.
	                    	g_getParaSte = 0;
	                    	BrowserActivity_txplayer.lock_db.lock();
    						activity.mDbAdapter.deleteReminderById(uploadmsg.id);
    						BrowserActivity_txplayer.lock_db.unlock();
    						break;
	                    }else if(g_getParaSte == 4){
	                    	// State 4: wtcnt0 was reset on the error reply; once it passes WaitTh,
	                    	// the cycle restarts at state 0 and resends.
	                    	wtcnt0++;
	        				if(wtcnt0 > WaitTh)
	        				{
	        					g_getParaSte = 0;
	        				}
	                    }
						
						try {
				            // Steps are spaced one second apart, and this pacing is what makes the
				            // wait counters count in seconds.
				            Thread.sleep(1000);
				        } catch(InterruptedException e) {
				            // Restoring the interrupt flag makes later sleeps throw at once; the
				            // loops still end only when isRun turns false.
				            Thread.currentThread().interrupt();
				        }
					}
				}else if(uploadmsg.type.equals("2")){
					g_getParaSte = 0;
					wtcnt0 = 0;
					while(activity.isRun) {
						if(g_getParaSte == 0){
                            g_noAnswerNum = 0;
                        	g_getParaSte = 1;
						}else if(g_getParaSte == 1){

                            // split the message parameters
                            String msg_param[];
                            // Type 2 needs at least four comma-separated parts in msg; the field
                            // order is part 0, part 3, part 2, "2", part 1, then g_sver.
                            msg_param = uploadmsg.msg.split(",");
                            String szPara0;
                            szPara0 = msg_param[0];
                            String szPara1;
                            szPara1 = msg_param[1];
                            String szPara2;
                            szPara2 = msg_param[2];
                            String szPara3;
                            szPara3 = msg_param[3];
                            
							// Same header layout as type 1, so fields again start at offset 23.
							byte[] send_buf_tmp2 = new byte[100000];
                        	byte[] send_buf_tmp3 = uploadmsg.sfzmhm.getBytes();
                        	send_buf_tmp2[0] = (byte)0x55;
                        	send_buf_tmp2[1] = (byte)0xAA;
                        	send_buf_tmp2[2] = 0;
                        	send_buf_tmp2[3] = 0x13;
                        	System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, 4, 18);
                        	send_buf_tmp2[4+18] = 0x00;
                    		
                    		// each field: 0x55 0xAA, length+1, data, 0x00
                    		int offset = 4+18+1;
                    		send_buf_tmp3 = szPara0.getBytes();
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
                    		send_buf_tmp2[offset+2] = (byte)(send_buf_tmp3.length + 1);
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, offset+3, send_buf_tmp3.length);
                    		send_buf_tmp2[offset+3+send_buf_tmp3.length] = 0x00;
                    		offset += 3+send_buf_tmp3.length+1;
                    		
                    		send_buf_tmp3 = szPara3.getBytes();
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
                    		send_buf_tmp2[offset+2] = (byte)(send_buf_tmp3.length + 1);
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, offset+3, send_buf_tmp3.length);
                    		send_buf_tmp2[offset+3+send_buf_tmp3.length] = 0x00;
                    		offset += 3+send_buf_tmp3.length+1;
                    		
                    		send_buf_tmp3 = szPara2.getBytes();
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
                    		send_buf_tmp2[offset+2] = (byte)(send_buf_tmp3.length + 1);
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, offset+3, send_buf_tmp3.length);
                    		send_buf_tmp2[offset+3+send_buf_tmp3.length] = 0x00;
                    		offset += 3+send_buf_tmp3.length+1;
                    		
                    		send_buf_tmp3 = "2".getBytes();
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
                    		send_buf_tmp2[offset+2] = (byte)(send_buf_tmp3.length + 1);
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, offset+3, send_buf_tmp3.length);
                    		send_buf_tmp2[offset+3+send_buf_tmp3.length] = 0x00;
                    		offset += 3+send_buf_tmp3.length+1;

                    		send_buf_tmp3 = szPara1.getBytes();
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
                    		send_buf_tmp2[offset+2] = (byte)(send_buf_tmp3.length + 1);
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, offset+3, send_buf_tmp3.length);
                    		send_buf_tmp2[offset+3+send_buf_tmp3.length] = 0x00;
                    		offset += 3+send_buf_tmp3.length+1;
                    		
                    		send_buf_tmp3 = activity.g_sver.getBytes();
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
                    		send_buf_tmp2[offset+2] = (byte)(send_buf_tmp3.length + 1);
                    		System.arraycopy(send_buf_tmp3, 0, send_buf_tmp2, offset+3, send_buf_tmp3.length);
                    		send_buf_tmp2[offset+3+send_buf_tmp3.length] = 0x00;
                    		offset += 3+send_buf_tmp3.length+1;
                            
                    		// empty photo block: zero length
                    		send_buf_tmp2[offset] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+1] = (byte)((0x55AA)&0x00FF);
                    		send_buf_tmp2[offset+2] = 0;
                    		send_buf_tmp2[offset+3] = 0;
                    		
                    		// The closing 0x55 0xAA follows the two zero length bytes directly,
                    		// which is why send_len is offset+6.
                    		send_buf_tmp2[offset+4] = (byte)((0x55AA>>8)&0x00FF);
                    		send_buf_tmp2[offset+5] = (byte)((0x55AA)&0x00FF);
                    		
                    		int send_len = offset+6;
                    		
                    		// number of SEND_FRM_LEN frames, rounded up
                    		int frm_num = send_len/SEND_FRM_LEN;
                    		// Same rounding up as type 1; for example, a 300-byte packet spans 2
                    		// frames.
                    		if((send_len-SEND_FRM_LEN*frm_num) > 0)
                    		{
                    			frm_num++;
                    		}
                    		send_buf_tmp2[2] = (byte)frm_num;
                    		
                    		// Type 2 uses bVal3, retMsg3 and the at008 message, so its reply is
                    		// kept apart from the type 1 flag and text.
                    		handle_send.bVal3 = false;
	                    	handle_send.obtainMessage(R.id.send_to_server_at008, send_len, 0, send_buf_tmp2).sendToTarget();
	                    	handler_activity.obtainMessage(R.id.add_list,0,0,"开始上传播放进度数据").sendToTarget();
                            activity.g_dspNum = 3;
	        				g_getParaSte = 2;
	        				m_waitnum = 0;
						}else if(g_getParaSte == 2){
							if(handle_send.bVal3 == true)
	        				{
								handle_send.bVal3 = false;
								try{
									String[] ginf;
									ginf = handle_send.retMsg3.split("\r\n");
									if(ginf[0].equals("1")){
										try{
											activity.m_trainTime = Float.parseFloat(ginf[2]);
										}catch(Exception e){
											activity.m_trainTime = 0;
										}
										activity.m_allTime = ginf.length > 3 ? ginf[3] : "";
										handler_activity.obtainMessage(R.id.add_list,0,0,ginf.length > 1 ? ginf[1] : "").sendToTarget();
	                                    activity.g_dspNum = 3;
	                                    g_getParaSte = 3;
									}else if(ginf[0].equals("error")){
		                                handler_activity.obtainMessage(R.id.add_list,0,0,ginf.length > 1 ? ginf[1] : ginf[0]).sendToTarget();
		                                activity.g_dspNum = 6;
		                                g_getParaSte = 4;
		                                wtcnt0 = 0;
									}else{
										handler_activity.obtainMessage(R.id.add_list,0,0,ginf.length > 1 ? ginf[1] : ginf[0]).sendToTarget();
		                                activity.g_dspNum = 6;
		                                g_getParaSte = 3;
									}
								}catch(Exception e){
                                    // Any exception while reading the reply returns to state 0,
                                    // and the packet is built and posted again.
                                    handler_activity.obtainMessage(R.id.add_list,0,0,e.getMessage()).sendToTarget();
                                    activity.g_dspNum = 6;
                                    g_getParaSte = 0;
                                }
	        				}
	        				else
	        				{
	        					// Same 60-tick timeout as type 1 before the packet is resent.
	        					m_waitnum++;
	        					if(m_waitnum > 60)
	        					{
	        						handler_activity.obtainMessage(R.id.add_list,0,0,"通信超时").sendToTarget();
		        					activity.g_dspNum = 6;
		        					g_getParaSte = 0;
	        					}
	        				}
	                    }else if(g_getParaSte == 3){
	                    	// Deletes the type 2 row by its id and returns to the outer loop.
	                    	g_getParaSte = 0;
	                    	BrowserActivity_txplayer.lock_db.lock();
    						activity.mDbAdapter.deleteReminderById(uploadmsg.id);
    						BrowserActivity_txplayer.lock_db.unlock();
    						break;
	                    }else if(g_getParaSte == 4){
	                    	// Backs off for WaitTh+1 ticks after an error reply, then resends.
	                    	wtcnt0++;
	        				if(wtcnt0 > WaitTh)
	        				{
	        					g_getParaSte = 0;
	        				}
	                    }
						
						try {
				            Thread.sleep(1000);
				        } catch(InterruptedException e) {
				            Thread.currentThread().interrupt();
				        }
					}
				}
			}
			
			// Pause between passes, so an empty queue is polled once per second.
			try {
	            Thread.sleep(1000);
	        } catch(InterruptedException e) {
	            Thread.currentThread().interrupt();
	        }
		}
	}
}
