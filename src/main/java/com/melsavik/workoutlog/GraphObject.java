/*
 * Holds a chart's axis limits, label layout and regression endpoints, which a caller fills through
 * the setters and GraphView reads while drawing. GraphView treats the X limits as millisecond
 * timestamps and converts minXValue to a Date for the first axis label. The point count starts at
 * zero and only grows through addPoint. GraphView plots that many entries from the end of its
 * value lists and shows "No Data" unless the count is above one. The regression fields are the two
 * end coordinates of a straight line, drawn only when showRegression is true.
 */
package com.melsavik.workoutlog;

public class GraphObject {
	/**
	 *Graph Stats
	 */
	private long maxXValue;
	private long minXValue;
	private long trueMaxXValue;
	private long trueMinXValue;
	private float minYValue;
	private float maxYValue;
	private int xLabelCount;
	private int xSpacing;
	private float leftRegressionYValue;
	private float rightRegressionYValue;
	private float leftRegressionXValue;
	private float rightRegressionXValue;
	private boolean showRegression;
	/**
	 * Number of trailing values to plot; it can only rise, so a fresh object is needed to lower
	 * it.
	 */
	private int count = 0;
	public void setMinXValue(long value){
		minXValue = value;
	}
	public void setMaxXValue(long value){
		maxXValue = value;
	}
	public void setTrueMinXValue(long value){
		trueMinXValue = value;
	}
	public void setTrueMaxXValue(long value){
		trueMaxXValue = value;
	}
	public void setMinYValue(float value){
		minYValue = value;
	}
	public void setMaxYValue(float value){
		maxYValue = value;
	}
	/**
	 * Despite the parameter name, this is the step in days between X labels, which GraphView adds
	 * as DAY_OF_YEAR.
	 */
	public void setXSpacing(int count){
		xSpacing = count;
	}
	/**
	 * Number of intervals on the X axis; GraphView draws one more grid line than this, so 4 gives
	 * 5 dated lines.
	 */
	public void setXLabelCount(int count){
		xLabelCount = count;
	}
	public void setLeftRegressionYValue(float value){
		leftRegressionYValue = value;
	}
	public void setRightRegressionYValue(float value){
		rightRegressionYValue = value;
	}
	public void setLeftRegressionXValue(float value){
		leftRegressionXValue = value;
	}
	public void setRightRegressionXValue(float value){
		rightRegressionXValue = value;
	}
	public void setShowRegression(boolean value){
		showRegression = value;
	}
	
	public void addPoint(){
		count++;
	}
	public long getMinXValue(){
		return minXValue;
	}
	public long getMaxXValue(){
		return maxXValue;
	}
	public long getTrueMinXValue(){
		return trueMinXValue;
	}
	public long getTrueMaxXValue(){
		return trueMaxXValue;
	}
	public float getMinYValue(){
		return minYValue;
	}
	public float getMaxYValue(){
		return maxYValue;
	}
	public int getXSpacing(){
		return xSpacing;
	}
	public int getXLabelCount(){
		return xLabelCount;
	}
	public int getNumberOfPoints(){
		return count;
	}
	public float getLeftRegressionYValue(){
		return leftRegressionYValue;
	}
	public float getRightRegressionYValue(){
		return rightRegressionYValue;
	}
	public float getLeftRegressionXValue(){
		return leftRegressionXValue;
	}
	public float getRightRegressionXValue(){
		return rightRegressionXValue;
	}
	public boolean getShowRegression(){
		return showRegression;
	}

}
