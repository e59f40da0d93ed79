/*
 * Draws a line chart of values against dates into an off-screen bitmap, copies it to the screen in
 * onDraw and reports which point the user taps. The constructor stores the size, data and
 * GraphObject limits, resolves theme colours and calls Init. Init builds the paints and ends with
 * drawGraph. drawGraph runs again on each size change and on each setLimit, and it rebuilds
 * dataPoints and dataLocs, the screen positions that onTouch tests for hits. The selected point is
 * kept as an index into dataPoints, so it can be placed again after a resize. newValues only swaps
 * the lists, and the bitmap reflects them after the next setLimit or resize.
 */
package com.melsavik.workoutlog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GraphView extends View implements View.OnTouchListener {
	private Bitmap mBitmap;
	private Paint mPaint;
	private Canvas mCanvas;
	private int width;
	private int height;
	/**
	 * Screen coordinates of each plotted point, in drawing order.
	 */
	private ArrayList<float[]> dataPoints;
	/**
	 * Parallel to dataPoints: the index into yValues/xValues for each plotted point, which is what
	 * the listener receives.
	 */
	private ArrayList<Integer> dataLocs;
	/**
	 * Position where the selection ring goes on the next onDraw; onDraw clears it after drawing.
	 */
	private float[] clickPoint;
	/**
	 * Index into dataPoints of the selected point, or -1 for none.
	 */
	private int clickPointLoc;
	private float mTextSize;
	private float mTextSizeNoData;
	private int mBackgroundColor;
	private int mTextColor;
	private float scale;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd",Locale.getDefault());
	private Calendar calendar;
	private boolean isEmpty;
	private ArrayList<Float> yValues;
	private ArrayList<Long> xValues;
	private GraphObject limit;
	private String TAG = "SWL.GraphView";
	private Context mContext;
	private Paint gridPaint;
	private Paint textYLabelPaint;
	private Paint textXLabelPaint;
	private Paint textNoDataPaint;
	private Paint linePaint;
	private Paint circlePaint;
	private Paint circleClickedPaint;
	private Paint circleClickedRingPaint;
	private Paint lineRegressionPaint;
	private Listeners.GraphClickListener mListener;
	protected Preferences appPrefs;
	private String theme;


	public GraphView(Context context) {
		super(context);

	}

	/**
	 * size is {width, height} in pixels. A null value or date list becomes an empty list, and
	 * empty=true makes drawGraph show "No Data" whatever the limits say.
	 */
	public GraphView(Context context, Listeners.GraphClickListener listen, int[] size, ArrayList<Float> values, ArrayList<Long> dates, GraphObject limits, boolean empty) {
		super(context);
		mContext = context;
		appPrefs = new Preferences(mContext);
		theme = appPrefs.getCurrentAppTheme();
		mListener = listen;
		width = size[0];
		height = size[1];
		if(values == null){
			yValues = new ArrayList<Float>();
		} else {
			yValues = values;
		}
		if(dates == null){
			xValues = new ArrayList<Long>();
		} else {
			xValues = dates;
		}

		limit = limits;
		isEmpty = empty;
		scale = context.getResources().getDisplayMetrics().density; 
		// Converts 14dp to pixels, rounding to nearest; at density 2.0 this is 28.5, which becomes
		// 28.
		mTextSize = (int) (14 * scale + 0.5);
		mTextSizeNoData = (int) (20 * scale + 0.5);
		mBackgroundColor = getAttributeColor(mContext, R.attr.graphbackgroundcolor);
		mTextColor = getAttributeColor(mContext, R.attr.apptextColor);
		Init();
	}

	//Initiate the graphview
	public void Init() {
		calendar = Calendar.getInstance();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(1);

		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1);
		gridPaint.setColor(mTextColor);

		textYLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textYLabelPaint.setTextSize(mTextSize);
		textYLabelPaint.setTextAlign(Paint.Align.RIGHT);
		textYLabelPaint.setStyle(Paint.Style.FILL);
		textYLabelPaint.setStrokeWidth(1);
		textYLabelPaint.setColor(mTextColor);

		textXLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textXLabelPaint.setTextSize(mTextSize);
		textXLabelPaint.setTextAlign(Paint.Align.LEFT);
		textXLabelPaint.setStyle(Paint.Style.FILL);
		textXLabelPaint.setStrokeWidth(1);
		textXLabelPaint.setColor(mTextColor);

		textNoDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textNoDataPaint.setTextSize(mTextSizeNoData);
		textNoDataPaint.setTextAlign(Paint.Align.CENTER);
		textNoDataPaint.setStyle(Paint.Style.FILL);
		textNoDataPaint.setStrokeWidth(2);
		textNoDataPaint.setColor(mTextColor);

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(6);
		linePaint.setColor(getResources().getColor(R.color.primaryColor));

		lineRegressionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lineRegressionPaint.setStyle(Paint.Style.STROKE);
		lineRegressionPaint.setStrokeWidth(4);
		lineRegressionPaint.setColor(getResources().getColor(R.color.regressionLine));

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setStrokeWidth(5);
		circlePaint.setColor(getResources().getColor(R.color.primaryColor));

		circleClickedRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circleClickedRingPaint.setStyle(Paint.Style.STROKE);
		circleClickedRingPaint.setStrokeWidth(4);
		circleClickedRingPaint.setColor(getResources().getColor(R.color.primaryColor));
		circleClickedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circleClickedPaint.setStyle(Paint.Style.FILL);
		circleClickedPaint.setColor(getResources().getColor(R.color.primaryColor));
		// Starts with no selection; must be set before drawGraph so onSizeChanged does not index
		// dataPoints.
		clickPointLoc = -1;	
		drawGraph();
	}

	private void drawGraph(){
		// A bitmap needs positive dimensions; before layout the size may be 0, and then nothing is
		// built until onSizeChanged supplies real values.
		if(width>0){
			if(height>0){
				mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				mCanvas = new Canvas(mBitmap);
				mCanvas.drawColor(mBackgroundColor);
				clickPoint = null;

				dataPoints = new ArrayList<float[]>();
				dataLocs = new ArrayList<Integer>();
				// 40 serves first as the fixed top and right margin in pixels, which is why the
				// drawing code below adds 40 to Y, and is later reused as the plot height.
				float chartHeight = 40;
				float chartWidth = width-chartHeight*2;
				float chartSpace = 8;
				float xLabelWidth = 30;
				float yLabelWidth = chartHeight;
				Rect textSizeLoc = new Rect();
				// The height of "1" is used to centre Y labels on their grid lines and to shift
				// the rotated X labels.
				textYLabelPaint.getTextBounds("1", 0, 1, textSizeLoc);
				if(!isEmpty){
					long maxDateX = limit.getMaxXValue();
					long minDateX = limit.getMinXValue();
					float maxY = limit.getMaxYValue();
					float minY = limit.getMinYValue();
					// A flat series would give a zero height range and a division by zero below;
					// widening by ten percent each way (10 becomes 9..11), or by one when zero,
					// gives the labels a span.
					if (maxY == minY){
						float pad = maxY == 0 ? 1f : Math.abs(maxY)*.1f;
						maxY = maxY+pad;
						minY = minY-pad;
					}
					// A line needs at least two points; with one or none the "No Data" layout is
					// drawn instead.
					if(limit.getNumberOfPoints()>1){	
						float heightRange = maxY-minY;
						// Five horizontal lines at quarter steps: maxY 100 and minY 60 give a step
						// of 10 and labels 100, 90, 80, 70, 60.
						float heightIncrement = heightRange/4;
						yLabelWidth=30;
						xLabelWidth=30;
						for(int a = 0; a<5; a++){
							// Rounds to two decimals for measuring: 12.345 becomes 1234.5, rounds
							// to 1235 and reads 12.35.
							float heightNow = (maxY-heightIncrement*(float)a)*100f;
							float tempWidth = textYLabelPaint.measureText(Double.toString(((double)Math.round(heightNow)/100f)));
							if(tempWidth>yLabelWidth){
								yLabelWidth = textYLabelPaint.measureText(Double.toString(((double)Math.round(heightNow)/100f)));
							}
						}
						for(int a = 0; a<limit.getXLabelCount()+1; a++){
							float tempWidth = textXLabelPaint.measureText(dateFormat.format(calendar.getTime()));
							if(tempWidth>xLabelWidth){
								xLabelWidth = textXLabelPaint.measureText(dateFormat.format(calendar.getTime()));
							}
						}
						// Plot width is the view width minus the 40 px right margin, the widest Y
						// label and a gap of 8dp.
						chartWidth = width-(chartHeight+yLabelWidth+chartSpace*scale);
						// Plot height is the view height minus the 40 px top margin, the X label
						// space (the labels are rotated, so their width runs down) and the same
						// gap.
						chartHeight = height-(float)(chartHeight+xLabelWidth+(chartSpace*scale));
						for(int a = 0; a<5; a++){
							// Line a sits at 40 + a quarter-steps, so a=0 is the top edge at 40
							// and a=4 is the bottom edge at 40+chartHeight.
							float length = chartHeight/4*(float)a+40;
							mCanvas.drawLine(yLabelWidth+chartSpace*scale,length,chartWidth+(chartSpace*scale+yLabelWidth),length, gridPaint);
							mCanvas.drawText(Double.toString(((double)Math.round((maxY-heightIncrement*(float)a)*100f)/100f)),yLabelWidth,length+(textSizeLoc.height()/2), textYLabelPaint);
						}
						float dateRange = limit.getXLabelCount();
						calendar.setTime(new Date(limit.getMinXValue()));
						// The date starts one spacing before the minimum because the loop adds the
						// spacing before each label; with a spacing of 7 the labels read min,
						// min+7, min+14 and so on.
						calendar.add(Calendar.DAY_OF_YEAR, -(limit.getXSpacing()));
						for(int a = 0; a<limit.getXLabelCount()+1; a++){
							// Vertical lines are evenly spaced chartWidth/labelCount apart,
							// starting at the left edge of the plot.
							float length = chartWidth/dateRange*(float)a+(chartSpace*scale+yLabelWidth);
							mCanvas.drawLine(length,40,length,chartHeight+40, gridPaint);
							calendar.add(Calendar.DAY_OF_YEAR, limit.getXSpacing());
							mCanvas.save();
							// Rotating 90 degrees about the label anchor makes the date run
							// downward under its grid line; save/restore return the canvas to
							// normal for later drawing.
							mCanvas.rotate(90f,length-textSizeLoc.height()/2,chartSpace*scale+40+chartHeight);
							mCanvas.drawText(dateFormat.format(calendar.getTime()),length-textSizeLoc.height()/2,chartSpace*scale+40+chartHeight, textXLabelPaint);
							mCanvas.restore();
						}
						if(limit.getShowRegression()){
							// The regression endpoints go through the same date-to-X and
							// value-to-Y mapping as the data points, so the line lines up with
							// them.
							mCanvas.drawLine(yLabelWidth+chartSpace*scale+chartWidth*(limit.getLeftRegressionXValue()-minDateX)/(maxDateX-minDateX), 40+chartHeight*(maxY-limit.getLeftRegressionYValue())/heightRange, 
									yLabelWidth+chartSpace*scale+chartWidth*(limit.getRightRegressionXValue()-minDateX)/(maxDateX-minDateX), 40+chartHeight*(maxY-limit.getRightRegressionYValue())/heightRange
									, lineRegressionPaint);
						}
						int count = 0;
						//now draw all the points
						for(int a = yValues.size()-limit.getNumberOfPoints(); a<yValues.size();a++){
							// X is linear in time between minDateX and maxDateX. Y is flipped so
							// that maxY maps to the top at 40 and minY to 40+chartHeight.
							dataPoints.add(new float[]{(xValues.get(a)-minDateX)*chartWidth/(maxDateX-minDateX)+(yLabelWidth+chartSpace*scale), 
									(maxY-yValues.get(a))*chartHeight/heightRange+40});	
							dataLocs.add(a);
							mCanvas.drawCircle((xValues.get(a)-minDateX)*chartWidth/(maxDateX-minDateX)+(yLabelWidth+chartSpace*scale), 
									(maxY-yValues.get(a))*chartHeight/heightRange+40, 9, circlePaint);
							// The first plotted point has no previous point, so segments start
							// from the second point.
							if(count>0){
								mCanvas.drawLine((xValues.get(a-1)-minDateX)*chartWidth/(maxDateX-minDateX)+(yLabelWidth+chartSpace*scale), 
										(maxY-yValues.get(a-1))*chartHeight/heightRange+40, 
										(xValues.get(a)-minDateX)*chartWidth/(maxDateX-minDateX)+(yLabelWidth+chartSpace*scale), 
										(maxY-yValues.get(a))*chartHeight/heightRange+40, linePaint);
							}
							count++;
						}
					} else {
						noGraphDate(xLabelWidth,chartHeight,chartWidth);
					}
				} else {
					noGraphDate(xLabelWidth,chartHeight,chartWidth);
				}
			}
		}
	}

	/**
	 * Draws two axis lines and a centred "No Data" message. The message is shifted right by twice
	 * y, which is 80 px with the default margin.
	 */
	private void noGraphDate(float x, float y, float x2){
		mCanvas.drawLine(x, height-y, x2, height-y, gridPaint);
		mCanvas.drawLine(x, height-y, x, y, gridPaint);
		String text = "No Data";
		Rect bound = new Rect();
		textNoDataPaint.getTextBounds(text, 0, text.length(), bound);
		mCanvas.drawText(text, (mCanvas.getWidth()-bound.width())/2+y*2, (mCanvas.getHeight()-bound.height())/2, textNoDataPaint);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		if(clickPoint!=null){
			canvas.drawCircle(clickPoint[0], clickPoint[1], 14, circleClickedRingPaint);
			// Clearing here means that a later redraw with no new tap or resize shows no ring.
			clickPoint = null;
		}
	}

	@Override
	public void invalidate(){
		super.invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		drawGraph();
		// After a rebuild, the saved index is used to place the selection ring at the point's new
		// coordinates.
		if(clickPointLoc>-1){
			clickPoint = new float[]{dataPoints.get(clickPointLoc)[0],dataPoints.get(clickPointLoc)[1]};
		}
		invalidate();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN records the raw touch. ACTION_UP picks the nearest plotted point within 38
		// px and reports its data index; otherwise it clears the selection and reports no hit.
		super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			clickPoint = new float[] {event.getX(),event.getY()};

		} else if(event.getAction() == MotionEvent.ACTION_UP){
			v.performClick();
			boolean clickGood = false;
			double minDistance = Double.MAX_VALUE;
			double distance = 0f;
			int minDistanceLoc = -1;
			for(int a =0; a<dataPoints.size(); a++){
				// inCircle compares squared distances with a strict less-than, so a touch exactly
				// 38 px away does not count.
				if(clickPoint!=null&&inCircle(clickPoint[0],clickPoint[1],dataPoints.get(a)[0],dataPoints.get(a)[1],38)){
					distance = Math.sqrt(Math.pow(clickPoint[0]-dataPoints.get(a)[0],2)+Math.pow(clickPoint[1]-dataPoints.get(a)[1],2));
					if(distance<minDistance){
						minDistance = distance;
						minDistanceLoc = a;
						// The ring snaps to the point's centre rather than to the touch position.
						clickPoint = new float[]{dataPoints.get(a)[0],dataPoints.get(a)[1]};
						clickPointLoc = a;
						clickGood = true;
					}
				}
			}
			if(clickGood&&minDistanceLoc<dataLocs.size()){
				mListener.graphClicked(dataLocs.get(minDistanceLoc));
			} else {
				clickPoint = null;
				clickPointLoc = -1;
				mListener.graphClickedNone();
			}
			invalidate();
		}
		// Returning true claims the gesture, so the later ACTION_UP is delivered here.
		return true; 

	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	/**
	 * New limits can change which indices are plotted, so any selection is dropped before
	 * redrawing.
	 */
	public void setLimit(GraphObject number) {
		limit =number;
		clickPoint = null;
		clickPointLoc = -1;
		drawGraph();
		invalidate();
	}
	/**
	 * Only replaces the lists; the chart is not redrawn here.
	 */
	public void newValues(ArrayList<Float> values, ArrayList<Long> dates){
		yValues = values;
		xValues = dates;
	}
	private boolean inCircle(float checkX,float checkY,float cirX,float cirY,float radius){
		return  Math.pow(checkX-cirX,2) +
				Math.pow(checkY- cirY,2) <
				Math.pow(radius, 2);
	}
	/**
	 * Resolves a theme attribute to a colour resource. It returns -1 if the resource is missing,
	 * which as an ARGB int is opaque white.
	 */
	public int getAttributeColor(Context context, int attributeId) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(attributeId, typedValue, true);
		final int color;
		int id = typedValue.resourceId;
		try{
			color = context.getResources().getColor(id);
		}catch (Resources.NotFoundException e){
			Log.w(TAG, "Not found color resource by id: " + id);
			return -1;
		}
		return color;
	}
}
