/*
 * Turns each map from the list into a list_diary_row view, reusing the recycled row when one is
 * passed in. Every field is read by string key, so the keys here ("id", "title", "Date", "Smile",
 * "description") must match the maps' builder exactly, case included. getItem hands out the whole
 * map, and getItemId its "id", which list clicks receive as the row id.
 */
package com.nortaro.lovediary;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The rows of the diary list, one per map built by ListDiaryActivity.loadDiaryList: title, date and
 * time, emotion icon and the start of the content. getItemId is the diary's id.
 */
public class RecordAdapter extends BaseAdapter {

	private static final int CONTENT_PREVIEW_LENGTH = 50;
	private final Context context;
	private final List<HashMap<String, Object>> items;
	private final LayoutInflater inflater;

	/**
	 * The list view is not kept; the context resolves drawables and the time format.
	 */
	public RecordAdapter(Context context, List<HashMap<String, Object>> items, Activity activity, ListView listView) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (Integer) items.get(position).get("id");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_diary_row, parent, false);
		HashMap<String, Object> item = items.get(position);

		((TextView) convertView.findViewById(R.id.txtRowTitle)).setText((String) item.get("title"));

		// "Date" is in seconds; shown as M/D/YYYY and the time, like the detail screen.
		Calendar calendar = Calendar.getInstance();
		// Seconds times 1000 in long arithmetic, so large values don't overflow; a missing "Date"
		// throws NullPointerException on unboxing.
		calendar.setTimeInMillis((Long) item.get("Date") * 1000);
		((TextView) convertView.findViewById(R.id.txtRowDate)).setText(new StringBuilder()
				.append(calendar.get(Calendar.MONTH) + 1).append("/")
				.append(calendar.get(Calendar.DAY_OF_MONTH)).append("/")
				.append(calendar.get(Calendar.YEAR)).append(" ")
				.append(android.text.format.DateFormat.getTimeFormat(context).format(calendar.getTime())));

		// A null emotion sets resource 0, which clears any icon left from a recycled row.
		String smile = (String) item.get("Smile");
		((ImageView) convertView.findViewById(R.id.imgRowEmotion)).setImageResource(smile == null ? 0
				: context.getResources().getIdentifier(smile, null, context.getPackageName()));

		String content = (String) item.get("description");
		// Only text over 50 characters is cut: 60 characters show the first 50 plus "...", 50 or
		// fewer show as is.
		if (content != null && content.length() > CONTENT_PREVIEW_LENGTH)
			content = content.substring(0, CONTENT_PREVIEW_LENGTH) + "...";
		((TextView) convertView.findViewById(R.id.txtRowContent)).setText(content);
		return convertView;
	}
}
