/*
 * Adapter for a routine's item list, where each row is a String[] whose field 0 is shown as the
 * title. Field 5 picks the link indicator drawn beside the title. The selected index is
 * highlighted with the dark primary color and white text, and items marked in the completed array
 * get a strike-through. Both the selection and the completed array are set from outside and only
 * show when rows are next drawn.
 */
package com.melsavik.workoutlog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public
class RoutineNavigationAdapter extends BaseAdapter
{
	private Context mContext;
	private int resource;
    private LayoutInflater inflater;
	private ArrayList<String[]> fetch = new ArrayList<String[]>();
    private String TAG = "SWL.RoutineNavigationAdapter";
    
    private int selectedItem;
    private int textColor;
    
    /**
     * Indexed by list position, so when set it must hold at least getCount entries; null leaves
     * titles without strike-through changes.
     */
    private boolean[] completedExercises;
	
	public
	RoutineNavigationAdapter( Context context, int resource, ArrayList<String[]> objects ) 
	{
		this.mContext = context;
		this.resource = resource;
		inflater = LayoutInflater.from(mContext);
		fetch = objects;
		// -1 matches no position, so no row starts highlighted.
		selectedItem = -1;
		
		// The theme's text color is resolved once, here, and used for every row that is not
		// selected.
		textColor = getAttributeColor(mContext, R.attr.apptextColor);
	}
	
	@Override
	public 
	View getView(final int position, View convertView, ViewGroup parent) 
	{
		// A new row is inflated on every call, so no appearance carries over from convertView.
		convertView = inflater.inflate(resource, null);
		
		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(fetch.get(position)[0]);
		
		//Set tag
		viewHolder holder = new viewHolder();
        convertView.setTag(holder);
        
        //Check if supersetted
        if( fetch.get(position)[5].equalsIgnoreCase("none") )
        {
        	convertView.findViewById(R.id.linked).setVisibility(View.GONE);
        }
        else
        {
        	convertView.findViewById(R.id.linked).setVisibility(View.VISIBLE);
        	if( fetch.get(position)[5].equalsIgnoreCase("top") )
        	{
        		convertView.findViewById(R.id.linked).setBackgroundResource(R.drawable.link_active_top);
        	}
        	else if( fetch.get(position)[5].equalsIgnoreCase("bottom") )
        	{
        		convertView.findViewById(R.id.linked).setBackgroundResource(R.drawable.link_active_bottom);
        	}
        	else
        	{
        		convertView.findViewById(R.id.linked).setBackgroundResource(R.drawable.link_active);
        	}
        }
        
        //Change appearance of the selected item
        if( selectedItem == position )
        {
        	convertView.setBackgroundResource(R.color.primaryColorDark);
			title.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        }
        else
        {
        	TypedValue outValue = new TypedValue();
        	// Unselected rows take the background the current theme gives for R.attr.listview.
        	mContext.getTheme().resolveAttribute(R.attr.listview, outValue, true);
        	convertView.setBackgroundResource(outValue.resourceId);
        	title.setTextColor(textColor);
        }
        
        //Strike-out the item if it has been completed
        if( completedExercises != null )
        {
        	if( completedExercises[position] )
            {
            	title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else
            {
            	title.setPaintFlags(title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
        
		return convertView;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public int getCount() 
	{
		return fetch.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return fetch.get(position);
	}
	
	public
	void setSelectedItem(int index)
	{
		selectedItem = index;
	}
	
	public 
	void setCompletedExercises(boolean[] completed)
	{
		completedExercises = completed;
	}
	
	protected static class viewHolder 
	{

    }
	
	/**
     * Resolves a theme attribute to a color
     * @param context context whose theme is used
     * @param resid attribute to resolve
     * @return color, or -1 if the color resource is not found
     */
    public
	int getAttributeColor(Context context, int resid)
	{
	    TypedValue typedvalueattr = new TypedValue();
	    context.getTheme().resolveAttribute(resid, typedvalueattr, true);
	    int colorRes = typedvalueattr.resourceId;
	    int color = -1;
	    try
	    {
	        // getColor throws NotFoundException when the attribute resolved to no color resource,
	        // leaving -1 as the result.
	        color = context.getResources().getColor(colorRes);
	    }
	    catch (Resources.NotFoundException e)
	    {
	    	Log.w(TAG, "Not found color resource by id: " + colorRes);
	    }
	    return color;
	}
}
