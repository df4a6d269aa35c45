/*
 * Base for requests with no checks of their own. Both constructors pass straight through to
 * BaseRequest, one with a withTimeout flag, and checkPreconditions returns execute().
 */
package com.midador.request;

import android.content.Context;

import com.midador.core.MidadorDbHelper;

public abstract class ServerRequest extends BaseRequest {
	public ServerRequest(Context context, MidadorDbHelper dbHelper) {
		super(context, dbHelper);
	}
	
	public ServerRequest(Context context, MidadorDbHelper dbHelper,
			boolean withTimeout) {
		super(context, dbHelper, withTimeout);
	}
	
	@Override
	protected boolean checkPreconditions() {
		return execute();
	}
}
