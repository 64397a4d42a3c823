/*
 * Feeds a list of CalendarDay cells to a grid as TextViews, one per position, laid out seven to a
 * row. Each getView call reads the cell at its position and sets every visual property it uses:
 * height, paint flags, text size, background and colour. A recycled view therefore keeps nothing
 * from its last day. Today's cell is bolded, days with recordings get larger text and a background
 * chosen by their selected flag, and the column decides the colour.
 */
package com.garmelin.ssm.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelin.ssm21.R;

import java.util.ArrayList;
import java.util.Date;

public class DayAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<CalendarDay> days;
	private LayoutInflater inflater;
	
	/**
	 * The argument is cast to ArrayList without checking its element type, so a list of another
	 * type fails only when getView reads from it; null passes the cast.
	 */
	public DayAdapter(Context context, Object array) {  
		super();
		this.context = context;
		days = (ArrayList<CalendarDay>)array;
	}
	
	public void setDays(ArrayList<CalendarDay> days) {
		this.days = days;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DayViewHolder holder = null;
		if(convertView == null) {
			holder = new DayViewHolder();
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.day, null);
			holder = new DayViewHolder();
			holder.dayText = (TextView)convertView.findViewById(R.id.Day_TextView);
			convertView.setTag(holder);
		} else {
			holder = (DayViewHolder)convertView.getTag();
		}
		
		// Cells are sized so seven columns and six rows fit; a 700 by 480 parent gives min(100,
		// 80) = 80 pixels.
		int cellHeight = Math.min(parent.getWidth() / 7, parent.getHeight() / 6);
		
		holder.dayText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, cellHeight));
		
		CalendarDay day = null;
		if (days != null) {
			day = days.get(position);
		} else {
			return null;
		}
		
		if (day == null) return null;
		holder.dayText.setText("" + day.getDay());
		
		
		
		// Date counts years from 1900 and months from 0, so a cell matches today only if its month
		// is also counted from 0. Non-today cells reset their paint flags to anti-alias only,
		// which clears a bold left on a recycled view.
		Date today = new Date();
		if(day.getYear() == today.getYear() + 1900 && day.getMonth() == today.getMonth() 
				&& day.getDay() == today.getDate()){
			holder.dayText.setPaintFlags(holder.dayText.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
			
		} else {
			holder.dayText.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
		}
		
		if(day.hasRecord()) {
			holder.dayText.setTextSize(23);
			if(days.get(position) != null && days!=null && days.get(position).isSelected()){
				holder.dayText.setBackgroundResource(R.drawable.gridview_recode_selector);
				day.setSelected(true);
			} else {
				holder.dayText.setBackgroundResource(R.drawable.gridview_norecode_selector);
				day.setSelected(false);
			}
			
			// The column is position % 7: column 0 is drawn red, column 6 blue and the rest white,
			// so position 0 must be the first day of a week row.
			switch(position % 7)
			{
				case 0:
					holder.dayText.setTextColor(Color.rgb(233, 18, 18));
					break;
				
				case 1:
					holder.dayText.setTextColor(Color.WHITE);
					break;
					
				case 2:
					holder.dayText.setTextColor(Color.WHITE);
					break;
					
				case 3:
					holder.dayText.setTextColor(Color.WHITE);
					break;
					
				case 4:
					holder.dayText.setTextColor(Color.WHITE);
					break;
					
				case 5:
					holder.dayText.setTextColor(Color.WHITE);
					break;
					
				case 6:
					holder.dayText.setTextColor(Color.rgb(0,  135,  207));
					break;
				
				default:
					holder.dayText.setTextColor(Color.WHITE);
			}
		} else {
			// Days without recordings always use the no-record background and smaller text, with
			// paler versions of the same column colours.
			holder.dayText.setBackgroundResource(R.drawable.gridview_norecode_selector);
			holder.dayText.setTextSize(16);
			
			switch(position % 7)
			{
				case 0:
					holder.dayText.setTextColor(Color.rgb(254, 98, 98));
					break;
				
				case 1:
					holder.dayText.setTextColor(Color.rgb(198, 201, 206));
					break;
					
				case 2:
					holder.dayText.setTextColor(Color.rgb(198, 201, 206));
					break;
					
				case 3:
					holder.dayText.setTextColor(Color.rgb(198, 201, 206));
					break;
					
				case 4:
					holder.dayText.setTextColor(Color.rgb(198, 201, 206));
					break;
					
				case 5:
					holder.dayText.setTextColor(Color.rgb(198, 201, 206));
					break;
					
				case 6:
					holder.dayText.setTextColor(Color.rgb(80,  162,  255));
					break;
				
				default:
					holder.dayText.setTextColor(Color.rgb(198, 201, 206));
			}
			
		}
		
		return convertView;
	}
	
	class DayViewHolder {
		TextView dayText;
	}
	
}
