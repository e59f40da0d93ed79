/*
 * Binds history entries to RecyclerView cards that show date, time, optional notes and a nested
 * list of sets. mItems holds one String array per entry: index 1 is the date, 2 the time, 4 the
 * notes and 5 the routine name, while 0 and 3 go only to the options dialog. mSets holds each
 * entry's sets at the same position, so the two lists must keep the same length and order. Each
 * bind starts a loadSetsTask that shows a spinner, builds the set rows in the background and then
 * swaps them in.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class StrengthHistoryAdaptor extends
		RecyclerView.Adapter<StrengthHistoryAdaptor.ViewHolder> {

	private ArrayList<String[]> mItems = new ArrayList<String[]>();
	private ArrayList<ArrayList<String[]>> mSets = new ArrayList<ArrayList<String[]>>();
	
	private String mWeightLabelString;
	private final float scale;
	private Context mContext;
    private boolean isRoutine;

	public static class ViewHolder extends RecyclerView.ViewHolder {
		  public LinearLayout strengthHistoryView;
		  public LinearLayout notesLayout;
		  public LinearLayout sets;
		  public TextView date;
		  public TextView time;
		  public TextView notes;
		  /**
		   * Holds the latest task started for this holder's set layout; each bind replaces it.
		   */
		  public loadSetsTask loadSets;

		  public ViewHolder(View itemView) {
		    super(itemView);
		    strengthHistoryView = itemView.findViewById(R.id.strengthHistoryView);
		    date = itemView.findViewById(R.id.date);
		    time = itemView.findViewById(R.id.time);
		    sets = itemView.findViewById(R.id.strengthSetsLayout);
		    notesLayout = itemView.findViewById(R.id.notesLayout);
		    notes = itemView.findViewById(R.id.notes);
		  }
	}

	public StrengthHistoryAdaptor(Context context, ArrayList<String[]> items,
            ArrayList<ArrayList<String[]>> sets, String label, boolean isRoutine) {
        mContext = context;
        mItems = items;
        // Both lists are the caller's own, not copies.
        mSets = sets;

        mWeightLabelString = label;

        Resources r = mContext.getResources();

        final float scale = r.getDisplayMetrics().density;
        this.scale = scale;
        this.isRoutine = isRoutine;
	}

	@Override
	public StrengthHistoryAdaptor.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View view = layoutInflater.inflate(R.layout.strengthhistorylistview, parent, false);

		ViewHolder viewHolder = new ViewHolder(view);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		
		// Clears the rows of a previous bind of this recycled holder before the new task adds its
		// spinner.
		holder.sets.removeAllViews();
		
		if(holder.loadSets != null){
			holder.loadSets.cancel(false);
		}
		holder.loadSets = new loadSetsTask(position, holder.sets);
		holder.loadSets.execute();
		
		holder.date.setText(mItems.get(position)[1]);
		holder.time.setText(mItems.get(position)[2]);
		holder.notes.setText(mItems.get(position)[4]);
		
		// Notes are hidden when null or empty and shown otherwise, since a recycled holder may
		// have hidden them before.
		if(mItems.get(position)[4] == null || mItems.get(position)[4].length() < 1){
			//hide notes since none exists
			holder.notesLayout.setVisibility(View.GONE);

        }else{
			//show notes since existing notes exists
			holder.notesLayout.setVisibility(View.VISIBLE);
		}
		
		//Add long click listener
		holder.strengthHistoryView.setOnLongClickListener(new OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View v) {
		    	// mContext must be an Activity for this cast. position is the value captured at
		    	// bind time; removeItem and updateItem call notifyDataSetChanged, which rebinds
		    	// holders with fresh positions.
		    	FragmentManager manager = ((Activity) mContext).getFragmentManager();
		    	StrengthOptionsDialog strengthOptionsDialog = StrengthOptionsDialog.newInstance(
		    				mItems.get(position)[0],
		    				mItems.get(position)[5],
		    				mItems.get(position)[3],
		    				mSets.get(position),
		    				mItems.get(position)[4],
                            position,
                            isRoutine);
		    	strengthOptionsDialog.show(manager, "strengthOptionsDialog");
		        // Returning true consumes the long press.
		        return true;
		    }
		});
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}
	
	public void removeItem(int position){
		mItems.remove(position);
		// Removing from both lists at the same index keeps entries and their sets aligned.
		mSets.remove(position);
		
		notifyDataSetChanged();
	}

	public void updateItem(int position, String date, String time,
			ArrayList<String[]> sets, String notes, String routineName) {
		mItems.get(position)[1] = date;
		mItems.get(position)[2] = time;
		mItems.get(position)[4] = notes;
		mItems.get(position)[5] = routineName;

		// Removing and then adding at the same index replaces the sets while keeping the list
		// aligned with mItems.
		mSets.remove(position);
		mSets.add(position, sets);

		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
	 * thread, where it only inflates and fills views that are not yet attached.
	 */
	public class loadSetsTask extends AsyncTask <Void, Void, Void>{
		private ArrayList<LinearLayout> inflatedView;
		private int position;
		private LinearLayout sets;
		private ArrayList<String[]> entrySets;
		
		public loadSetsTask(int setPosition, LinearLayout setItem) {
			position = setPosition;
			sets = setItem;
			entrySets = mSets.get(position);
		}
		
		@Override
		protected void onPreExecute(){
			LayoutInflater inflater =
	                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // The spinner row stays in the container until onPostExecute clears it.
	        LinearLayout viewInflated = (LinearLayout) inflater.inflate(R.layout.loading, null);
	        ProgressBar mProgressBar = viewInflated.findViewById(R.id.idProgressBar);
            mProgressBar.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));
	        sets.addView(viewInflated);
		}

		@Override
		protected Void doInBackground(Void... params) {
			inflatedView = new ArrayList<LinearLayout>();
			// Builds one row per set of this entry, so three sets give rows labelled SET 1: to SET
			// 3:.
			for(int i = 0; i < entrySets.size(); i++){
				LayoutInflater inflater =
		                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        inflatedView.add((LinearLayout) inflater.inflate(R.layout.strengthsetshistorylistview, null));

				TextView dogSets = inflatedView.get(i).findViewById(R.id.sets);
					TextView dogReps = inflatedView.get(i).findViewById(R.id.reps);
					TextView dogWeight = inflatedView.get(i).findViewById(R.id.weight);
					TextView dogWeightLabel = inflatedView.get(i).findViewById(R.id.weightLabel);
				
				// Cancellation is checked before each text change, so a cancelled task stops early
				// and leaves inflatedView partly filled.
				if(isCancelled()){
					return null;
				}else{
					dogSets.setText("SET "+(i+1)+":");
				}
				if(isCancelled()){
					return null;
				}else{
					dogReps.setText(entrySets.get(i)[0]);
				}
				if(isCancelled()){
					return null;
				}else{
					String weight = entrySets.get(i)[1];
					// Only an exact "0" becomes "-" here; an empty weight shows as empty text.
					if(weight.equalsIgnoreCase("0")){
						weight = "-";
					}
					
					dogWeight.setText(weight);
				}
				if(isCancelled()){
					return null;
				}else{
					dogWeightLabel.setText(mWeightLabelString);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Removes the spinner first, then adds the built rows in set order.
			sets.removeAllViews();
			for(int i = 0; i < inflatedView.size(); i++){
				if(isCancelled()){
					return;
				}else{
					sets.addView(inflatedView.get(i));
				}
			}
		}
	}
}
