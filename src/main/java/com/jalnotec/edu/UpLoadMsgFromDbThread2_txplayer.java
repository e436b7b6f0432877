/*
 * Loops in the background while the activity's isRun flag holds, taking the first database record
 * of type "2" under the shared lock_db lock. Its comma-separated message becomes a framed byte
 * buffer posted to the send-to-server handler, whose bVal3 flag and retMsg3 reply are then checked
 * once a second. Progress is kept in g_getParaSte: 0 resets, 1 builds and posts, 2 waits, 3
 * deletes the record and returns to polling, 4 pauses before resending. Each outcome is posted to
 * the activity's handler as add_list text, and g_dspNum becomes 3 on progress or success and 6 on
 * failure.
 */
package com.jalnotec.edu;

import android.database.Cursor;

/** 
	 *    这是一个线程类，用来异步上传播放进度数据
	 * */
public class  UpLoadMsgFromDbThread2_txplayer implements Runnable
{
	UpLoadMsgFromDbThread2_txplayer(BrowserActivity2_txplayer parentact)
	{
		this.activity=parentact;

	}

	private final BrowserActivity2_txplayer activity;
	int g_noAnswerNum = 0;
	int WaitTh = 6;
	int m_waitnum = 0;
	int g_getParaSte = 0;
	int SEND_FRM_LEN = 260;
	
