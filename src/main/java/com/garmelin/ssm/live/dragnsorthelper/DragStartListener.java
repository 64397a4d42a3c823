/*
 * Declares one callback that takes the view holder a drag starts for.
 */
package com.garmelin.ssm.live.dragnsorthelper;

import androidx.recyclerview.widget.RecyclerView;

public interface DragStartListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
