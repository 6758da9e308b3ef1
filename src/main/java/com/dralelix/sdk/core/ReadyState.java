package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * State that forwards the unit traffic to the session on its own handler thread.
 */
class ReadyState extends UnitState {
	/** A Handler-Thread where {@link Runnable}-s are queued */
	private HandlerThread handlerThread = new HandlerThread("com.dralelix.sdk.core.ReadyState.mHandlerThread");
	/** The Handler that enqueues the {@link Runnable}-s to be processed by the {@link #handlerThread} */
	private Handler handler;

	ReadyState(UnitSession unitSession) {
		super(unitSession);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		post(new Runnable() {
			@Override
			public void run() { session.onReady(); }
		});
	}

	@Override
	boolean postUnitCommand(final ChannelPacket packet) { return post(new Runnable() { @Override public void run() { session.handleCommand(packet); } }); }
	@Override
	boolean quitThread() {
		boolean ret = handlerThread.quit();
		handler = null;
		return ret;
	}
	@Override
	boolean postUnitEvent(final RawPacket packet) { return post(new Runnable() { @Override public void run() { session.handleEvent(packet); } }); }
	@Override
	boolean postUnitMessage(final RawDataMessage packet) { return post(new Runnable() { @Override public void run() { session.handleMessage(packet); } }); }
	@Override
	boolean postUnitNotification(final Packet2 packet) { return post(new Runnable() { @Override public void run() { session.handleNotification(packet); } }); }
	
	private boolean post(Runnable runnable) {
		Handler current = handler;
		if(current != null) return current.post(runnable);
		else return false;
	}
}
