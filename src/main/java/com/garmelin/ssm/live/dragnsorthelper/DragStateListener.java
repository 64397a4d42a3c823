/*
 * Lets view holders react when DragSortCallback selects them and when it clears them.
 */
package com.garmelin.ssm.live.dragnsorthelper;

public interface DragStateListener {

    void onDragSelected();

    void onDragCleared();

}
