/*
 * Adapts a fixed Smiley array to a grid of ImageViews. A position is both the array index and the
 * item id, and each cell shows the smiley's drawable resource id on a shared background.
 */
package com.welmelin.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belrito.android.common.R;
import com.welmelin.android.common.bo.Smiley;

/**
 * Shows each smiley's image in the smileys grid; the items are the Smiley objects.
 */
public class SmileyAdapter extends BaseAdapter {

	private Context context;
	private Smiley[] smileys;

	public SmileyAdapter(Context context, Smiley[] smileys) {
		this.context = context;
		this.smileys = smileys;
	}

	@Override
	public int getCount() {
		return smileys.length;
	}

	@Override
	public Object getItem(int position) {
		return smileys[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		// A recycled view already carries the background, so only new views set it; the image is
		// set again for every position.
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setBackgroundResource(R.drawable.smiley_item_background);
		}
		imageView.setImageResource(smileys[position].getDrawableResId());
		return imageView;
	}
}
