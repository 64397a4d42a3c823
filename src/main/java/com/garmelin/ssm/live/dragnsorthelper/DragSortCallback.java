package com.garmelin.ssm.live.dragnsorthelper;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f;

public class DragSortCallback extends f.f_2 {

    private final DragSortListener listener;
    
    public DragSortCallback(DragSortListener listener){
        this.listener = listener;
    }

    /**
     * Returns true unconditionally; no state is checked.
     */
    @Override
    public boolean c() {
        return true;
    }

    @Override
    public boolean b() {
        return true;
    }

    /**
     * The flag values follow the comment below: 15 sets four direction bits, 3 sets two.
     */
    @Override
    public int c(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
        // grid : up | down | left | right, list : up | down
        int dragFlag = recyclerView.getLayoutManager() instanceof GridLayoutManager ? 15 : 3;

        // The second argument is 0, so no flags are set in that position.
        return f.f_2.d(dragFlag, 0);
    }

    /**
     * Only holders whose h() values are equal can swap; otherwise the listener is not called and
     * false is returned.
     */
    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.d0 source, RecyclerView.d0 target) {
        if (source.h() != target.h()) {
            return false;
        }

        listener.onItemMove(source.f(), target.f());
        return true;
    }

    @Override
    public void b(RecyclerView.d0 viewHolder, int direction) {
        listener.onItemDismiss(viewHolder.f());
    }

    @Override
    public void a(Canvas canvas, RecyclerView recyclerView, RecyclerView.d0 viewHolder,
                          float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 : swipe
        if(actionState == 1){
            // Fades out in proportion to the horizontal offset. For example, a width of 400 and a
            // dX of 100 or -100 give an alpha of 0.75.
            float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.b_4.getWidth();
            viewHolder.b_4.setAlpha(alpha);
            viewHolder.b_4.setTranslationX(dX);
        }else{
            super.a(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void a(RecyclerView.d0 viewHolder, int actionState) {
        // 0 : idle
        if(actionState!= 0) {
            // instanceof is false for null, so a null holder is skipped here, but super is still
            // called below.
            if(viewHolder instanceof DragStateListener)
                ((DragStateListener)viewHolder).onDragSelected();
        }

        super.a(viewHolder, actionState);
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
        super.a(recyclerView, viewHolder);
        // Restores the full opacity that the fading code above may have lowered, before the holder
        // is told the drag has ended.
        viewHolder.b_4.setAlpha(1.0f);
        if(viewHolder instanceof DragStateListener)
            ((DragStateListener)viewHolder).onDragCleared();
    }


}
