/*
 * Adapts a list of strength sets, each a String array of reps, weight and a third value, to list
 * rows. Each row shows a 1-based set number, the reps, the weight and a unit label shared by all
 * rows. getView reuses convertView and caches its TextViews in a ViewHolder. The add, remove,
 * update and updateUnits methods change the adapter's data and call notifyDataSetChanged so the
 * list redraws.
 */
package com.melsavik.workoutlog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StrengthAdaptor extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	private ArrayList<String[]> mItems = new ArrayList<>();
	private String weightLabel;
	// Define a ViewHolder class
	public static class ViewHolder {
		public TextView sets;
		public TextView reps;
		public TextView weight;
		public TextView weightLabel;
	}

	public StrengthAdaptor(Context context, ArrayList<String[]> items,
			String label) {
		mContext = context;
		// Keeps the caller's list itself, not a copy, so changes made through this adapter are
		// seen by the caller.
		mItems = items;
		inflater = LayoutInflater.from(mContext);
		weightLabel = label;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater layoutInflater = inflater;
			convertView = layoutInflater.inflate(R.layout.strengthsetslistview, null);
            
			holder = new ViewHolder();
            holder.sets = (TextView) convertView.findViewById(R.id.sets);
            holder.reps = (TextView) convertView.findViewById(R.id.reps);
            holder.weight = (TextView) convertView.findViewById(R.id.weight);
            holder.weightLabel = (TextView) convertView.findViewById(R.id.weightLabel);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		
		holder.sets.setText("SET "+(position+1)+":");
		holder.reps.setText(mItems.get(position)[0]);
		// An empty or "0" weight shows as "-"; index 1 of every row must be non-null for these
		// checks.
		if(mItems.get(position)[1].length() < 1 || mItems.get(position)[1].equalsIgnoreCase("0")){
			holder.weight.setText("-");
		}else{
			holder.weight.setText(mItems.get(position)[1]);
		}
		holder.weightLabel.setText(weightLabel);

		return convertView;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	public void addItem(String reps, String weight) {
		mItems.add(new String[]{
				reps,
				weight,
				"-1"
		});
		notifyDataSetChanged();
	}
	
	public void removeItem(int position){
		mItems.remove(position);
		notifyDataSetChanged();
	}

	public void updateItem(int position, String reps, String weight, String type) {
		mItems.get(position)[0] = reps;
		mItems.get(position)[1] = weight;
		mItems.get(position)[2] = type;
		notifyDataSetChanged();
	}
	
	public void updateUnits(String weightLabel){
		this.weightLabel = weightLabel;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
