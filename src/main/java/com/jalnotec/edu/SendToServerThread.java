/*
 * Hosts a study screen's send handler on its own Looper thread. The handler is built on this
 * thread, and callers on other threads get it through getHandler. A latch blocks them until it
 * exists. After that, all work posted to the handler runs here in order.
 */
package com.jalnotec.edu;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

/**
 * The send thread of a study screen: runs a Looper and builds the screen's SendToServerHandler* on
 * it, so the handler's blocking socket and HTTP work stays off the UI thread. R.id.quit to the
 * handler stops it.
 */
public final class SendToServerThread<H extends Handler> extends Thread {
	private final Supplier<H> factory;
	private final CountDownLatch ready = new CountDownLatch(1);
	private H handler;

	SendToServerThread(Supplier<H> factory) {
		this.factory = factory;
	}

	@Override
	public void run() {
		// Looper.prepare must run before the factory, because a Handler built without an argument
		// binds to the current thread's looper.
		Looper.prepare();
		handler = factory.get();
		// Counting down only after the handler is assigned makes the assignment visible to threads
		// returning from await.
		ready.countDown();
		Looper.loop();
	}

	/** The handler, once the thread has built it. */
	public H getHandler() {
		try {
			ready.await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the handler is returned as is, which is null if
			// the thread has not built it yet.
			Thread.currentThread().interrupt();
		}
		return handler;
	}
}
