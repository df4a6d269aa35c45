package com.midador.request;

import android.content.Context;

import com.midador.core.MidadorDbHelper;

/**
 * Base request whose precondition result is simply what execute() returns.
 */
public abstract class ServerRequest extends BaseRequest {
	public ServerRequest(Context context, MidadorDbHelper callback) {
		super(context, callback);
	}
	
	public ServerRequest(Context context, MidadorDbHelper callback,
			boolean withTimeout) {
		super(context, callback, withTimeout);
	}
	
	@Override
	protected boolean checkPreconditions() {
		return execute();
	}
}
