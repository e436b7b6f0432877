/*
 * Performs blocking network requests for a BrowserActivity2_txplayer on the looper thread this
 * handler belongs to, so callers only post messages. The at009 and at008 messages push a byte
 * buffer through a new TCP socket in UploadMsg2, unwrap the framed GB2312 reply and convert its
 * XML into CRLF-separated lines with decordAT009. The at009 outcome is forwarded to the activity's
 * handler as add_list; at008 stores it in retMsg3 and then sets bVal3. GETVIDEOLIST posts to a URL
 * through SendToYG, keeps the decordAT003 result in xyInfo and only then sets bVal, while quit
 * stops all handling.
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SendToServerHandler2_txplayer extends Handler {

  /**
   * Becomes false only on the quit message; after that handleMessage drops every message, even
   * ones queued earlier.
   */
  private boolean running = true;

  private final BrowserActivity2_txplayer activity;
  /**
   * Completion flag for at008: false while the request runs and true once it finishes, valid reply
   * or not, so a polling thread knows when retMsg3 is ready.
   */
  public boolean bVal3 = false;
  /**
   * Decoded at008 reply as produced by decordAT009, or "error\r\n" if no well-formed reply came
   * back.
   */
  public String retMsg3=null;
  /**
   * Holds the last GETVIDEOLIST result; bVal is set true only after this assignment.
   */
  videolistinfo  xyInfo = null;
  boolean bVal = false;
  public byte[] bufMsg = null;
  
  SendToServerHandler2_txplayer(BrowserActivity2_txplayer activity) {
	  
    this.activity = activity;
  }
  

  @Override
  public void handleMessage(Message message) {
    if (!running) {
      return;
    }

    switch (message.what) {
      // Sends arg1 bytes of the message's byte array to port 4300 and delivers the outcome to the
      // activity's handler instead of storing it in fields.
      case R.id.send_to_server_at009:
       	    byte [] btrerr = UploadMsg2((byte[])message.obj,message.arg1,4300);
       	    
       	boolean bb = false;
       	String data3 = null;
       	// reply frame: 0x55 0xAA, type, payload length, payload
       	if( (btrerr != null) && (btrerr.length >= 4) && (btrerr[0] == (byte)0x55) && (btrerr[1] == (byte)0xaa)
       			&& ((btrerr[3] & 0xff) <= btrerr.length - 4) )
       	{
       		// With a reply 55 AA t 05 and five more bytes, datalen is 5 and bytes 4 to 8 form the
       		// payload; the length test above keeps this copy in bounds.
       		int datalen = btrerr[3] & 0xff;
       		byte [] msgData = new byte[datalen];
       		System.arraycopy(btrerr, 4, msgData, 0, datalen);
       		
       		try {
    			data3 = new String(msgData,"GB2312");
    			bb = true;
    		} catch (IOException e1) {
    			bb = false;
    		}
       	}
       	BrowserActivityHandler2_txplayer handler = activity.getHandler();     
        if(bb == true)
        {
        	String strTxt2 = decordAT009(data3);
        	// split drops empty trailing lines, so a reply with empty fields has fewer lines.
        	String [] nret = strTxt2.split("\r\n");
        	// Lines are code, message, time, alltime for code 1, else code and message; e.g.
        	// "1\r\nok\r\n\r\n\r\n" yields two elements, nret[2] throws, the catch sets
        	// m_trainTime to 0 and m_allTime becomes "".
        	if(nret[0].equals("1"))
        	{
        		activity.stopPreview();

        		try{
        			activity.m_trainTime =Float.parseFloat( nret[2]);
        		}catch (Exception ex) {
        			activity.m_trainTime = 0.0f;
        	      }
        		
        		activity.m_allTime = nret.length > 3 ? nret[3] : "";
        		// The success moment is kept both as epoch milliseconds and as text from the
        		// activity's formatter for that same instant.
        		activity.m_faceTime = System.currentTimeMillis();
        		java.util.Date date = new java.util.Date(activity.m_faceTime);
        		activity.m_faceUTC = activity.format.format(date);

  		        handler.obtainMessage(R.id.add_list, 0, 0, nret.length > 1 ? nret[1] : "").sendToTarget();
        	}
        	else
        	{
        	    // Any code other than 1 plays sound 3, sets m_bGetPhoto and shows "code:message",
        	    // or the code alone when the message line was dropped by the split.
        	    activity.playSound(3);
        	    activity.m_bGetPhoto = true;
        	    String strTxt = nret[0];
        	    if(nret.length > 1)
        	    	strTxt+=":"+nret[1];
        		handler.obtainMessage(R.id.add_list, 0, 0, strTxt).sendToTarget();
        	}
        }
        else
        {
        	// A missing reply, wrong header or unsupported charset all lead here with the fixed
        	// text "error".
        	activity.playSound(3);
      	    activity.m_bGetPhoto = true;
      	    handler.obtainMessage(R.id.add_list, 0, 0, "error").sendToTarget();
        }

			break;
      
      // Same exchange on port 4100, but the decoded text is left in retMsg3 for a poller rather
      // than sent to the activity.
      case R.id.send_to_server_at008:
    	    bVal3 = false;
    		byte [] btr = UploadMsg2((byte[])message.obj,message.arg1,4100);
    		if( (btr != null) && (btr.length >= 4) && (btr[0] == (byte)0x55) && (btr[1] == (byte)0xaa)
    				&& ((btr[3] & 0xff) <= btr.length - 4) )
    		{
    			int datalen = btr[3] & 0xff;
    			byte [] msgData = new byte[datalen];
    			System.arraycopy(btr, 4, msgData, 0, datalen);
    			try {
    				String data = new String(msgData,"GB2312");
    				retMsg3 = decordAT009(data);
    				bVal3 = true;
    			} catch (IOException e1) {
    				bVal3 = false;
    			}
    		}else
    		{
    			bVal3 = false;
    		}
    		if(bVal3 ==false)
    	    {
    			retMsg3 = "error\r\n";
    	    }
    		// Set regardless of outcome, so bVal3 means finished, not succeeded; failure shows as
    		// the "error" text.
    		bVal3 = true;
    		break;
      
      
      case R.id.GETVIDEOLIST:
	    	bVal = false;
	    	String url = message.getData().getString("url");
	    	String msg = message.getData().getString("msg");	
            // The static SendToYG.bval is reset before the post and checked after it to choose
            // whether the body is parsed; if not, xyInfo becomes a default videolistinfo with bval
            // false and empty strings.
            SendToYG.bval=false;
			{
			String VideoList2 = new String(SendToYG.httpPost2(url, msg));
			if(SendToYG.bval)
			{
				xyInfo = decordAT003(VideoList2);
			}
			else
			{
				xyInfo = new videolistinfo();
			}
			bVal = true;
			
			}
			break;
			
      case R.id.quit:
        running = false;
        // Executes on this handler's thread, so myLooper returns the looper this handler is
        // attached to, and quitting it stops that thread's message loop.
        Looper.myLooper().quit();
        break;
    }
  }
  
  /**
   * Collects the text of code, message, time and alltime elements, matched case-insensitively at
   * any depth, keeping the last value when one repeats. Joins them with CRLF, four lines when code
   * is "1" and two otherwise; on a parse or read error it returns just the exception's message.
   */
  String decordAT009(String xml)
  {
	  String txtInfo="";
	  ByteArrayInputStream tInputStringStream = null;
	  // getBytes encodes with the platform default charset, UTF-8 on Android, which agrees with
	  // the encoding passed to setInput.
	  tInputStringStream = new ByteArrayInputStream(xml.getBytes());
	  
	XmlPullParser xmlPullParser  = Xml.newPullParser(); 
	  try {
		xmlPullParser.setInput(tInputStringStream, "UTF-8"); // 设置要解析的XML数据  
	
	  int eventType = xmlPullParser.getEventType();   
	  String code = "";  
	  String message = "";
	  String time ="";
	  String allTime = "";
	  while (eventType != XmlPullParser.END_DOCUMENT) {  
	   if( eventType == XmlPullParser.START_DOCUMENT) { 
	   }else if(eventType == XmlPullParser.START_TAG) {   
	    String name = xmlPullParser.getName(); 
	      if (name.equalsIgnoreCase("code")) { 
	    	  code = xmlPullParser.nextText();  
	      }else if (name.equalsIgnoreCase("message")) {   
	    	  message = xmlPullParser.nextText();  
	      }else if (name.equalsIgnoreCase("time")) {   
	    	  time = xmlPullParser.nextText();  
	      }else if (name.equalsIgnoreCase("alltime")) {   
	    	  allTime = xmlPullParser.nextText();  
	      }      
	   }  
	  eventType = xmlPullParser.next();   
	  }  
	  
	  tInputStringStream.close();
	  
	  if(code.equalsIgnoreCase("1"))
	  {
		  txtInfo = "";
		  txtInfo += "1" + "\r\n";
		  txtInfo += message + "\r\n";
		  txtInfo += time + "\r\n";
		  txtInfo += allTime + "\r\n";
	  }
	  else
	  {
		  txtInfo = txtInfo + code + "\r\n";
		  txtInfo = txtInfo + message + "\r\n";
	  }

	  } catch (XmlPullParserException e1) {
			e1.printStackTrace();
			txtInfo = e1.getMessage();
	  }
		catch (IOException e1) {
			txtInfo = e1.getMessage();
	}
	  return txtInfo;
  }
  
  /**
   * Each call opens its own socket to the host from the server.ip system property, or the built-in
   * default, on port nport with a 20-second read timeout. It sends the first l bytes of msg, so
   * msg needs at least l bytes; e.g. l = 600 sends two full 260-byte frames, then 80 bytes padded
   * with 180 zeros. Any exception gives null.
   */
  byte[] UploadMsg2( byte[] msg, int l,int nport)
  {
	  int MAX_BUFF_LEN=260;
	  byte msgData[] = new byte[MAX_BUFF_LEN];
	  String serverIP=System.getProperty("server.ip", "203.0.113.10");
      Socket client = null;
      InputStream  bufin=null;
      OutputStream out=null;
      try {
      	client = new Socket(serverIP,nport); 
      	client.setSoTimeout(20000);
      	bufin = client.getInputStream();
      	out = client.getOutputStream();
      }catch (Exception e1) {
		e1.printStackTrace();
		return null;
	  }
  	
      // send in fixed 260-byte frames, the last one zero-padded
      int nloop = l/MAX_BUFF_LEN;
      for(int i = 0;i<nloop;i++)
      {
    	  System.arraycopy(msg, i*MAX_BUFF_LEN, msgData, 0, MAX_BUFF_LEN);
    	  try {
			out.write(msgData);
			out.flush();
		} catch (Exception  e) {
			e.printStackTrace();
	    	return null;
		} 
      }
      
      int k = l%MAX_BUFF_LEN;
      if(k>0)
      {
    	  // msgData still contains the previous frame, so clearing it keeps old bytes out of the
    	  // padding.
    	  java.util.Arrays.fill(msgData, (byte)0);
    	  System.arraycopy(msg, nloop*MAX_BUFF_LEN, msgData, 0, k);
    	  try {
  		  out.write(msgData);
  		  out.flush();
		} catch (Exception  e) {
			e.printStackTrace();
			return null;
		}
      }
      int ret = 0;
      try {
  		  // A single read into the same 260-byte buffer: the reply is capped at 260 bytes and only
  		  // what this first read delivers is used.
  		  ret = bufin.read(msgData);		
      } catch (Exception  e) {
  		e.printStackTrace();
  		return null;
      }
      byte retbuf[] = null;
      // A read result of -1 (end of stream) or 0 becomes null, handled by callers like a failed
      // connection.
      if(ret <=0 )
    	  retbuf = null;
      else
      {
    	  retbuf = new byte[ret];
    	  System.arraycopy(msgData, 0, retbuf, 0, ret);
      }
      // If closing fails the method still returns null, dropping the reply already read.
      try {
    	  bufin.close();
    	  out.close();
    	  client.close();
		} catch (Exception  e) {
			e.printStackTrace();
	    	return null;
		}
	  return retbuf;
  }
  
  /**
   * Extracts videolist, code, message, subitem and pos; message, subitem and pos are URL-decoded
   * as UTF-8, videolist is not. Code "1" sets bval true and fills videolist, subitem and pos; any
   * other code, or a parse or read error, leaves them empty with bval false and msg set to the
   * server message or exception text.
   */
  videolistinfo decordAT003(String xml)
  {
	  videolistinfo tv = new videolistinfo();
	  ByteArrayInputStream tInputStringStream = null;
	  tInputStringStream = new ByteArrayInputStream(xml.getBytes());
	XmlPullParser xmlPullParser  = Xml.newPullParser(); 
	  try {
		xmlPullParser.setInput(tInputStringStream, "UTF-8"); // 设置要解析的XML数据  
	
	  int eventType = xmlPullParser.getEventType();   
	  String videolist = "";  
	  String code = "";
	  String msg = "";
	  String subitem = "";
	  String pos = "";
	  while (eventType != XmlPullParser.END_DOCUMENT) {  
	   if( eventType == XmlPullParser.START_DOCUMENT) { 
	   }else if(eventType == XmlPullParser.START_TAG) {   
	    String name = xmlPullParser.getName(); 
	      if (name.equalsIgnoreCase("videolist")) { 
	    	  videolist = xmlPullParser.nextText();  
	      }else if (name.equalsIgnoreCase("code")) {   
	    	  code = xmlPullParser.nextText();  
	      }else if (name.equalsIgnoreCase("message")) {   
	    	  msg = URLDecoder.decode(xmlPullParser.nextText(), "utf-8");  
		  }
	      else if (name.equalsIgnoreCase("subitem")) {   
		    	  subitem = URLDecoder.decode(xmlPullParser.nextText(), "utf-8");  
		  }
	      else if (name.equalsIgnoreCase("pos")) {   
		    	  pos = URLDecoder.decode(xmlPullParser.nextText(), "utf-8");  
		  }
	   }  
	  eventType = xmlPullParser.next();   
	  }

	  tInputStringStream.close();
	
	  if(code.equalsIgnoreCase("1"))
	  {
		  tv.bval = true;
		  tv.msg = "";
		  tv.videolist = videolist;
		  tv.pos = pos;
		  tv.subitem = subitem;
	  }
	  else
	  {
		  tv.bval = false;
		  tv.videolist = "";
		  tv.subitem = "";
		  tv.pos = "";
		  tv.msg = msg;
	  }

	  } catch (XmlPullParserException e1) {
			e1.printStackTrace();
			
			tv.bval = false;
			  tv.videolist = "";
			  tv.subitem = "";
			  tv.pos = "";
			  tv.msg = e1.getMessage();
	  }
		catch (IOException e1) {
			tv.bval = false;
			tv.videolist = "";
			tv.subitem = "";
			tv.pos = "";
			tv.msg = e1.getMessage();
	}
	  return tv;
  }
  
  /**
   * Return type of decordAT003; its defaults (empty strings, bval false) are also what
   * GETVIDEOLIST stores when the HTTP post reports failure.
   */
  class videolistinfo
  {
	  String msg = "";
	  String videolist = "";
	  String subitem = "";
	  String pos = "";
	  boolean bval = false;

	  public videolistinfo() {}
  }
}
