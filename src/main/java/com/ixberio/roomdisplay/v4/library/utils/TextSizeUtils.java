/*
 * Walks a view tree depth first and multiplies each TextView's text size by a factor.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextSizeUtils {

	/**
	 * Scales every text in the view by the factor.
	 */
	public static void setCustomSize(View view, float factor, Context context) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Sizes are read and written in pixels, so no unit conversion alters the factor. Each
			// call multiplies again, so two calls with 1.5 give 2.25 times the size.
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * factor);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setCustomSize(group.getChildAt(i), factor, context);
			}
		}
	}
}
