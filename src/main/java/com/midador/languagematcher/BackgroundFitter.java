/*
 * Runs after the view is laid out and gives it a gradient background sized to its larger side.
 */
package com.midador.languagematcher;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.midador.core.AppUtils;

class BackgroundFitter implements Runnable {
	
	final BaseActivity owner;
	final View target;

	BackgroundFitter(BaseActivity owner, View target) {
		this.owner = owner;
		this.target = target;
	}

	@Override
	public void run() {
		int size;
		// Picks the larger of height and width, so a 300x500 view gives 500.
		size = target.getHeight() > target.getWidth() ? target.getHeight() : target.getWidth();
		Drawable drawable = AppUtils.createGradientDrawable(size);
		target.setBackgroundDrawable(drawable);
	}
}
