package com.midador.codes;

import com.midador.languagematcher.R;

/**
 * Drawable ids the locale helpers fall back to.
 */
public final class DrawableIds {
	public static final int f_none = R.drawable.f_none;
}
