/*
 * Runs checkPreconditions on the worker thread, then sends the result unless the request was
 * cancelled meanwhile.
 */
package com.midador.request;

class BaseRequestRunner implements Runnable {
	final BaseRequest owner;

	BaseRequestRunner(BaseRequest owner) {
		this.owner = owner;
	}

	public void run() {
        owner.checkPreconditions();
        if (!owner.cancelled) {
			owner.sendResult();
		}
	}
}
