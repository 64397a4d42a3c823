/*
 * Adapts a list of RowItem objects to rows with an icon and three text lines. Recycled row views
 * are reused through a holder kept in the view tag. The list is stored as passed, so changing it
 * and then calling notifyDataSetChanged updates the rows.
 */
package com.garmelin.ssm.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmelin.ssm21.R;

import java.util.ArrayList;

public class ImageTextAdapter extends ArrayAdapter<Object> {
	private Context context;
	private int layoutRes = 0;
	private LayoutInflater inflater;
	private ArrayList<Object> items;

	public ImageTextAdapter(Context context, int layoutId, ArrayList<Object> items) {
		// the base adapter gets a fixed layout; rows are inflated from layoutId
		super(context, R.layout.customliveinfolist_row, items);
		this.context = context;
		this.layoutRes = layoutId;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextRowHolder holder;
		View row;
		// Each item must be a RowItem, or this cast throws ClassCastException.
		RowItem item = (RowItem) items.get(position);
		if (convertView == null) {
			holder = new TextRowHolder();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutRes, null);
			holder.icon = (ImageView)row.findViewById(R.id.img1);
			holder.line1 = (TextView)row.findViewById(R.id.text1);
			holder.line2 = (TextView)row.findViewById(R.id.text2);
			holder.line3 = (TextView)row.findViewById(R.id.text3);
			row.setTag(holder);
		} else {
			holder = (TextRowHolder) convertView.getTag();
			row = convertView;
		}
		// A null item leaves a recycled row showing its previous contents.
		if (item != null) {
			if (item.getIconRes() != 0) {
				holder.icon.setImageResource(item.getIconRes());
				// Even when an icon is set, a non-clickable item hides it. INVISIBLE, unlike GONE,
				// keeps the icon's space in the layout.
				holder.icon.setVisibility(item.isClickable() ? View.VISIBLE : View.INVISIBLE);
			} else {
				holder.icon.setVisibility(View.INVISIBLE);
			}
			holder.line1.setText(item.getText());
			holder.line2.setText(item.getSubText());
			holder.line3.setText(item.getExtraText());
		}
		return row;
	}

	private static class TextRowHolder {
		public ImageView icon;
		public TextView line1;
		public TextView line2;
		public TextView line3;
	}
}
