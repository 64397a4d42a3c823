/*
 * Binds a list of FavoriteItem rows into a RecyclerView and changes each row's look by mode, set
 * through setMode, which rebinds every row. In sort mode a touch on a row's handle starts a drag
 * through the DragStartListener given to the constructor, and the resulting swaps and removals
 * come back through onItemMove and onItemDismiss, which change the shared list in place. In delete
 * mode each row shows a check box that only mirrors the item's checked flag, and toggleChecked,
 * getCheckedPositions and isNoneChecked read or write that same flag.
 */
package com.garmelin.ssm.live;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MotionEventCompat;

import app.util.Logger;

import com.garmelin.ssm.live.dragnsorthelper.CustomImageView;
import com.garmelin.ssm.live.dragnsorthelper.DragSortListener;
import com.garmelin.ssm.live.dragnsorthelper.DragStartListener;
import com.garmelin.ssm21.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Favorite 항목 목록 어댑터
 *
 * - setMode() 메소드로 "즐겨찾기 모드", "삭제 모드", "순서 변경 모드" 구분
 */
public class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DragSortListener {

    // ViewHolder class 정의.
    private class FavoriteViewHolder extends RecyclerView.ViewHolder implements DragStartListener {

        /**
         * Whole row view; on each bind it gets the row's position as an Integer tag and the shared
         * row click listener.
         */
        private View rowView;

        private ImageView thumbnailView;
        private TextView commentText;
        private CustomImageView sortImage;
        private CheckBox deleteCheck;

        /**
         * Hands the drag to the adapter's dragHelper, the same object the handle's touch listener
         * calls in onBindViewHolder.
         */
        @Override
        public void onStartDrag(RecyclerView.ViewHolder viewHolder) {

            // Start a drag whenever the handle view it touched
            dragHelper.onStartDrag(viewHolder);
        }

        private FavoriteViewHolder(View itemView) {
            super(itemView);

            rowView = itemView;

            thumbnailView = (ImageView) rowView.findViewById(R.id.ThumnailImage);
            commentText = (TextView) rowView.findViewById(R.id.CommentText);
            sortImage = (CustomImageView) rowView.findViewById(R.id.SortImage);
            deleteCheck = (CheckBox) rowView.findViewById(R.id.DeleteCheck);
        }
    }

    /**
     * Modes are only compared for equality, so any other value passed to setMode binds rows as in
     * NORMAL_MODE, with the handle and the check box both hidden.
     */
    public static final int NORMAL_MODE     = 111;
    public static final int DELETE_MODE     = 222;
    public static final int SORT_MODE       = 333;

    private Context                  context;
    /**
     * The caller's list, held without copying, so moves, removals and checked flags made here also
     * show in the caller's list.
     */
    private ArrayList<FavoriteItem>  items;
    private View.OnClickListener     clickListener;

    private int mode = NORMAL_MODE;

    private final DragStartListener dragHelper;

