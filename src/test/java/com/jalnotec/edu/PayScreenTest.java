/*
 * Covers the pay screen against canned ServerTest replies. It checks the at003 display rules and
 * the at001 order handed to PermissionAcitivity.PaymentService. It also checks the at002 check
 * after wxpay_ok, and the Toasts for cancelled, failed and refused steps. Each start builds a new
 * GetPayInfoActivity with the same ID, which sends at003 at once.
 */
package com.jalnotec.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.arcsoft.sdk_demo.PermissionAcitivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The pay screen's requests, replies and the hand-off to the payment service. */
@RunWith(RobolectricTestRunner.class)
public class PayScreenTest extends ServerTest {

	static String payInfo(String jobtype, String zzbm, String zfok) {
		// This builds an at003 reply; jobtype, zzbm and zfok are the fields whose values change
		// what the screen shows.
		return "<xml><code>1</code><sfzmhm>" + StartTest.SFZMHM + "</sfzmhm><xymc>%E5%BC%A0%E4%B8%89</xymc>"
				+ "<xyxb>男</xyxb><jobtype>" + jobtype + "</jobtype><pxnf>2026</pxnf><price>3000</price>"
				+ "<all_time>60</all_time><xybm>A1</xybm><zzbm>" + zzbm + "</zzbm><zfok>" + zfok + "</zfok></xml>";
	}

	static GetPayInfoActivity start() {
		// The ID is passed as the sfzmhm extra, because the screen reads it from the Intent and
		// sends it in every request.
		return Robolectric.buildActivity(GetPayInfoActivity.class, new Intent().putExtra("sfzmhm", StartTest.SFZMHM))
				.setup().get();
	}

	static void awaitToast(String text) {
		// Waits until the most recent Toast has exactly this text.
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void payInfoIsShownWithItsRules() {
		// zzbm "1" and zfok "1" give self-enrolled and paid; the hours line shows all_time.
		replies.put("pay/at003", payInfo("C1", "1", "1"));
		GetPayInfoActivity activity = start();
		await(() -> activity.text_sfzmhm.length() > 0);
		assertEquals("身份证号:" + StartTest.SFZMHM, activity.text_sfzmhm.getText().toString());
		assertEquals("学员姓名:张三", activity.text_xymc.getText().toString());
		assertEquals("学员性别:男", activity.text_xyxb.getText().toString());
		assertEquals("培训类型:C1", activity.text_pxcx.getText().toString());
		assertEquals("培训费用:3000元", activity.text_price.getText().toString());
		assertEquals("培训课时:60", activity.text_alltime.getText().toString());
		assertEquals("报名方式:自主报名", activity.text_tip_bmfs.getText().toString());
		assertEquals("支付状态:已经支付", activity.text_tip_zfzt.getText().toString());
		assertEquals("3000", activity.price);

		// A job type containing 租 leaves the hours line empty; zzbm "0" and an empty zfok give
		// school-enrolled and unpaid.
		replies.put("pay/at003", payInfo("C1租车", "0", ""));
		GetPayInfoActivity rented = start();
		await(() -> rented.text_sfzmhm.length() > 0);
		assertEquals("", rented.text_alltime.getText().toString());
		assertEquals("报名方式:驾校报名", rented.text_tip_bmfs.getText().toString());
		assertEquals("支付状态:尚未支付", rented.text_tip_zfzt.getText().toString());
	}

	@Test
	public void prepayIsHandedToThePaymentServiceWhichAnswersUnpaid() {
		replies.put("pay/at001", "<xml><code>1</code><appid>wx1</appid><noncestr>n1</noncestr><package>Sign=WXPay</package>"
				+ "<partnerid>p1</partnerid><prepayid>wx20261215</prepayid><timestamp>1700000000</timestamp><sign>s1</sign></xml>");
		// Cleared first, so the await below only sees the order from this click.
		PermissionAcitivity.PaymentService.lastOrder = null;
		GetPayInfoActivity activity = start();
		activity.findViewById(R.id.btn_pay).performClick();
		await(() -> PermissionAcitivity.PaymentService.lastOrder != null);
		Bundle order = PermissionAcitivity.PaymentService.lastOrder;
		assertEquals("wx20261215", order.getString("prepayId"));
		assertEquals("Sign=WXPay", order.getString("packageValue"));
		assertEquals("1700000000", order.getString("timeStamp"));
		assertEquals("sfzmhm=" + StartTest.SFZMHM, requests.get("pay/at001"));
		// at002 is only sent once the service reports success, so an order alone must not trigger
		// a check.
		assertFalse(requests.containsKey("pay/at002"));
	}

	@Test
	public void paidOrderIsCheckedAndLeadsBackToTheMainScreen() {
		replies.put("pay/at002", "<xml><code>1</code><message>%E5%B7%B2%E6%94%AF%E4%BB%98</message></xml>");
		GetPayInfoActivity activity = start();
		// Simulates the service's success message; the screen then sends at002.
		activity.localhandler.obtainMessage(R.id.wxpay_ok).sendToTarget();
		awaitToast("已支付");
		assertTrue(activity.isFinishing());

		// With code 0 the message is still shown, but the screen stays open.
		replies.put("pay/at002", "<xml><code>0</code><message>%E6%9C%AA%E6%94%AF%E4%BB%98</message></xml>");
		GetPayInfoActivity unpaid = start();
		unpaid.localhandler.obtainMessage(R.id.wxpay_ok).sendToTarget();
		awaitToast("未支付");
		assertFalse(unpaid.isFinishing());
	}

	@Test
	public void cancelledFailedAndRefusedPaymentsAreShown() {
		GetPayInfoActivity activity = start();
		// With no at003 reply set, the start itself ends in the query-failure Toast.
		awaitToast("订单查询失败");
		activity.localhandler.obtainMessage(R.id.wxpay_cancle, "支付已取消").sendToTarget();
		awaitToast("支付已取消");
		activity.localhandler.obtainMessage(R.id.wxpay_error, "支付出错").sendToTarget();
		awaitToast("支付出错");
		activity.findViewById(R.id.btn_pay).performClick();
		awaitToast("订单预支付失败");
		// A failed query leaves the info fields empty.
		assertEquals("", activity.text_sfzmhm.getText().toString());
		// a refused prepay shows the server's message and hands nothing on
		replies.put("pay/at001", "<xml><code>0</code><message>%E8%AE%A2%E5%8D%95%E5%B7%B2%E5%85%B3%E9%97%AD</message></xml>");
		// lastOrder is reset here so the assertNull below proves this refused prepay reached
		// nothing.
		PermissionAcitivity.PaymentService.lastOrder = null;
		activity.findViewById(R.id.btn_pay).performClick();
		awaitToast("订单已关闭");
		assertNull(PermissionAcitivity.PaymentService.lastOrder);

		// A refused at003 shows the server's message on the new screen.
		replies.put("pay/at003", "<xml><code>0</code><message>%E6%97%A0%E6%AD%A4%E5%AD%A6%E5%91%98</message></xml>");
		start();
		awaitToast("无此学员");
		// The earlier screen is untouched by the new one's refusal.
		assertFalse(activity.isFinishing());
	}
}