	@Override
	public void run()
	{
		UpLoadMsg aMsg=null;
		int bytePerPack=0;
		byte  bSendBuff[] = null;

		boolean bVal=false;
		
		SendToServerHandler2_txplayer mHandler2=activity.m_sendToServerThread.getHandler();
		BrowserActivityHandler2_txplayer mH=activity.getHandler();
		
		int iTimes=0;

		while(activity.isRun)
		{
			aMsg=new UpLoadMsg();
			bVal=false;
			// Held over the query and the cursor reads, the lock is released in finally so a throw
			// while reading cannot keep lock_db held.
			BrowserActivity2_txplayer.lock_db.lock();
			Cursor  cursor  =  null;
			try
			{
			cursor  =  activity.mDbAdapter.fetchAllRemindersByType("2");
			if(cursor!=null && cursor.getCount()>0)
			{
				if(cursor.moveToFirst())
				{
					// Only the first row is read; further rows wait for later passes after this
					// one is deleted in state 3.
					bVal=true;
					aMsg.id=cursor.getInt(0);
					aMsg.sfzmhm=new String(cursor.getString(1));
					aMsg.msg=new String(cursor.getString(2));
					aMsg.type=new String(cursor.getString(3));
					byte[]  ab  = cursor.getBlob(4);
					if(ab!=null)
					{
						bytePerPack=ab.length;
						if(bytePerPack>0)
						{
							aMsg.photo=new byte[bytePerPack];
							System.arraycopy(ab,0,aMsg.photo,0,bytePerPack);
						}
					}
				}
			}
			}
			finally
			{
			if(cursor!=null)
				cursor.close();				
			BrowserActivity2_txplayer.lock_db.unlock();
			}
			// Work starts only when a row was read and its type column equals "2"; otherwise the
			// outer loop sleeps and queries again.
			if(bVal && aMsg.type.equals("2"))
			{
				g_getParaSte = 0;
				while(activity.isRun)
				{
					if(g_getParaSte==0)
					{
						g_noAnswerNum=0;
						g_getParaSte = 1;
					}else if(g_getParaSte==1)
					{  
						// At least four comma-separated values are required, assigned in order to
						// sMTime, sCurRate, sTimeAll and sMpCRate; a shorter message throws here
						// with no catch in run().
						String[] atmp=aMsg.msg.split(",");
						String sMTime=atmp[0];
						String sCurRate=atmp[1];
						String sTimeAll=atmp[2];
						String sMpCRate=atmp[3];		

			    		// Header: 0x55 0xAA, byte 2 left for the frame count, byte 3 fixed at 19,
			    		// then 18 bytes of sfzmhm at 4 to 21 and a zero at 22; an sfzmhm shorter
			    		// than 18 encoded bytes makes the copy throw.
			    		bSendBuff=new byte[100000];
						bSendBuff[0] = (byte)0x55;bSendBuff[1] = (byte)0xAA;
			    	    bSendBuff[2] = (byte)0x00;    
			    	    bSendBuff[3] = (byte)19;
			    	    //添加终端号码
			    	    System.arraycopy(aMsg.sfzmhm.getBytes(),0,bSendBuff,4,18);
			    	    bSendBuff[22]=(byte)'\0';
			    	    
			    	    //添加播放时长
			    		byte[] btime_val=sMTime.getBytes();
			    	    // Six fields follow, in the order sMTime, sMpCRate, sTimeAll, "2",
			    	    // sCurRate, g_sver; with sMTime "45" the marker takes 23-24, byte 25 holds
			    	    // 3, data fills 26-27 and the zero goes at 28, so iPos becomes 29.
			    	    bSendBuff[23] = (byte)0x55;   bSendBuff[24] = (byte)0xAA; 
			    	    bSendBuff[25] =(byte)(btime_val.length+1);
			    		System.arraycopy(btime_val,0,bSendBuff,26,btime_val.length);
			    		int iPos=26+btime_val.length;
			    		bSendBuff[iPos++]=(byte)0x00;
			    		
			    		//每个字段：0x55 0xAA，长度+1，数据，0x00
			    		byte[] bMpCRate=sMpCRate.getBytes();
			    		bSendBuff[iPos++] = (byte)0x55;bSendBuff[iPos++] = (byte)0xAA; 
			    		bSendBuff[iPos++]=(byte)(bMpCRate.length+1);
			    		System.arraycopy(bMpCRate,0,bSendBuff,iPos,bMpCRate.length);
			    		iPos+=bMpCRate.length;
			    		bSendBuff[iPos++]=(byte)0x00;
			    		
			    		byte[] b_lv=sTimeAll.getBytes();
			    		bSendBuff[iPos++] = (byte)0x55;bSendBuff[iPos++] = (byte)0xAA; 
			    		bSendBuff[iPos++]=(byte)(b_lv.length+1);
			    		System.arraycopy(b_lv,0,bSendBuff,iPos,b_lv.length);
			    		iPos+=b_lv.length;
			    		bSendBuff[iPos++]=(byte)0x00;
			    		
			    		byte[] bType="2".getBytes();
			    		bSendBuff[iPos++] = (byte)0x55;bSendBuff[iPos++] = (byte)0xAA; 
			    		bSendBuff[iPos++]=(byte)(bType.length+1);
			    		System.arraycopy(bType,0,bSendBuff,iPos,bType.length);
			    		iPos+=bType.length;
			    		bSendBuff[iPos++]=(byte)0x00;
			    		
			    		byte[] bdata=sCurRate.getBytes();
			    		bSendBuff[iPos++] = (byte)0x55;bSendBuff[iPos++] = (byte)0xAA; 
			    		bSendBuff[iPos++]=(byte)(bdata.length+1);
			    		System.arraycopy(bdata,0,bSendBuff,iPos,bdata.length);
			    		iPos+=bdata.length;
			    		bSendBuff[iPos++]=(byte)0x00;
			    		
			    		byte[] bVer=activity.g_sver.getBytes();
			    		bSendBuff[iPos++] = (byte)0x55;bSendBuff[iPos++] = (byte)0xAA; 
			    		bSendBuff[iPos++]=(byte)(bVer.length+1);
			    		System.arraycopy(bVer,0,bSendBuff,iPos,bVer.length);
			    		iPos+=bVer.length;
			    		bSendBuff[iPos++]=(byte)0x00;
			    		
			    		bSendBuff[iPos++] = (byte)0x55;
					    bSendBuff[iPos++] = (byte)0xAA;
					    bSendBuff[iPos++] = (byte)0x0;
					    bSendBuff[iPos++] = (byte)0x0;
					    bSendBuff[iPos++] = (byte)0x55;
					    bSendBuff[iPos++] = (byte)0xAA;
					    
					    int iBuffLen=iPos;
			    		
				    	// Frame count is iBuffLen over 260 rounded up: 520 bytes give exactly 2,
				    	// 521 give 2 with remainder 1, so 3.
				    	int iRemainLen=iBuffLen%SEND_FRM_LEN;
						int iSendCnt=iBuffLen/SEND_FRM_LEN;
						if(iRemainLen>0) iSendCnt=iSendCnt+1;
						bSendBuff[2] = (byte)iSendCnt;
						// The flag is cleared before posting so a leftover reply is not taken for
						// this request; only the first iBuffLen bytes of the large array are
						// filled, hence arg1.
						mHandler2.bVal3=false;
			    	    mHandler2.obtainMessage(R.id.send_to_server_at008,iBuffLen,0,bSendBuff).sendToTarget();
			    	      
			    	    mH.obtainMessage(R.id.add_list, 0, 0, "开始上传播放进度数据").sendToTarget();
			    	    activity.g_dspNum=3;
						g_getParaSte = 2;
						m_waitnum = 0;
					}else if(g_getParaSte==2)
					{
						if(mHandler2.bVal3)
						{
							mHandler2.bVal3=false;
							//显示结果
							try{
		    					String[] aVal=mHandler2.retMsg3.split("\r\n");
		    					if(aVal[0].equals("1"))
		    					{
		    						try{
		    						   activity.m_trainTime=Float.parseFloat(aVal[2]);
		    						}catch(Exception e)
		    						{
		    							activity.m_trainTime=0;
		    						}
		    						
			    					activity.m_allTime=aVal.length>3?aVal[3]:"";
			    						
			    					mH.obtainMessage(R.id.add_list, 0, 0, aVal.length>1?aVal[1]:"").sendToTarget();
			    					activity.g_dspNum=3;
			    					g_getParaSte = 3;
		    					}else if(!aVal[0].equals("error"))
		    					{
		    						mH.obtainMessage(R.id.add_list, 0, 0, aVal.length>1?aVal[1]:aVal[0]).sendToTarget();
			    					activity.g_dspNum=6;
			    					g_getParaSte = 3;
		    					}else
		    					{
		    						mH.obtainMessage(R.id.add_list, 0, 0, aVal[0]).sendToTarget();
			    					activity.g_dspNum=6;
			    					g_getParaSte = 4;
			    					iTimes=0;
		    					}
							}catch(Exception e)
	    					{
	    						// A throw while reading the reply, for example from a null
	    						// retMsg3, is shown and state 0 resends the same record.
	    						mH.obtainMessage(R.id.add_list, 0, 0, e.getMessage()).sendToTarget();		    					
		    					activity.g_dspNum=6;		    					
								g_getParaSte = 0;
	    					}
							
						}else
						{
							m_waitnum++;
							// More than 60 one-second polls with no reply show the timeout text
							// and restart at state 0.
							if(m_waitnum>60)
							{
								mH.obtainMessage(R.id.add_list, 0, 0, "通信超时").sendToTarget();		    					
		    					activity.g_dspNum=6;		    					
								g_getParaSte = 0;
							}
						}
					}else if(g_getParaSte==3)
					{
						g_getParaSte = 0;
						BrowserActivity2_txplayer.lock_db.lock();
						activity.mDbAdapter.deleteReminderById(aMsg.id);
						BrowserActivity2_txplayer.lock_db.unlock();
						break;
					}else if(g_getParaSte==4)
					{
						// Counts pause ticks after an "error" reply; iTimes must exceed WaitTh, so
						// the resend begins on the seventh tick.
						iTimes=iTimes+1;
						if(iTimes > WaitTh)
						{
							g_getParaSte = 0;
						}
					}
					
					// Every state step waits one second, so moving from 0 to 1 alone delays
					// sending by a second; an interrupt is re-flagged and the loop continues under
					// isRun.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}					
				}
			}//end bVal
			
			// One-second gap between database polls, also applied after each record is finished.
			try{
				Thread.sleep(1000);
			}catch(InterruptedException e)
			{Thread.currentThread().interrupt();}
		}
	}
		
	
}
