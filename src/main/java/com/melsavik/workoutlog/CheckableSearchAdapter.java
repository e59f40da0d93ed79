package com.melsavik.workoutlog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * SearchAdapter whose rows carry a check box, checked when the row's name is in selected. The
 * caller owns selected and toggles it on click; the box is redrawn from it on every bind.
 */
public class CheckableSearchAdapter extends SearchAdapter {

	private final ArrayList<String> mSelected;

	public CheckableSearchAdapter(Context context, ArrayList<String> items, ArrayList<String> selected,
								  ListView listView, LinearLayout searchLoading) {
		super(context, items, null, listView, searchLoading);
		mSelected = selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: mInflater.inflate(R.layout.checkablesearchadapterrow, parent, false);
		String name = mItems.get(getItemPosition(position));
		((TextView) row.findViewById(R.id.text)).setText(name);
		((CheckBox) row.findViewById(R.id.checkbox)).setChecked(mSelected.contains(name));
		return row;
	}
}
