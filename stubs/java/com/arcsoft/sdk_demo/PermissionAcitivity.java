/*
 * Stand-in of outside code (stubs/): the screen that takes the prepay order and hands it to the
 * payment service. The payment service is not rebuilt: its stand-in keeps the order and answers
 * unpaid, so nothing here ever reports a payment.
 */
package com.arcsoft.sdk_demo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.jalnotec.edu.R;

public final class PermissionAcitivity {

	/** Takes update_xyzp with the prepay fields in its data. */
	public static Handler localhandler = new Handler(Looper.getMainLooper(), message -> {
		if (message.what == R.id.update_xyzp) {
			PaymentService.pay(message.getData());
		}
		return true;
	});

	private PermissionAcitivity() {
	}

	/** Stand-in of the payment service. */
	public static final class PaymentService {
		/** The last order handed in, or null. */
		public static Bundle lastOrder;

		private PaymentService() {
		}

		/** Keeps the order; the answer is always unpaid (false). */
		public static boolean pay(Bundle order) {
			lastOrder = order;
			return false;
		}
	}
}
