/*
 * Concrete AbstractImageWithDropDown whose themed-background hook returns null. The one-argument
 * constructor passes null attributes to the two-argument base constructor.
 */
package com.ixrelin.library.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ImageWithDropDown extends AbstractImageWithDropDown {

	public ImageWithDropDown(Context context) {
		super(context, null);
	}
	
	public ImageWithDropDown(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageWithDropDown(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Drawable getThemedBackgroundDrawable() {
		return null;
	}
}
