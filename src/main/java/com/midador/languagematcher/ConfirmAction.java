/*
 * Callback run after the confirm dialog's OK button has dismissed it.
 */
package com.midador.languagematcher;

public interface ConfirmAction {
	public void onConfirm();
}