    /**
     * 어댑터 생성 메소드
     *
     * @param ctx context
     * @param list item list
     * @param listener click listener
     * @param dragListener drag listener
     */
    public FavoriteAdapter(Context ctx, ArrayList<FavoriteItem> list,
                           View.OnClickListener listener, DragStartListener dragListener) {

        super();
        this.context = ctx;
        this.items = list;
        this.clickListener = listener;

        dragHelper = dragListener;

        // Clears every flag in the passed list, so items that arrive already checked start
        // unchecked.
        setAllChecked(false);        // CheckBox 에 의한 선택 정보 초기화.
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        // Swaps only the two positions, so a single call from 0 to 2 exchanges those items and
        // leaves item 1 in place; the order follows a drag only when moves arrive one neighbour at
        // a time.
        Collections.swap(items,fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {

        // The item leaves the caller's list as well, since the list is shared.
        items.remove(position);
        notifyItemRemoved(position);
    }


    /**
     * Changes flags without notifying, so rows on screen show the new state only after their next
     * bind, such as the one setMode triggers.
     */
    public void setAllChecked(boolean state) {
        int i, cnt;

        cnt = items.size();

        for (i = 0; i < cnt; i++) {
            items.get(i).checked = state;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.favorite_row, parent, false);

        FavoriteViewHolder viewHolder = new FavoriteViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        FavoriteItem    item = items.get(position);
        final FavoriteViewHolder holder = (FavoriteViewHolder) viewHolder;

        Bitmap thumbBitmap;

        // Position at bind time, stored as a tag so the shared row click listener set below can
        // tell rows apart.
        holder.rowView.setTag(Integer.valueOf(position));
        // item.thumbnail must be non-null because its length is read; bytes that do not decode
        // give a null bitmap, which leaves the image view empty.
        thumbBitmap = BitmapFactory.decodeByteArray(item.thumbnail, 0,
                item.thumbnail.length);
        holder.thumbnailView.setImageBitmap(thumbBitmap);
        // The click handler below reads this row id and opens ThumbnailActivity with it as the
        // "rowId" extra.
        holder.thumbnailView.setTag(item.rowId);
        holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer rowId = (Integer) v.getTag();
                Intent intent = new Intent(context, ThumbnailActivity.class);
                intent.putExtra("rowId", rowId.intValue());
                context.startActivity(intent);
            }
        });
        holder.commentText.setText(item.name);
        // Sort mode shows the drag handle and uses a fixed text color; other modes hide the handle
        // and color the name from the item's profileIndex.
        if (mode == SORT_MODE) {
            holder.sortImage.setVisibility(View.VISIBLE);
            holder.commentText.setTextColor(Color.rgb(73, 175, 255));
        } else {
            holder.sortImage.setVisibility(View.GONE);
            holder.commentText.setTextColor(Logger.getColor(this.context, item.profileIndex));
        }
        if (mode == DELETE_MODE) {
            holder.deleteCheck.setVisibility(View.VISIBLE);
            holder.deleteCheck.setChecked(item.checked);
            // With the box neither focusable nor clickable, a tap does not flip it by itself; it
            // changes only when item.checked changes and the row is bound again.
            holder.deleteCheck.setFocusable(false);
            holder.deleteCheck.setClickable(false);
        } else
            holder.deleteCheck.setVisibility(View.GONE);

        holder.rowView.setOnClickListener(clickListener);

        // In sort mode an ACTION_DOWN starts the drag and false leaves the event unconsumed;
        // outside sort mode true consumes the touch so the handle does nothing.
        holder.sortImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (isSortMode()) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        dragHelper.onStartDrag(holder);
                    }

                    return false;
                }

                return true;
            }
        });

        holder.sortImage.performClick();
    }

    /**
     * Checked 된 항목의 Position 목록을 리턴.
     *
     * @return // checked 된 항목의 Position 목록.
     */
    public ArrayList<Integer> getCheckedPositions() {
        // Positions come out in ascending order; the list is empty when nothing is checked.
        ArrayList<Integer> res = new ArrayList<Integer>();

        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).checked)
                res.add(i);
        }

        return res;
    }

    /**
     * Flips the flag without notifying, so the check box updates only on the next bind.
     */
    public void toggleChecked(int position) {
        items.get(position).checked = !items.get(position).checked;
    }

    /**
     * Also true for an empty list.
     */
    public boolean isNoneChecked()
    {
        for (int i = 0; i < items.size(); ++i)
            if (items.get(i).checked)
                return false;

        return true;
    }

    /**
     * The full rebind is what makes the handle and check box visibility follow the new mode.
     */
    public void setMode(int newMode) { mode = newMode; notifyDataSetChanged(); }
    public boolean isDeleteMode() { return mode == DELETE_MODE; }
    public boolean isSortMode()  { return mode == SORT_MODE; }
}
