/*
 * Shows weight-history rows in a RecyclerView. Each row is a String array: index 1 is the date, 2
 * the time, 3 the weight, 4 the notes, and 0 and 5 are passed to WeightOptionsDialog on a long
 * press together with the row position. removeItem and updateItem change the shared list and
 * rebind every row.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class WeightHistoryAdaptor extends RecyclerView.Adapter<WeightHistoryAdaptor.ViewHolder> {
	
    /**
     * Replaced by the caller's list in the constructor, so changes made here also appear in that
     * list.
     */
    private ArrayList<String[]> mItems =  new ArrayList<>();
    private Context mContext;
    private LayoutInflater inflater;
 
    public WeightHistoryAdaptor(Context context, ArrayList<String[]> list, boolean isStandard) {
        mContext = context;
        mItems = list;
        inflater = LayoutInflater.from(context);
    }
    
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout weightHistoryView;
        public TextView     date;
        public TextView     time;
        public TextView     weight;
        public LinearLayout notesLayout;
        public TextView     notes;

        public ViewHolder(View v) {
            super(v);

            weightHistoryView = v.findViewById(R.id.weightHistoryView);
            date = v.findViewById(R.id.date);
            time = v.findViewById(R.id.time);
            weight = v.findViewById(R.id.weight);
            notesLayout = v.findViewById(R.id.notesLayout);
            notes = v.findViewById(R.id.notes);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.weighthistorylistview, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }
 
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
    	
    	viewHolder.date.setText(mItems.get(i)[1]);
    	viewHolder.time.setText(mItems.get(i)[2]);
    	viewHolder.weight.setText((mItems.get(i)[3]));
    	viewHolder.notes.setText(mItems.get(i)[4]);
        
        // The notes row is hidden when the notes are null or empty, and shown again on reuse when
        // they are present.
        if (mItems.get(i)[4] == null || mItems.get(i)[4].length() < 1) {
        	viewHolder.notesLayout.setVisibility(View.GONE);
        } else {
        	viewHolder.notesLayout.setVisibility(View.VISIBLE);
        }
        
        viewHolder.weightHistoryView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				// The constructor's context must be an Activity for this cast.
				FragmentManager fragmentManager = ((Activity) mContext).getFragmentManager();
				WeightOptionsDialog.newInstance(mItems.get(i)[0], mItems.get(i)[5], mItems.get(i)[3], mItems.get(i)[4], i)
				.show(fragmentManager, "weightOptionsDialog");
				return true;
			}
		});
    }
 
    @Override
    public int getItemCount() {
    	return mItems.size();
    }

	public Object getItem(int i) {
		return mItems.get(i);
	}

	public void removeItem(int position) {
		mItems.remove(position);
    	notifyDataSetChanged();
	}

	/**
	 * Replaces fields 1 through 5 of the existing array in place; field 0 stays unchanged.
	 */
	public void updateItem(int position, String date, String time, String weight, String notes, String weightid) {
		mItems.get(position)[1] = date;
		mItems.get(position)[2] = time;
		mItems.get(position)[3] = weight;
		mItems.get(position)[4] = notes;
		mItems.get(position)[5] = weightid;
		notifyDataSetChanged();
	}

	/**
	 * The id is the position, so ids change when a row is removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
}
