package com.midador.request;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Delivers the request timeout. The weak reference lets a finished request be collected while a
 * message is still queued.
 */
class TimeoutHandler extends Handler {
	private final WeakReference owner;
	static final int MESSAGE_TIMEOUT = 1;
	
	/**
	 * Handler() binds to the creating thread's Looper, so requests must be built on a thread that
	 * has one.
	 */
	TimeoutHandler(BaseRequest request) {
		owner = new WeakReference(request);
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Get a strong reference to avoid being GC'd while the code is running
		BaseRequest request = (BaseRequest)owner.get();
		if (request != null) {
			switch (msg.what) {
				case MESSAGE_TIMEOUT:
					// The -202 broadcast goes out only if the worker has not already sent its
					// result. sendResult then cancels the request.
					request.resultCode = -202;
					if (!request.cancelled) {
						request.sendResult();
					}
					break;
			}
		}
	}
}
