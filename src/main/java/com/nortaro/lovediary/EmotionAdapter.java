/*
 * Offers a grid of six emotion icons: getItem builds a drawable name from the position and getView
 * resolves that same name with getIdentifier, so the icon shown and the string a diary stores come
 * from one place.
 */
package com.nortaro.lovediary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * The emotion grid. Each item is a drawable name such as "drawable/smile_1", the form the diary
 * stores and getIdentifier resolves.
 */
public class EmotionAdapter extends BaseAdapter {

	private static final int EMOTION_COUNT = 6;
	private final Context context;

	public EmotionAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return EMOTION_COUNT;
	}

	@Override
	public Object getItem(int position) {
		// Positions count from 0 and the drawables from 1: position 3 gives "drawable/smile_4".
		return "drawable/smile_" + (position + 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		// A recycled view keeps its size and only gets a new image.
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new GridView.LayoutParams(64, 64));
		}
		imageView.setImageResource(context.getResources().getIdentifier((String) getItem(position), null,
				context.getPackageName()));
		return imageView;
	}
}
