/*
 * Supplies the rows of the routine list, where each entry of fetch is one exercise row. A row
 * shows the exercise name, an optional last-completed line and a link marker. The second
 * constructor also takes lastCompleted, which is read at the same index as fetch. When it is
 * given, it must hold one string per row in the same order. RoutineActivity builds both lists in
 * one pass over its query.
 */
package com.melsavik.workoutlog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class RoutineAdapter extends BaseAdapter {


	private Context mContext;
	private ArrayList<String[]> fetch = new ArrayList<String[]>();
	private int resource; //list view row layout resource
	private LayoutInflater inflater;
	/**
	 * When null, the second line is hidden for every row.
	 */
	ArrayList<String> lastCompleted = null;

	public RoutineAdapter(Context context, int resource, ArrayList<String[]> fetch){
		mContext = context;
		this.resource = resource;
		inflater = LayoutInflater.from(context); //inflate listview layout (defined by resource param)
		this.fetch = fetch; //set the adapters storage arrayList
	}


	public RoutineAdapter(Context context, int resource, ArrayList<String[]> fetch, ArrayList<String> lastCompleted){
		mContext = context;
		this.resource = resource;
		inflater = LayoutInflater.from(context);
		this.fetch = fetch;
		this.lastCompleted = lastCompleted;
	}

	@Override
	public int getCount() {
		return fetch.size();
	}

	@Override
	public Object getItem(int position) {
		return fetch.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// A new row is inflated on every call, so convertView is never reused.
		v = inflater.inflate(resource, null);
		TextView line1 = (TextView) v.findViewById(R.id.title); //Exercise Name
		TextView line2 = (TextView) v.findViewById(android.R.id.text2); //Last completed
		line1.setText(fetch.get(position)[0]);
		if(lastCompleted != null){
			// An empty string hides the line for that row only.
			if(lastCompleted.get(position).equals("")) {
				line2.setVisibility(View.GONE);
			}else {
				line2.setText(lastCompleted.get(position));
			}
		}else{
			line2.setVisibility(View.GONE);
		}
		viewHolder holder = new viewHolder();
		v.setTag(holder);

		// Element 5, filled from the position column, picks the link marker. "none" hides it,
		// "top" and "bottom" choose the end pieces, and any other value shows the middle piece.
		if(fetch.get(position)[5].equalsIgnoreCase("none")) {
			v.findViewById(R.id.linked).setVisibility(View.GONE);
		}else{
			v.findViewById(R.id.linked).setVisibility(View.VISIBLE);
			if(fetch.get(position)[5].equalsIgnoreCase("top")) {
				v.findViewById(R.id.linked).setBackgroundResource(R.drawable.link_active_top);
			}else if(fetch.get(position)[5].equalsIgnoreCase("bottom")) {
				v.findViewById(R.id.linked).setBackgroundResource(R.drawable.link_active_bottom);
			}else{
				v.findViewById(R.id.linked).setBackgroundResource(R.drawable.link_active);
			}
		}

		return v;
	}

	protected static class viewHolder {

	}

}
