package com.melsavik.workoutlog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Filterable list of names (exercises, categories, routines). The rows shown are a filtered view
 * of the full list; getItemPosition maps a shown row back to its index in the full list, which
 * indexes the caller's parallel lists (ids, types). lastCompleted, when not null, lines up with
 * the names and is shown as a second line. When a list view and a loading panel are given, the
 * first filter result shows the list and hides the panel.
 */
public class SearchAdapter extends BaseAdapter implements Filterable {

	protected final LayoutInflater mInflater;
	protected final ArrayList<String> mItems;
	private final ArrayList<String> mLastCompleted;
	private final ListView mListView;
	private final LinearLayout mSearchLoading;
	/** Indexes into mItems of the rows currently shown. */
	private ArrayList<Integer> mShown = new ArrayList<>();

	public SearchAdapter(Context context, ArrayList<String> items) {
		this(context, items, null, null, null);
	}

	public SearchAdapter(Context context, ArrayList<String> items, ArrayList<String> lastCompleted) {
		this(context, items, lastCompleted, null, null);
	}

	public SearchAdapter(Context context, ArrayList<String> items, ArrayList<String> lastCompleted,
						 ListView listView, LinearLayout searchLoading) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
		mLastCompleted = lastCompleted;
		mListView = listView;
		mSearchLoading = searchLoading;
		for (int i = 0; i < items.size(); i++) {
			mShown.add(i);
		}
	}

	public int getItemPosition(int position) {
		return mShown.get(position);
	}

	@Override
	public int getCount() {
		return mShown.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(mShown.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: mInflater.inflate(R.layout.searchadapterrow, parent, false);
		int index = mShown.get(position);
		((TextView) row.findViewById(R.id.text)).setText(mItems.get(index));
		TextView second = row.findViewById(R.id.lastCompleted);
		if (mLastCompleted != null) {
			second.setText(mLastCompleted.get(index));
			second.setVisibility(View.VISIBLE);
		} else {
			second.setVisibility(View.GONE);
		}
		return row;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				String search = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
				ArrayList<Integer> shown = new ArrayList<>();
				for (int i = 0; i < mItems.size(); i++) {
					if (mItems.get(i).toLowerCase(Locale.getDefault()).contains(search)) {
						shown.add(i);
					}
				}
				FilterResults results = new FilterResults();
				results.values = shown;
				results.count = shown.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				mShown = (ArrayList<Integer>) results.values;
				notifyDataSetChanged();
				if (mListView != null) {
					mSearchLoading.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
			}
		};
	}
}
