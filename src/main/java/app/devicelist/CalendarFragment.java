/*
 * Shows one camera's days as a month grid and marks the days that the server reports as having
 * recordings. A resume or a tap on the month controls builds a CalendarReq from the camera's
 * ItemData and starts a request. The reply comes back as a Message through CalendarHandler, and
 * handleResponse marks cells in dayItems, the list that DayAdapter draws. If the server asks for
 * extra passwords, MultiPasswordActivity is opened and its answer is stored in the camera data for
 * later requests. Tapping a marked day passes it to the registered OnDaySelectedListener.
 */
package app.devicelist;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import app.api.ApiEndpoint;
import app.base.BaseFragment;
import app.result.ServiceResult;

import com.garmelin.ssm.common.CompletionCallback;
import com.garmelin.ssm.common.DialogHelper;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.net.reqModel.CalendarReq;
import com.garmelin.ssm.net.resModel.CalendarModel;
import com.garmelin.ssm.net.resModel.NetManagerErrorModel;
import com.garmelin.ssm.search.CalendarDay;
import com.garmelin.ssm.search.DayAdapter;
import com.garmelin.ssm.search.MultiPasswordActivity;
import com.garmelin.ssm21.R;
import com.samsung.techwin.ssm.control.ResultCode;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarFragment extends BaseFragment implements CompletionCallback {

	private View rootView;
	/**
	 * Holds the fragment only through a WeakReference, so replies never call into a fragment that
	 * has already been collected.
	 */
	private final CalendarHandler handler = new CalendarHandler(this);
	/**
	 * Always sits on day 1 of the shown month, because initViews sets it there and moveMonth only
	 * adds whole months; moveMonth depends on this when it reads DAY_OF_WEEK.
	 */
	private GregorianCalendar calendar;
	/**
	 * Holds whole weeks of cells, padded with days from the months before and after; the adapter
	 * is built on this same list.
	 */
	private ArrayList<CalendarDay> dayItems = new ArrayList<CalendarDay>();
	private DayAdapter adapter;
	private ItemData cameraInfo;
	private GridView gridView;
	private TextView cameraTextView;
	private TextView dateTextView;
	private Button lastMonthButton;
	private Button nextMonthButton;

	private OnDaySelectedListener daySelectedListener;

	public CalendarFragment() {
		// The listener is created but never attached to a dialog.
		new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				moveMonth(year - calendar.get(Calendar.YEAR), (monthOfYear - calendar.get(Calendar.MONTH)));
			}
		};
	}

	/**
	 * Set again on each successful reply; true once at least one day of the shown month is marked
	 * '1'.
	 */
	private boolean hasRecords = false;

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes dayItems directly, because the adapter was built on this list.
			CalendarDay selectedDay = dayItems.get(position);

			// Only days of the current month that the last reply marked '1' are selected; filler
			// cells never are.
			if (selectedDay.isSelected()) {
				// setOnDaySelectedListener must have been called before a marked day is tapped.
				daySelectedListener.onDaySelected(selectedDay);
			}
			else {
				DialogHelper.showLongToast(getActivity(), R.string.No_Record);
			}

		}
	};

	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The date text also uses this listener; it matches neither button, so a tap on it
			// just reloads the shown month.
			if (v == lastMonthButton) {
				moveMonth(0, -1);
			}

			if (v == nextMonthButton) {
				moveMonth(0, 1);
			}

			// Calendar.MONTH counts from zero, so March (2) is sent as "3".
			CalendarReq calendarReq = new CalendarReq(cameraInfo.getComponentGuid(), cameraInfo.getKey(),
					String.valueOf(calendar.get(Calendar.YEAR)),
					String.valueOf((calendar.get(Calendar.MONTH) + 1)));
			if (cameraInfo.isLoaded()) {
				// the extra passwords given earlier go with every month's request
				String[] passwords = cameraInfo.getDecodedValues();
				calendarReq.pw1 = passwords[0];
				calendarReq.pw2 = passwords[1];
				calendarReq.pw3 = passwords[2];
			}
			if (cameraInfo.isPinned()) {
				// For a pinned camera, the key is also sent as componentuuid.
				calendarReq.componentuuid = cameraInfo.getKey();
			}
			showProgress();
			startRequest(ApiEndpoint.GetCalendarInfo, calendarReq, cameraInfo.getUserName(), cameraInfo.getPassword(),
					cameraInfo.getHost(), cameraInfo.getPort());
		}
	};

	/**
	 * Both arguments are offsets added to the calendar, so (0, 0) rebuilds the current month;
	 * dayItems is rebuilt here, but the adapter only gets the list again in handleResponse.
	 */
	private void moveMonth(int year, int month) {
		// Both buttons are enabled again first; the range checks at the end may disable one of
		// them.
		nextMonthButton.setEnabled(true);
		lastMonthButton.setEnabled(true);

		calendar.add(Calendar.YEAR, year);
		calendar.add(Calendar.MONTH, month);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy / MM");
		String dateString = sdf.format(calendar.getTime());
		Logger.log("FragCalendar", "setCalendar() date : " + dateString);

		dateTextView.setText(dateString);
		dayItems.clear();

		// The calendar is on day 1, so this is the weekday of the first; Sunday is 1, so firstDay
		// - 1 filler cells come before it.
		int firstDay = calendar.get(Calendar.DAY_OF_WEEK);

		int thisMonthLastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Each filler cell takes its year and month from the calendar, so it is moved back here,
		// forward twice below, and back once at the end, for a net change of zero. Keep those steps
		// in this order.
		calendar.add(Calendar.MONTH, -1);
		int previousMonthLastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Trailing days of the previous month fill the first week
		CalendarDay day;
		for (int i = 0; i < firstDay - 1; i++) {
			day = new CalendarDay();
			day.setYear(calendar.get(Calendar.YEAR));
			day.setMonth(calendar.get(Calendar.MONTH));
			// Example: a month starting on Wednesday gives firstDay 4, and a previous month of 30
			// days gives days 28, 29, 30.
			day.setDay((previousMonthLastDay - firstDay + 2) + i);
			day.setHasRecord(false);
			day.setSelected(false);
			dayItems.add(day);
		}

		calendar.add(Calendar.MONTH, 1);
		for (int i = 0; i < thisMonthLastDay; i++) {
			day = new CalendarDay();
			day.setYear(calendar.get(Calendar.YEAR));
			day.setMonth(calendar.get(Calendar.MONTH));
			day.setDay(i + 1);
			day.setHasRecord(true);
			day.setSelected(false);
			dayItems.add(day);
		}

		// Leading days of the next month complete the last week
		calendar.add(Calendar.MONTH, 1);
		// Example: 3 fillers plus 31 days make 34 cells, so one cell (day 1) is added to reach 35.
		for (int i = 0; dayItems.size() % 7 != 0; i++) {
			day = new CalendarDay();
			day.setYear(calendar.get(Calendar.YEAR));
			day.setMonth(calendar.get(Calendar.MONTH));
			day.setDay(i + 1);
			day.setHasRecord(false);
			day.setSelected(false);
			dayItems.add(day);
		}

		// Returns to the shown month, so the net change in the calendar is zero.
		calendar.add(Calendar.MONTH, -1);
		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH);

		// Forward paging stops at December 2036 (month 11), and backward paging stops at January
		// 1902 (month 0).
		if (currentYear == 2036 && currentMonth == 11) {
			nextMonthButton.setEnabled(false);
		}

		if (currentYear == 1902 && currentMonth == 0) {
			lastMonthButton.setEnabled(false);
		}

	}

	private void handleResponse(Message msg) {
		ServiceResult result = (ServiceResult) msg.obj;

		// An arg1 of 1 carries a CalendarModel; an arg1 of 0 goes straight to showError.
		switch (msg.arg1) {
			case 1:
				CalendarModel calendarModel = (CalendarModel) result.data;
				// On either multi-password code, the count is set to 3 and passed as the index,
				// and maxPasswordCount is used as the request code that onActivityResult checks;
				// the return leaves the grid unchanged.
				if (calendarModel.ResCode == ResultCode.MULTIPASSWORD_OLD.getCode()
						|| calendarModel.ResCode == ResultCode.MULTIPASSWORD.getCode()) {
					hideProgress();
					cameraInfo.setCount(3);
					Intent intent = new Intent(getActivity(), MultiPasswordActivity.class);
					intent.putExtra("MultiPasswordIndex", cameraInfo.getCount());
					startActivityForResult(intent, MultiPasswordActivity.maxPasswordCount);
					return;
				} else if (calendarModel.ResCode != 0) {
					showError(result);
				} else {
					// Only the first Data entry is read.
					String dayString = calendarModel.Data.get(0).Calendar;

					if (dayString == null || "".equals(dayString)) {
						// A null or empty string is replaced by all '0's, so no day gets marked.
						dayString = "0000000000000000000000000000000";
					}

					// One character per day of the month: '1' means recordings exist
					char[] dayCharArray = dayString.toCharArray();

					hasRecords = false;
					for (CalendarDay day : dayItems) {
						if (day.hasRecord()) {
							// Character day - 1 belongs to that day; a character other than '0' or
							// '1' leaves the cell's flag as it was, and filler cells are skipped
							// because their hasRecord is false.
							if (dayCharArray[day.getDay() - 1] == '0') {
								day.setSelected(false);
							} else if (dayCharArray[day.getDay() - 1] == '1') {
								day.setSelected(true);
								hasRecords = true;
							}
						}
					}

					adapter.setDays(dayItems);

					if (hasRecords) {
						hideProgress();
					} else {
						// When no day is marked, the data is swapped for EMPTYRECORDDATA so that
						// showError takes its ResultCode branch.
						result.data = ResultCode.EMPTYRECORDDATA;
						showError(result);
					}
				}
				break;

			case 0:
				showError(result);
				break;
		}
	}

	/**
	 * Shows the message for a ResultCode directly; for a NetManagerErrorModel it maps the code to
	 * a message; for anything else it falls back to the cannot-connect message.
	 */
	private void showError(ServiceResult result) {
		hideProgress();
		ResultCode errorCode = ResultCode.DEVICE_NG;
		int resId = R.string.Cannot_Connect_To_Server;

		if (result.data instanceof NetManagerErrorModel) {
			NetManagerErrorModel model = (NetManagerErrorModel) result.data;

			// Takes the first ResultCode, in declaration order, whose tag matches; if none
			// matches, errorCode stays DEVICE_NG.
			for (ResultCode rc : ResultCode.values()) {
				if (rc.matchesTag(model.code)) {
					errorCode = rc;
					break;
				}
			}

			resId = errorCode.getMessageId();
		} else if (result.data instanceof ResultCode) {
			ResultCode rc = (ResultCode) result.data;
			showResourceMessage(rc.getMessageId());
			return;
		}
		String msg = getString(resId);
		showMessage(msg);
	}

	@Override
	public void onComplete() {
	}

	private void initViews() {
		cameraTextView = (TextView) rootView.findViewById(R.id.Camera_TextView);
		cameraTextView.setText(cameraInfo.getName());
		gridView = (GridView) rootView.findViewById(R.id.Calendar_GridView);
		gridView.setOnItemClickListener(itemClickListener);

		dateTextView = (TextView) rootView.findViewById(R.id.Date_TextView);
		lastMonthButton = (Button) rootView.findViewById(R.id.LastMonth_Button);
		nextMonthButton = (Button) rootView.findViewById(R.id.NextMonth_Button);

		dateTextView.setOnClickListener(buttonClickListener);
		lastMonthButton.setOnClickListener(buttonClickListener);
		nextMonthButton.setOnClickListener(buttonClickListener);

		calendar = new GregorianCalendar();
		// Sets the calendar to day 1 of today's month, which moveMonth needs.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
		moveMonth(0, 0);
	}

	public void setOnDaySelectedListener(OnDaySelectedListener daySelectedListener) {
		this.daySelectedListener = daySelectedListener;
	}

	public interface OnDaySelectedListener {
		public void onDaySelected(CalendarDay calendarDay);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the request code used when handleResponse opened the password screen.
		if (requestCode == MultiPasswordActivity.maxPasswordCount) {
			if (resultCode == getActivity().RESULT_OK) {
				String[] password = data.getStringArrayExtra("MultiPassword");
				cameraInfo.setValues(password);
			} else if (resultCode == getActivity().RESULT_CANCELED) {
				// Cancelling the password screen closes the host activity instead of leaving a
				// grid that cannot load.
				getActivity().finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("FragCalendar", "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.log("FragCalendar", "onCreateView()");
		rootView = inflater.inflate(R.layout.search_calendar, container, false);
		// The arguments must carry "CameraInfo", because every request and label reads from it.
		cameraInfo = (ItemData) getArguments().getSerializable("CameraInfo");

		calendar = new GregorianCalendar();
		initViews();

		adapter = new DayAdapter(getActivity(), dayItems);
		gridView.setAdapter(adapter);
		moveMonth(0, 0);

		// Hands the handler to the base class so that replies to startRequest reach
		// handleResponse.
		setHandler(handler);

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The values stored on cameraInfo are cleared when the fragment is destroyed.
		cameraInfo.clearValues();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.log("FragCalendar", "onResume()");
		CalendarReq calendarReq = null;

		// Asks for the month held in the calendar each time the fragment resumes, including after
		// the password screen returns.
		if (cameraInfo.isLoaded()) {
			calendarReq = new CalendarReq(cameraInfo.getComponentGuid(), cameraInfo.getKey(),
					String.valueOf(calendar.get(Calendar.YEAR)),
					String.valueOf((calendar.get(Calendar.MONTH) + 1)),
					cameraInfo.getDecodedValues()[0],
					cameraInfo.getDecodedValues()[1],
					cameraInfo.getDecodedValues()[2]);
			if (cameraInfo.isPinned()) {
				calendarReq.componentuuid = cameraInfo.getKey();
			}
		} else {
			calendarReq = new CalendarReq(cameraInfo.getComponentGuid(), cameraInfo.getKey(),
					String.valueOf(calendar.get(Calendar.YEAR)),
					String.valueOf((calendar.get(Calendar.MONTH) + 1)));
			if (cameraInfo.isPinned()) {
				calendarReq.componentuuid = cameraInfo.getKey();
			}
		}

		showProgress();
		startRequest(ApiEndpoint.GetCalendarInfo, calendarReq, cameraInfo.getUserName(), cameraInfo.getPassword(),
				cameraInfo.getHost(), cameraInfo.getPort());
	}

	private class CalendarHandler extends Handler {
		private final WeakReference<CalendarFragment> fragmentRef;

		public CalendarHandler(final CalendarFragment fragment) {
			fragmentRef = new WeakReference<CalendarFragment>(fragment);
		}

		@Override
		public void handleMessage(final Message msg) {

			CalendarFragment fragment = fragmentRef.get();
			// If the fragment has been collected, the reply is dropped.
			if (fragment != null) {
				fragment.handleResponse(msg);
			}
		}
	}
}
