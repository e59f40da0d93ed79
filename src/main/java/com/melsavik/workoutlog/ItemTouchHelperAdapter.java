package com.melsavik.workoutlog;

/**
 * Interface to notify an adapter of relevant callbacks from {@link ItemTouchHelper.Callback}.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Method to handle when items are moved for reordering.
     *
     * @param fromPosition The starting position of the item dragged.
     * @param toPosition The ending position of the item dragged.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * Method to handle when an item is swiped to delete it.
     *
     * @param position The position of the item to dismiss.
     */
    void onItemDismiss(int position);
}
