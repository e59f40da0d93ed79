package com.melsavik.workoutlog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of icon and label for the option dialogs. icons and labels are parallel: icons[i] is the
 * drawable resource id (resolved by the caller from a theme attribute) shown beside labels[i].
 */
public class OptionDialogAdaptor extends ArrayAdapter<String> {

	private final Activity mActivity;
	private final Integer[] mIcons;
	private final String[] mLabels;

	public OptionDialogAdaptor(Activity activity, Integer[] icons, String[] labels) {
		super(activity, R.layout.optiondialogadaptorrow, labels);
		mActivity = activity;
		mIcons = icons;
		mLabels = labels;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(mActivity).inflate(R.layout.optiondialogadaptorrow, parent, false);
		}
		((ImageView) row.findViewById(R.id.icon)).setImageResource(mIcons[position]);
		((TextView) row.findViewById(R.id.label)).setText(mLabels[position]);
		return row;
	}
}
