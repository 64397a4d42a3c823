/*
 * Binds RowItem objects to rows with a checkbox, two icons, a colored title and an action button.
 * Check state lives in the RowItems themselves, so it persists as rows are recycled. Every method
 * that changes check or display state calls notifyDataSetChanged so the visible rows redraw. The
 * action button gets the shared click listener and the item's payload as its tag. It is shown only
 * when a listener exists and either the item is clickable or forceShowButton is on.
 */
package com.garmelin.ssm.common;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmelin.ssm21.R;

import app.util.Logger;

import java.util.ArrayList;

public class SelectableAdapter extends ArrayAdapter<Object> {
	private Context context;
	private boolean forceShowButton = false;
	private boolean checkboxesVisible = false;
	private int layoutRes = 0;
	private LayoutInflater inflater;
	private ArrayList<Object> items;
	private View.OnClickListener clickListener;

	public SelectableAdapter(Context context, int layoutId, ArrayList<Object> items, View.OnClickListener clickListener) {
		super(context, layoutId, items);
		this.context = context;
		this.layoutRes = layoutId;
		this.items = items;
		this.clickListener = clickListener;
	}

	/**
	 * Positions are returned in ascending order, and an empty result means nothing is checked.
	 */
	public ArrayList<Integer> getCheckedPositions() {
		ArrayList<Integer> checkedIndices = new ArrayList<Integer>();
		for (int i = 0, size = items.size(); i < size; i++) {
			RowItem item = (RowItem) items.get(i);
			if (item.isChecked())
				checkedIndices.add(i);
		}
		return checkedIndices;
	}

	/**
	 * Calls notifyDataSetChanged once, after every item has changed, rather than once per item.
	 */
	public void setAllChecked(boolean b) {
		for (int i = 0, size = items.size(); i < size; i++) {
			RowItem item = (RowItem) items.get(i);
			item.setChecked(b);
		}
		notifyDataSetChanged();
	}

	public boolean isItemChecked(int position) {
		RowItem item = (RowItem) items.get(position);
		return item.isChecked();
	}

	/**
	 * Flips the state of one item. Its checkbox shows the new state the next time getView binds
	 * that row.
	 */
	public void toggleItem(int position) {
		RowItem item = (RowItem) items.get(position);
		item.setChecked(!item.isChecked());
		notifyDataSetChanged();
	}

	public void setCheckboxesVisible(boolean b) {
		this.checkboxesVisible = b;
		notifyDataSetChanged();
	}

	/**
	 * Also returns true for an empty list.
	 */
	public boolean isNoneChecked() {
		for (int i = 0; i < items.size(); i++) {
			RowItem item = (RowItem) items.get(i);
			if (item.isChecked()) {
				return false;
			}
		}
		return true;
	}

	public void setForceShowButton(boolean b) {
		this.forceShowButton = b;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckRowHolder holder;
		View row;
		// The item must be a RowItem. A null item leaves a recycled row unchanged.
		RowItem item = (RowItem) items.get(position);
		if (convertView == null) {
			holder = new CheckRowHolder();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutRes, null);
			holder.checkBox = (CheckBox) row.findViewById(R.id.deleteCheck);
			holder.iconView = (ImageView) row.findViewById(R.id.img1);
			holder.secondaryIconView = (ImageView) row.findViewById(R.id.img2);
			holder.titleView = (TextView) row.findViewById(R.id.text);
			holder.actionBtn = (Button) row.findViewById(R.id.btn);
			row.setTag(holder);
		} else {
			holder = (CheckRowHolder) convertView.getTag();
			row = convertView;
		}
		if (item != null) {
			if (item.getIconRes() != 0) {
				holder.iconView.setImageResource(item.getIconRes());
				holder.iconView.setVisibility(View.VISIBLE);
			} else {
				holder.iconView.setVisibility(View.INVISIBLE);
			}
			if (item.getSecondaryIconRes() != 0) {
				holder.secondaryIconView.setImageResource(item.getSecondaryIconRes());
				holder.secondaryIconView.setVisibility(View.VISIBLE);
			} else {
				// GONE removes the secondary icon's space, unlike the INVISIBLE used for the
				// primary icon.
				holder.secondaryIconView.setVisibility(View.GONE);
			}
			holder.titleView.setText(item.getText());
			// A nonzero textColor is resolved through Logger.getColor. Zero falls back to white.
			holder.titleView.setTextColor(item.getTextColor() != 0 ? Logger.getColor(context, item.getTextColor()) : Color.WHITE);
			if (clickListener != null && (item.isClickable() || forceShowButton)) {
				holder.actionBtn.setVisibility(View.VISIBLE);
				holder.actionBtn.setOnClickListener(clickListener);
				// The tag is set on every bind, so a recycled button carries the current item's
				// payload.
				holder.actionBtn.setTag(item.getPayload());
			} else {
				// Clicks and focus are turned off as well as hiding the button. setOnClickListener
				// in the other branch makes the button clickable again.
				holder.actionBtn.setClickable(false);
				holder.actionBtn.setFocusable(false);
				holder.actionBtn.setVisibility(View.INVISIBLE);
			}
			if(checkboxesVisible){
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(this.isItemChecked(position));
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
			// The checkbox never takes clicks or focus itself, so row taps reach the list's item
			// click handling, and the checkbox always shows the state held in the RowItem.
			holder.checkBox.setClickable(false);
			holder.checkBox.setFocusable(false);
		}
		return row;
	}

	private static class CheckRowHolder {
		public ImageView iconView;
		public ImageView secondaryIconView;
		public TextView titleView;
		public Button actionBtn;
		public CheckBox checkBox;
	}
}
