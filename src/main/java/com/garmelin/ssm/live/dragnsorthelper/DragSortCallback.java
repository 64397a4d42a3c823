/*
 * Turns ItemTouchHelper gestures on a RecyclerView into DragSortListener calls. A move between two
 * holders of the same view type is reported as a from/to pair of adapter positions, and a swipe is
 * reported as one dismissed position. A grid layout can drag in all four directions; any other
 * layout can drag only vertically. While a swipe is active the row fades the further it slides,
 * and clearView brings it back to full opacity. Holders that implement DragStateListener are told
 * when a gesture selects them and when it ends.
 */
package com.garmelin.ssm.live.dragnsorthelper;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

public class DragSortCallback extends ItemTouchHelper.Callback {

    /**
     * Gets every accepted move as a from/to position pair and every swipe as one position.
     */
    private final DragSortListener listener;
    
    public DragSortCallback(DragSortListener listener){
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // grid : up | down | left | right, list : up | down
        int dragFlag = recyclerView.getLayoutManager() instanceof GridLayoutManager ? 15 : 3;

        // ItemTouchHelper directions are bits (UP 1, DOWN 2, LEFT 4, RIGHT 8), so 15 allows all
        // four directions and 3 allows only vertical ones; the swipe directions passed are 0.
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlag, 0);
    }

    /**
     * Only holders whose getItemViewType() values are equal can swap; otherwise the listener is not called and
     * false is returned.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Returning true tells ItemTouchHelper the move took place, so the listener is expected to
        // reorder its data to match these positions.
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 : swipe
        if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
            // Alpha drops as the row slides: on a 400 px row, a dX of -100 gives 1 - 100/400 =
            // 0.75, and a slide across the full width gives 0.
            float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        }else{
            // Drags keep the default drawing, which moves the view by dX and dY.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // 0 : idle
        if(actionState!= ItemTouchHelper.ACTION_STATE_IDLE) {
            // Both drag and swipe selections notify the holder, and super runs afterwards in
            // either case.
            if(viewHolder instanceof DragStateListener)
                ((DragStateListener)viewHolder).onDragSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Undoes the fade that onChildDraw applied, so a reused view doesn't stay translucent.
        viewHolder.itemView.setAlpha(1.0f);
        if(viewHolder instanceof DragStateListener)
            ((DragStateListener)viewHolder).onDragCleared();
    }


}
