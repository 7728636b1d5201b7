/*
 * Resolves image sources in Html-parsed text to smiley drawables. Each source is looked up as a
 * key through SmileyHelper, and a match is sized as a square of the twenty_sp dimension. Unknown
 * keys return null.
 */
package com.welmelin.android.common.window;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.belrito.android.common.R;
import com.welmelin.android.common.bo.Smiley;
import com.welmelin.android.common.util.SmileyHelper;

public class SmileyImageGetter implements Html.ImageGetter {
	private Context context = null;
	private int twenty_sp;

	public SmileyImageGetter(Context context) {
		this.context = context;
		// getDimension returns pixels as a float, and the cast truncates them.
		twenty_sp = (int) (context.getResources().getDimension(R.dimen.twenty_sp));
	}

	@Override
	public Drawable getDrawable(String source) {
		Drawable smileDrawable = null;
		Smiley smiley = SmileyHelper.findSimelyByKey(source);
		if (smiley != null) {
			smileDrawable = context.getResources().getDrawable(smiley.getDrawableResId());
			smileDrawable.setBounds(0, 0, twenty_sp, twenty_sp);
		}
		return smileDrawable;
	}

}
