/*
 * Turns result messages into screen updates for one GetPayInfoActivity, and runs on whatever
 * looper it was created on. A UPFDJZS message carries a record in its Bundle under string keys.
 * The handler copies each value into a field of the activity and writes a labelled string into the
 * matching view. The wxpay_ok code calls checkPayResulr on the activity. The wxpay_cancle,
 * wxpay_error and add_list codes each cast message.obj to String and pass it to errmsg.
 */
package com.jalnotec.edu;

import android.os.Handler;
import android.os.Message;

public final class GetPayInfoHandler extends Handler {

  private static final String TAG = GetPayInfoHandler.class.getSimpleName();

  private final GetPayInfoActivity activity;

  public GetPayInfoHandler(GetPayInfoActivity  activityin) {
    this.activity = activityin;
  }

  @Override
  public void handleMessage(Message message) {
 
    switch (message.what) {
    case R.id.UPFDJZS:     	  
    	String sfzmhm = null,xymc=null,jobtype=null,pxnf=null,price=null,all_time=null,xybm=null,zzbm=null,zfok=null,xyxb=null;
    	sfzmhm= message.getData().getString("sfzmhm");
    	xymc = message.getData().getString("xymc");
    	jobtype = message.getData().getString("jobtype");
    	pxnf = message.getData().getString("pxnf");
    	price = message.getData().getString("price");
    	all_time = message.getData().getString("all_time");
    	xybm = message.getData().getString("xybm");
        xyxb = message.getData().getString("xyxb"); 
    	zzbm = message.getData().getString("zzbm");
    	zfok = message.getData().getString("zfok");
    
    	activity.sfzmhm = sfzmhm;
    	activity.xymc = xymc;
    	// The Bundle value under the key jobtype is stored in the activity's pxcx field and shown
    	// in text_pxcx.
    	activity.pxcx = jobtype;
    	activity.pxnf = pxnf;
    	activity.price = price;
    	activity.alltime = all_time;
    	activity.xybm = xybm; 
    	activity.zzbm = zzbm;
    	activity.zfok = zfok;
    	activity.xyxb = xyxb;
    	
    	activity.text_sfzmhm.setText("身份证号:"+sfzmhm);
    	activity.text_xymc.setText("学员姓名:"+xymc);
    	activity.text_xyxb.setText("学员性别:"+xyxb);
    	activity.text_pxcx.setText("培训类型:"+jobtype);
    	activity.text_pxnf.setText("培训年份:"+pxnf);
    	activity.text_price.setText("培训费用:"+price+"元");   
    	// If jobtype contains either of these two characters, the hours label is blanked instead
    	// of showing all_time.
    	if (jobtype.contains("租") || jobtype.contains("网"))
    		activity.text_alltime.setText("");
    	else
    		activity.text_alltime.setText("培训课时:"+all_time);
    	activity.text_xybm.setText("学员序号:"+xybm);         
     	// Only the exact string "1" selects the first label text; any other value, such as "0" or
     	// "2", gets the second. The same rule holds for zfok below.
     	if (zzbm.equals("1"))
    		activity.text_tip_bmfs.setText("报名方式:自主报名");  
     	else
    		activity.text_tip_bmfs.setText("报名方式:驾校报名"); 
    	if (zfok.equals("1"))
    		activity.text_tip_zfzt.setText("支付状态:已经支付");
     	else
    		activity.text_tip_zfzt.setText("支付状态:尚未支付");
      	
    	break; 
    case R.id.wxpay_ok: 
        activity.checkPayResulr();
        break;
    case R.id.wxpay_cancle:   
    	activity.errmsg((String)message.obj);
        break;
    case R.id.wxpay_error:   
    	activity.errmsg((String)message.obj);
        break;    
    case R.id.add_list:   
    	activity.errmsg((String)message.obj);
        break;     
    default:
        break;
    }
  }

}
