/*
 * Receives reorder and removal events from DragSortCallback as adapter positions.
 */
package com.garmelin.ssm.live.dragnsorthelper;

public interface DragSortListener {

    void onItemMove(int fromPos, int toPos);

    void onItemDismiss(int position);

}
