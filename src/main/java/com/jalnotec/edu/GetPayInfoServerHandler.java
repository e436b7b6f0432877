/*
 * Runs blocking HTTP requests on the thread of the looper it is given, and routes each parsed XML
 * reply to a UI-side handler or to an activity method. Each of the three request codes reads a url
 * and a msg from the Bundle and posts them with SendToYG.httpPost2. If the post succeeds, the
 * reply goes to decordAT001, decordAT002 or decordAT003, which fill a Prepayinfo or XYinfo holder.
 * Whether the holder's bval is set decides between forwarding the data and reporting its message.
 * The public activity field must be assigned before any request or wxpay_ok message is handled.
 */
package com.jalnotec.edu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;

import com.arcsoft.sdk_demo.PermissionAcitivity;
import com.hrtech.ke2app.SendToYG;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class GetPayInfoServerHandler extends Handler {

  private static final String TAG = GetPayInfoServerHandler.class.getSimpleName();

  /**
   * Assigned from outside after construction. The request cases and wxpay_ok call through it with
   * no null check.
   */
  public GetPayInfoActivity activity = null;
  /**
   * Each request case clears bVal3 at its start. bVal1 is set true after at001 and at002 finish,
   * and bVal3 only after at003 finishes, whatever the outcome.
   */
  boolean bVal1 = false, bVal2 = false,bVal3=false;
  public String retMsg3 = null;
  /**
   * Reset to null at the start of every request case.
   */
  public byte bufMsg[] = null;
  

   /**
    * handleMessage runs on the supplied looper's thread, which is also where every httpPost2 call
    * blocks.
    */
   public GetPayInfoServerHandler(Looper looper) {
  
    super( looper );
  }
  
   

  @Override
  public void handleMessage(Message message) {
	  
    switch (message.what) {
    case R.id.send_to_server_at001:
    	int len1,len2 ;
    	String retMsg1 = null;
        bVal3 = false;
        bufMsg = null;  
    	String url01,send_str01 = null; 
    	Prepayinfo uinfo=null; 
     	url01 = message.getData().getString("url");
     	send_str01 = message.getData().getString("msg");    	
     	// The shared flag is cleared before the post, so the check below reflects only this call.
     	SendToYG.bval = false;
     	byte []ret = SendToYG.httpPost2( url01, send_str01);
     	// new String(byte[]) decodes the reply with the platform default charset.
     	retMsg1 = new String(ret);
     	if (SendToYG.bval) {  //这里对第一个包进行处理
     		// The prepay fields are forwarded only for code "1"; any other code or a parse error
     		// shows the reply's message instead.
     		uinfo = decordAT001(retMsg1);	     		
     		if (uinfo.bval) {
    		Message msg00 = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("packageValue", uinfo.packageValue); 
            bundle.putString("appId", uinfo.appId);  
            bundle.putString("nonceStr", uinfo.nonceStr); 
            bundle.putString("partnerId", uinfo.partnerId);  
            bundle.putString("prepayId", uinfo.prepayId);   
            bundle.putString("sign", uinfo.sign);  
            bundle.putString("timeStamp", uinfo.timeStamp);       
            msg00.setData(bundle);    			
            msg00.what=R.id.update_xyzp;     	
            // The prepay fields go to the static handler on PermissionAcitivity under update_xyzp,
            // not back to this activity's handler.
            PermissionAcitivity.localhandler.sendMessage(msg00);
     		} else {
     			activity.localhandler.obtainMessage(R.id.add_list, 0, 0, uinfo.msg).sendToTarget();
     		}
     	} else {
    		activity.localhandler.obtainMessage(R.id.add_list, 0, 0,"订单预支付失败").sendToTarget();
    	} 
        bVal1 = true;
    	break;
    case R.id.send_to_server_at002:
    	bVal3 = false;
        bufMsg = null;  
    	String url02,send_str02 = null; 
    	retMsg1 = null;
     	url02 = message.getData().getString("url");
     	send_str02 = message.getData().getString("msg");    	
     	SendToYG.bval = false;
     	ret = SendToYG.httpPost2( url02, send_str02);
     	retMsg1 = new String(ret);
     	// On success the reply's message goes to retmain, and on failure to errmsg. Both are
     	// called directly on this handler's thread, not posted.
     	if (SendToYG.bval) {  //这里对第一个包进行处理
     		uinfo = decordAT002(retMsg1);	     		
    		if (uinfo.bval) {	
    			activity.retmain(uinfo.msg);     			
    		} else {
    			activity.errmsg(uinfo.msg);
    		}
     	} else {
    		activity.localhandler.obtainMessage(R.id.add_list, 0, 0,"订单预支付失败").sendToTarget();
    	} 
        bVal1 = true;
     	break; 
    case R.id.update_xyzp:  
    	len1 = message.getData().getByteArray("xyzp").length;
        break;
    case R.id.update_jlzp:  
    	len1 = message.getData().getByteArray("jlzp").length;
        break;     
    case R.id.UPFDJZS:  
    	len1 =	message.getData().getInt("arg1");
    	len2 =	message.getData().getInt("arg2");
    	break;  
    case R.id.wxpay_ok:
		// Reports success with fixed text, without any request to the server.
		activity.retmain("支付成功");     			
        break;
    case R.id.send_to_server_at003:
    	bVal3 = false;
        bufMsg = null;  
    	String url03,send_str03 = null; 
    	retMsg1 = null;
     	url03 = message.getData().getString("url");
     	send_str03 = message.getData().getString("msg");    	
     	SendToYG.bval = false;
     	ret = SendToYG.httpPost2( url03, send_str03);
     	retMsg1 = new String(ret);
     	if (SendToYG.bval) {  //这里对第一个包进行处理
     		// On success the record is repacked under the same Bundle keys that GetPayInfoHandler
     		// reads for UPFDJZS.
     		XYinfo pinfo = decordAT003(retMsg1);	     		
    		if (pinfo.bval) {	
    			Message msg00 = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("sfzmhm", pinfo.sfzmhm);
                bundle.putString("xymc", pinfo.xymc);
                bundle.putString("jobtype", pinfo.jobtype);
                bundle.putString("pxnf", pinfo.pxnf);
                bundle.putString("price", pinfo.price);
                bundle.putString("all_time", pinfo.all_time);
                bundle.putString("xybm", pinfo.xybm);
                bundle.putString("zzbm", pinfo.zzbm);
                bundle.putString("zfok", pinfo.zfok);        
                bundle.putString("xyxb", pinfo.xyxb);  
                
                msg00.setData(bundle);    			
                msg00.what=R.id.UPFDJZS;     
                activity.localhandler.sendMessage(msg00);
    		} else {
     			activity.localhandler.obtainMessage(R.id.add_list, 0, 0,pinfo.msg).sendToTarget();
    		}
     	} else {
    		activity.localhandler.obtainMessage(R.id.add_list, 0, 0,"订单查询失败").sendToTarget();
    	} 
        bVal3 = true;
     	break;     
    default:
        break;
    }
  }
  
  /**
   * Pull-parses the reply as XML, matching tag names case-insensitively. A later tag with the same
   * name overwrites the earlier value, so with duplicates the last one wins. bval becomes true
   * only when the code text equals "1", ignoring case; a missing code stays "" and gives false.
   * Every field is copied in all branches, so values read before a failure remain in the holder.
   */
  Prepayinfo decordAT001(String info ) {
  	InputStream in1=null;
  	// The bytes are produced with the platform default charset, while setInput below reads them as
  	// UTF-8.
  	in1 = new ByteArrayInputStream(info.getBytes());
   	//获得Pull解析器对象
  	
  	XmlPullParser parser =Xml.newPullParser() ;
  	Prepayinfo uinfo = new Prepayinfo();
  
  	String packageValue="",appId="",partnerId="",prepayId="",msg = "",nonceStr="",timeStamp="",sign="";
  	String code="";     
  	try {
  	//指定解析的文件和编码格式
  	parser.setInput(in1,"UTF-8"); 
  	int eventType = parser.getEventType();//获得事件类型
  	
  	while (eventType != XmlPullParser.END_DOCUMENT) {
  		switch (eventType) {
  			case XmlPullParser.START_DOCUMENT:			
  				break;
  			case XmlPullParser.START_TAG://获标签名			
  				// nextText reads through to the end tag and throws XmlPullParserException if the
  				// element holds child elements.
  				String name = parser.getName();		
  				if (name.equalsIgnoreCase( "appid")) {
  					appId = parser.nextText();		
  				} else if (name.equalsIgnoreCase( "noncestr")) {
  					nonceStr = parser.nextText();	
  				} else if (name.equalsIgnoreCase( "package")) {
  					packageValue = parser.nextText();	
  				} else if (name.equalsIgnoreCase( "prepayid")) {
  					prepayId = parser.nextText();
    			} else if (name.equalsIgnoreCase( "partnerid")) {
  					partnerId = parser.nextText();
   				} else if (name.equalsIgnoreCase( "timestamp")) {
  					timeStamp = parser.nextText();
   				} else if (name.equalsIgnoreCase( "sign")) {
  					sign = parser.nextText();			
  				}else if (name.equalsIgnoreCase( "code")) {
  					code = parser.nextText();			
  				}else if (name.equalsIgnoreCase( "message")) {
  					// URLDecoder turns both "%20" and "+" into a space, so "a+b%21" becomes "a
  					// b!".
  					msg = URLDecoder.decode(parser.nextText(),"UTF-8");			
  				}						
  				break;
  			default:
  				break;
  		}
  		//进入下一个元素
  		eventType = parser.next();
  	}//end while
  	 
  	in1.close();
  	if (code.equalsIgnoreCase("1")) {
   		uinfo.bval = true;
  		uinfo.appId = appId;							
  		uinfo.nonceStr = nonceStr;
  		uinfo.packageValue = packageValue;
  		uinfo.partnerId = partnerId;
  		uinfo.prepayId = prepayId;
  		uinfo.sign = sign;
  		uinfo.timeStamp = timeStamp;
  		uinfo.msg = msg;   		
 
  	} else {
  		uinfo.bval = false;
  		uinfo.appId = appId;							
  		uinfo.nonceStr = nonceStr;
  		uinfo.packageValue = packageValue;
  		uinfo.partnerId = partnerId;
  		uinfo.prepayId = prepayId;
  		uinfo.sign = sign;
  		uinfo.timeStamp = timeStamp;
  		uinfo.msg = msg;
  	}	   	    		    		  		
  	
 } catch (XmlPullParserException e) {
  	e.printStackTrace();
  	uinfo.bval = false;			
 		uinfo.appId = appId;							
 		uinfo.nonceStr = nonceStr;
 		uinfo.packageValue = packageValue;
 		uinfo.partnerId = partnerId;
 		uinfo.prepayId = prepayId;
 		uinfo.sign = sign;
 		uinfo.timeStamp = timeStamp;
 		uinfo.msg = e.getMessage();
         

 } catch (IOException e) {
  	uinfo.bval = false;			
 		uinfo.appId = appId;							
 		uinfo.nonceStr = nonceStr;
 		uinfo.packageValue = packageValue;
 		uinfo.partnerId = partnerId;
 		uinfo.prepayId = prepayId;
 		uinfo.sign = sign;
 		uinfo.timeStamp = timeStamp;
 		uinfo.msg = e.getMessage();
 }
 	return uinfo;
  } 
  
  /**
   * Uses the same parse loop as decordAT001 but keeps only code and message. bval is true only for
   * code "1", and msg is set in every branch.
   */
  Prepayinfo decordAT002(String info) {
  	InputStream in1=null;
  	in1 = new ByteArrayInputStream(info.getBytes());   	
  	XmlPullParser parser =Xml.newPullParser() ;
  	Prepayinfo uinfo = new Prepayinfo();  	
  	String msg = "",code="";     
  	try {
  	//指定解析的文件和编码格式
  	parser.setInput(in1,"UTF-8"); 
  	int eventType = parser.getEventType();//获得事件类型
  	
  	while (eventType != XmlPullParser.END_DOCUMENT) {
  		switch (eventType) {
  			case XmlPullParser.START_DOCUMENT:			
  				break;
  			case XmlPullParser.START_TAG://获标签名			
  				String name = parser.getName();			
  				if (name.equalsIgnoreCase( "code")) {
  					code = parser.nextText();			
  				} else if (name.equalsIgnoreCase( "message")) {
  					msg = URLDecoder.decode(parser.nextText(), "UTF-8");
  				}						
  				break;
  			default:
  				break;
  		}
  		//进入下一个元素
  		eventType = parser.next();
  	}//end while
  	 
  	in1.close();
  	if (code.equalsIgnoreCase("1")) {
  	   		uinfo.bval = true;  		
  	  		uinfo.msg = msg;     		
   	} else {
   		uinfo.bval = false;;
  		uinfo.msg = msg;
  	}	   	
 } catch (XmlPullParserException e) {
  	e.printStackTrace();
  	uinfo.bval = false;	 		
 		uinfo.msg = e.getMessage();         
 } catch (IOException e) {
  	uinfo.bval = false;			
 		uinfo.msg = e.getMessage();
 }
 	return uinfo;
  } 

  /**
   * Inner result holder shared by decordAT001 and decordAT002. decordAT002 fills only bval and
   * msg, so its other fields stay null.
   */
  class  Prepayinfo {
  	String appId=null,partnerId=null,prepayId=null,packageValue=null,msg=null;
  	String nonceStr=null,timeStamp=null,sign=null;
  	boolean bval=false;
  }  

  /**
   * Parses a record reply. Only xymc and message are URL-decoded; the other values are taken as
   * written. On success msg is an empty string and xyxb is filled in. The failure paths keep the
   * other fields already read and set msg to the server's message or the exception text.
   */
  XYinfo decordAT003(String info) {
  	InputStream in1=null;
  	String xybm="",xymc="",jobtype="",sfzmhm="",pxnf="",zzbm="",zfok="",price="",all_time="",xyxb="";
  	in1 = new ByteArrayInputStream(info.getBytes());
   	//获得Pull解析器对象
  	XmlPullParser parser =Xml.newPullParser() ;
  	XYinfo uinfo = new XYinfo();
  	String code="",message="";     
  	
  	try {
  	//指定解析的文件和编码格式
  	parser.setInput(in1,"UTF-8"); 
  	int eventType = parser.getEventType();//获得事件类型
  	
  	while (eventType != XmlPullParser.END_DOCUMENT) {
  		switch (eventType) {
  			case XmlPullParser.START_DOCUMENT:			
  				break;
  			case XmlPullParser.START_TAG://获标签名			
  				String name = parser.getName();			
  				if (name.equalsIgnoreCase( "xymc")) {
  					xymc = URLDecoder.decode(parser.nextText(), "utf-8");			
  				} else if (name.equalsIgnoreCase( "jobtype")) {
  					jobtype = parser.nextText();			
  				} else if (name.equalsIgnoreCase( "sfzmhm")) {
  					sfzmhm = parser.nextText();			
  				} else if (name.equalsIgnoreCase( "xyxb")) {
  					xyxb = parser.nextText();	
  				} else if (name.equalsIgnoreCase( "price")) {
  					price = parser.nextText();			
  				} else if (name.equalsIgnoreCase( "all_time")) {
  					all_time = parser.nextText();			
  				} else if (name.equalsIgnoreCase( "pxnf")) {
  					pxnf = parser.nextText();   				
  				} else if (name.equalsIgnoreCase( "code")) {
  					code = parser.nextText();			
  				} else if (name.equalsIgnoreCase( "xybm")) {
  					xybm = parser.nextText();			
  				} else if (name.equalsIgnoreCase( "zzbm")) {
  					zzbm = parser.nextText();			
  				} else if (name.equalsIgnoreCase( "zfok")) {
  					zfok = parser.nextText();						
  				} else if (name.equalsIgnoreCase( "message")) {
  					message = URLDecoder.decode(parser.nextText(), "utf-8");			
  				}						
  				break;
  			default:
  				break;
  		}
  		//进入下一个元素
  		eventType = parser.next();
  	}//end while
  	 
  	in1.close();
  	if (code.equalsIgnoreCase("1")) {
   		uinfo.bval = true;
   		uinfo.pxnf=pxnf;
  		uinfo.jobtype=jobtype;
  		uinfo.all_time=all_time;
  		uinfo.price=price;
  		uinfo.sfzmhm=sfzmhm;
  		uinfo.xymc=xymc;
  		uinfo.xybm=xybm;
  		uinfo.zzbm=zzbm;
  		uinfo.xyxb = xyxb;
  		uinfo.zfok=zfok;
  		uinfo.msg="";
  	} else {
  		uinfo.bval = false;
   		uinfo.pxnf=pxnf;
  		uinfo.jobtype=jobtype;
  		uinfo.all_time=all_time;
  		uinfo.price=price;
  		uinfo.sfzmhm=sfzmhm;
  		uinfo.xymc=xymc;
  		uinfo.xybm=xybm;
  		uinfo.zzbm=zzbm;
  		uinfo.zfok=zfok;
  		uinfo.msg=message;  		
  	}	   	    		    		  		
  	
 } catch (XmlPullParserException e) {
  	e.printStackTrace();
  	uinfo.bval = false;
    uinfo.pxnf=pxnf;
	uinfo.jobtype=jobtype;
	uinfo.all_time=all_time;
	uinfo.price=price;
	uinfo.sfzmhm=sfzmhm;
	uinfo.xymc=xymc;
	uinfo.xybm=xybm;
	uinfo.zzbm=zzbm;
	uinfo.zfok=zfok; 	
  	uinfo.msg = e.getMessage();
        

 } catch (IOException e) {
    	uinfo.bval = false;
        uinfo.pxnf=pxnf;
    	uinfo.jobtype=jobtype;
	    uinfo.all_time=all_time;
	    uinfo.price=price;
	    uinfo.sfzmhm=sfzmhm;
	    uinfo.xymc=xymc;
	    uinfo.xybm=xybm;
	    uinfo.zzbm=zzbm;
	    uinfo.zfok=zfok;
	    uinfo.msg = e.getMessage();   
 }

 	return uinfo;
  } 

  /**
   * Inner result holder for decordAT003. Any field whose tag never appears keeps the "" it was
   * given before parsing, not null, once the method has run.
   */
  class  XYinfo {
  	String pxnf=null,jobtype=null,price=null,all_time=null,msg=null;
  	String sfzmhm=null,xymc=null,xybm=null,zzbm=null,zfok=null,xyxb=null;
  	boolean bval=false;
  }

}
