/*
 * Applies typefaces from a static table keyed by an int font type, either to one TextView or to
 * several TextViews found by id under a parent view. Type 1 is the only key filled, and it is the
 * default for the overloads that take no type. Any other key logs an error and leaves the views
 * unchanged.
 */
package com.dalrotor.scannertool.locker;

import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.util.ResourceUtil;

public class FontManager {

	private static final SparseArray<Typeface> fontTypefaces = new SparseArray<Typeface>() {{
		put(1, ResourceUtil.getFontProductSansRegular());
	}};
	
	public static void setFontType(TextView view) {
		setFontType(view, 1);
	}
	
	public static void setFontType(TextView view, int fontType) {
		// A null view is ignored silently, before the font lookup, so no error is logged for it.
		if (view != null) {
			Typeface tf = fontTypefaces.get(fontType);
			if (tf == null) {
				Logger.error(new Exception("unsupported font type"));
			} else {
				view.setTypeface(tf);
			}
		}
	}
	
	public static void setFontTypeTransation(View view, int[] viewids) {
		setFontTypeTransation(view, viewids, 1);
	}
	
	public static void setFontTypeTransation(View view, int[] viewids, int fontType) {
		if (view == null) {
			return;
		}
		Typeface tf = fontTypefaces.get(fontType);
		if (tf == null) {
			Logger.error(new Exception("unsupported font type"));
			return;
		}
		
		for (int id : viewids) {
			TextView v = (TextView) view.findViewById(id);
			v.setTypeface(tf);
		}
	}
}
