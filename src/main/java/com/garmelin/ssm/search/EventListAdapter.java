/*
 * Lists recorded events as rows showing the icon and label of each event's dominant category and
 * its time span. setEvents swaps the backing list and asks the list to refresh. Rows reuse their
 * inflated views through a holder kept in each view's tag.
 */
package com.garmelin.ssm.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppUtils;

import client.core.media.data.record.RecordSchedule;
import client.core.media.data.record.RecordSchedule.EventCategory;

import com.garmelin.ssm21.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class EventListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	private ArrayList<RecordSchedule> events;

	private class EventViewHolder {
		private ImageView icon;
		private TextView nameText;
		private TextView timeText;
	}
	
	public EventListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	public void setEvents(ArrayList<RecordSchedule> eventList) {
		events = eventList;
		notifyDataSetChanged();
	}

	/**
	 * events is null until setEvents is called, so the list must not query the adapter before
	 * then.
	 */
	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int i) {
		return events.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		EventViewHolder holder = null;
		View view = convertView;

		if (view == null) {
			view = inflater.inflate(R.layout.event_row, null);
			holder = new EventViewHolder();
			holder.icon = (ImageView)view.findViewById(R.id.EventImage);
			holder.nameText = (TextView)view.findViewById(R.id.EventNameText);
			holder.timeText = (TextView)view.findViewById(R.id.EventTimeText);
			
			view.setTag(holder);
		} else {
			holder = (EventViewHolder)view.getTag();
		}

		RecordSchedule rs = events.get(i);
		EventCategory cat = events.get(i).getDominantCategory();
		
		holder.icon.setBackgroundResource(cat.getIconRes());
		// setText receives the label as a string resource id, not as text.
		holder.nameText.setText(cat.getLabelRes());
		
		final GregorianCalendar startTime = rs.getStart();
		final GregorianCalendar endTime = rs.getEnd();
		// Start and end are formatted differently: the start goes through AppUtils.formatTimestamp
		// from epoch milliseconds, and the end is shown as a medium-style time of day only. They
		// are joined as start ~ end.
		final String strStartTime = AppUtils.formatTimestamp(startTime.getTimeInMillis());
		final String strEndTime = timeFormat.format(endTime.getTime());
		
		holder.timeText.setText(strStartTime + " ~ " + strEndTime);
		return view;
	}

}
