/*
 * Shows a modal spinner dialog styled with BTProgressDialog.
 */
package com.midador.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.midador.languagematcher.R;

public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.BTProgressDialog);
	}
	
	/**
	 * Builds, configures and shows the dialog in one call, with a wrap-sized ProgressBar as its
	 * content, and returns it so the caller can dismiss it later.
	 */
	public static LoadingDialog show(Context context, CharSequence title, 
		CharSequence message, boolean indeterminate, boolean cancelable,
		DialogInterface.OnCancelListener cancelListener) {
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		
		ProgressBar progressBar = new ProgressBar(context);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.addContentView(progressBar, params);
		
		dialog.show();
		return dialog;
	}
	
}
