package com.melsavik.workoutlog;

/**
 * Interface to notify a ViewHolder of relevant callbacks for
 * {@link ItemTouchHelper.Callback}.
 */
public interface ItemTouchHelperViewHolder {
    /**
     * Method to notify a ViewHolder when it is considered "active".
     *
     * Implementations should use this to update the item to indicate it is active,
     * which provides visual feedback to the user.
     * (Ex: A darker background color.)
     */
    void onItemSelected();
    /**
     * Method to notify a ViewHolder when it is considered "idle".
     *
     * Implementations should use this to clear any changes made on the item
     * in {@link ItemTouchHelperViewHolder#onItemSelected()}
     */
    void onItemClear();
}
