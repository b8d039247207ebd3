/*
 * Walks a view tree depth first and gives each TextView the font from the map that matches its
 * current weight.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

public class FontUtils {

	/**
	 * Gives every text in the view the product's font: "bold" for bold text, else "normal".
	 */
	public static void setCustomFont(View view, Map<String, Typeface> fonts) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// A view with no typeface counts as normal.
			boolean bold = text.getTypeface() != null && text.getTypeface().isBold();
			Typeface font = fonts.get(bold ? "bold" : "normal");
			// A missing map entry leaves the view's font unchanged.
			if (font != null) {
				text.setTypeface(font);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setCustomFont(group.getChildAt(i), fonts);
			}
		}
	}
}
