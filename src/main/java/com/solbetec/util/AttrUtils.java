package com.solbetec.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Reads values of theme attributes (android.R.attr.colorPrimary, the file selector's own attrs)
 * from the context's theme.
 */
public class AttrUtils {

	/**
	 * The colour the theme sets for attr, or 0 when it sets none.
	 */
	public static int getColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The resource id the theme sets for attr, or 0 when it sets none.
	 */
	public static int getResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The drawable the theme sets for attr, or null when it sets none.
	 */
	public static Drawable getDrawable(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getDrawable(0);
		} finally {
			a.recycle();
		}
	}
}
