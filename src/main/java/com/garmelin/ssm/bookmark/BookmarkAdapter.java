/*
 * List adapter for bookmark rows in three modes. Each row shows a RowItem's thumbnail, comment,
 * time, camera and device texts, plus a checkbox in delete mode. The same items list is handed to
 * ArrayAdapter, so the row count and the data read here come from one list. Selection, comment
 * edits and mode changes all call notifyDataSetChanged so the list redraws from the RowItems.
 */
package com.garmelin.ssm.bookmark;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmelin.ssm.common.RowItem;
import com.garmelin.ssm21.R;

import app.util.Logger;

import java.util.ArrayList;

/**
 * Bookmark rows. Every element of items must be a RowItem whose payload is its BookmarkItem.
 * Selection lives in each RowItem's checked state, so it follows the data rather than the views.
 */
public class BookmarkAdapter extends ArrayAdapter<Object> {
	/**
	 * MODE_NORMAL and MODE_EDIT draw the same rows; only MODE_DELETE shows the checkboxes.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_EDIT = 1;
	public static final int MODE_DELETE = 2;

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Object> items;
	private int mode = MODE_NORMAL;

	public BookmarkAdapter(Context context, ArrayList<Object> items) {
		super(context, R.layout.bookmark_row, items);
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
		notifyDataSetChanged();
	}

	/**
	 * Returns the row's BookmarkItem, not the RowItem.
	 */
	@Override
	public Object getItem(int position) {
		return ((RowItem) items.get(position)).getPayload();
	}

	public void setComment(int position, String comment) {
		RowItem row = (RowItem) items.get(position);
		row.setText(comment);
		((BookmarkItem) row.getPayload()).comment = comment;
		notifyDataSetChanged();
	}

	public void toggleSelection(int position) {
		RowItem row = (RowItem) items.get(position);
		row.setChecked(!row.isChecked());
		notifyDataSetChanged();
	}

	/**
	 * Checks or clears every row.
	 */
	public void setSelectionEnabled(boolean selected) {
		for (int i = 0; i < items.size(); i++) {
			((RowItem) items.get(i)).setChecked(selected);
		}
		notifyDataSetChanged();
	}

	public boolean isSelectionEmpty() {
		// True when no row is checked, including when the list is empty.
		return getSelectedPositions().isEmpty();
	}

	/**
	 * Positions come back in ascending order.
	 */
	public ArrayList<Integer> getSelectedPositions() {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (((RowItem) items.get(i)).isChecked())
				positions.add(i);
		}
		return positions;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookmarkViewHolder holder;
		View row;
		RowItem item = (RowItem) items.get(position);
		// A recycled row already carries a holder from an earlier inflate, so only new rows look
		// up their child views.
		if (convertView == null) {
			row = inflater.inflate(R.layout.bookmark_row, parent, false);
			holder = new BookmarkViewHolder();
			holder.thumbnail = (ImageView) row.findViewById(R.id.ThumnailImage);
			holder.comment = (TextView) row.findViewById(R.id.CommentText);
			holder.time = (TextView) row.findViewById(R.id.Bookmark_Time_TextView);
			holder.camera = (TextView) row.findViewById(R.id.Bookmark_Camera_TextView);
			holder.device = (TextView) row.findViewById(R.id.Bookmark_Device_TextView);
			holder.deleteCheck = (CheckBox) row.findViewById(R.id.DeleteCheck);
			row.setTag(holder);
		} else {
			row = convertView;
			holder = (BookmarkViewHolder) convertView.getTag();
		}
		// Every field is set on each call because a recycled row still shows the previous item's
		// values.
		holder.thumbnail.setImageBitmap(item.getBitmap());
		holder.comment.setText(item.getText());
		holder.time.setText(item.getExtraText());
		holder.camera.setText(item.getSubText());
		holder.device.setText(item.getFooterText());
		// getTextColor holds a color resource id; 0 means none and falls back to white.
		int color = item.getTextColor() != 0 ? Logger.getColor(context, item.getTextColor()) : Color.WHITE;
		holder.comment.setTextColor(color);
		if (mode == MODE_DELETE) {
			holder.deleteCheck.setVisibility(View.VISIBLE);
			holder.deleteCheck.setChecked(item.isChecked());
		} else {
			// GONE removes the checkbox from the layout, so rows in other modes keep no space for
			// it, and its checked state is left untouched.
			holder.deleteCheck.setVisibility(View.GONE);
		}
		// The checkbox never takes touch or focus, so row clicks still reach the list.
		holder.deleteCheck.setClickable(false);
		holder.deleteCheck.setFocusable(false);
		return row;
	}

	private static class BookmarkViewHolder {
		ImageView thumbnail;
		TextView comment;
		TextView time;
		TextView camera;
		TextView device;
		CheckBox deleteCheck;
	}
}
