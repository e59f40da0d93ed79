/*
 * Callback that receives the position of an item to remove.
 */
package com.melsavik.workoutlog;

public interface RemoveListener {
	public void onRemove(int position);
}
