/*
 * Shows a list of recorded events passed in through fragment arguments, with a time label above
 * it. onCreateView reads the RecordSchedule list, a matching list of integer indexes and a time
 * string, then initViews binds them to an EventListAdapter. Tapping a row shows a toast with the
 * event's end time and dominant category, then forwards the position, its index, the start time
 * and the DST mode to the listener.
 */
package app.devicelist;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmelin.ssm.search.EventListAdapter;
import com.garmelin.ssm21.R;
import client.core.media.data.record.RecordSchedule;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class EventListFragment extends Fragment {
	private View rootView;
	private TextView eventTimeView;

	private OnEventSelectedListener listener;
	private ArrayList<RecordSchedule> events = new ArrayList<RecordSchedule>();
	private ArrayList<Integer> eventIndexes = new ArrayList<Integer>();
	private String eventTime;
	private ListView eventListView;
	private EventListAdapter adapter;

	private void initViews() {
		eventTimeView = (TextView) rootView.findViewById(R.id.EventTime);
		eventTimeView.setText(eventTime);

		eventListView = (ListView) rootView.findViewById(R.id.EventListView);
		eventListView.setOnItemClickListener(itemClickListener);

		adapter = new EventListAdapter(getActivity());
		adapter.setEvents(this.events);
		eventListView.setAdapter(adapter);
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {

			// events and eventIndexes are read at the same position, so both argument lists must
			// share length and order; listener must be set before the first tap.
			GregorianCalendar startCalendar = events.get(position).getStart();
			GregorianCalendar endCalendar = events.get(position).getEnd();

			// The end time is formatted in the default locale's medium time style.
			String endTime = DateFormat.getTimeInstance(
					DateFormat.MEDIUM).format(endCalendar.getTime());
			RecordSchedule.EventCategory category = events.get(position).getDominantCategory();
			String eventName = getString(category.getLabelRes());

			String toastMessage = getString(R.string.Event_Play_Info_Noti,
					endTime, eventName);
			Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();

			listener.onEventSelected(position, eventIndexes.get(position),
					startCalendar, events.get(position).getDstMode());
		}
	};

	public interface OnEventSelectedListener {
		public void onEventSelected(int position,
									Integer timeIndex, GregorianCalendar startTime, RecordSchedule.DstMode dst);
	}

	public void setOnEventSelectedListener(OnEventSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.event_list, container, false);

		// The arguments must hold TimeLine, TimeLineIndex and EventTime. This runs before
		// initViews, so the adapter receives the argument list rather than the empty default.
		events = (ArrayList<RecordSchedule>) getArguments().getSerializable(
				"TimeLine");
		eventIndexes = getArguments().getIntegerArrayList("TimeLineIndex");
		eventTime = getArguments().getString("EventTime");

		initViews();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

	}
}
