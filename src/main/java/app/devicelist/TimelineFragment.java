/*
 * Shows one camera's recordings for a single day on a timeline, then turns the user's start time,
 * end time, event filter and overlap track into a playback or event-search request. onResume asks
 * for the overlap track list. Its reply reaches handleResponse through TimelineHandler, fills
 * trackIds and calls requestTimeline. The timeline reply becomes the sorted, DST-adjusted records
 * array that the timeline view draws. Dragging the timeline posts what==0 messages carrying
 * seconds since midnight, which end in changeTime. startTime, endTime, records, eventTypes and
 * timeType are shared by the listeners and handlers, and the repeated hour before dstEndTime is
 * resolved through timeType and getVisibleRecords.
 */
package app.devicelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.api.ApiEndpoint;
import app.base.BaseFragment;
import app.result.ServiceResult;

import com.garmelin.ssm.common.DialogHelper;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm.net.reqModel.OverlapCountReq;
import com.garmelin.ssm.net.reqModel.TimelineReq;
import com.garmelin.ssm.net.resModel.OverlapCountModel;
import com.garmelin.ssm.net.resModel.TimelineDataModel;
import com.garmelin.ssm.net.resModel.TimelineModel;
import com.garmelin.ssm.net.resModel.TimelineRecDataList;
import com.garmelin.ssm.search.ArrowView;
import com.garmelin.ssm.search.CalendarDay;
import com.garmelin.ssm.search.SearchEventListActivity;
import com.garmelin.ssm.search.SearchTimeLineView;
import com.garmelin.ssm21.R;
import com.samsung.techwin.ssm.control.ResultCode;
import com.samsung.techwin.ssm.control.ScheduleAdjuster;

import app.util.Logger;
import client.core.media.data.record.RecordRegistry;
import client.core.media.data.record.RecordSchedule;
import client.core.media.data.record.RecordSchedule.DstMode;
import client.core.media.data.record.RecordSchedule.EventCategory;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;

/**
 * The hosting activity must call setPlayerListener before the play button or an event-list result
 * reaches openPlayer, which calls the listener without a null check.
 */
public class TimelineFragment extends BaseFragment {

	private SearchTimeLineView timeLineView;
	private Button startTimeButton;
	private Button endTimeButton;
	private Button lastDayButton;
	private Button nextDayButton;
	private Button eventButton;
	private Button playButton;
	private Button overlapButton;
	private Button overlapHelpButton;
	private TextView dateText;
	
	/**
	 * Recordings from the last timeline reply, sorted by TIME_ORDER and then passed through
	 * ScheduleAdjuster.adjustForDst. Null until a reply with data arrives, and set back to null at
	 * the start of each timeline reply.
	 */
	private RecordSchedule[] records;
	
	/**
	 * Day being browsed, with a 1-based month: initViews subtracts 1 before building startTime,
	 * and the request code formats it with yyyy,MM,dd.
	 */
	private CalendarDay searchDate;
	
	/**
	 * Selected start on the browsed day, and the end that play or event search uses. updateEndTime
	 * and requestTimeline rewrite endTime.
	 */
	private GregorianCalendar startTime;
	private GregorianCalendar endTime;
	
	private ItemData cameraInfo;
	
	/**
	 * Track IDs from the overlap reply, indexed by overlapIndex. While this is null,
	 * requestTimeline sends nothing and openPlayer uses track 11.
	 */
	private int[] trackIds;
	private int overlapCount;

	private View rootView;

	/**
	 * Parallel to eventNames: entry i tells whether row i of the event dialog is ticked, and row 0
	 * acts as select-all.
	 */
	private boolean[] eventChecked;
	/**
	 * Holding None means plain playback: the end time comes from the records and Play opens the
	 * player. Other content means event search: the end time is user-chosen and Play opens the
	 * event list.
	 */
	private EnumSet<EventCategory> eventTypes =EnumSet.of(EventCategory.None);
	
	/**
	 * Bounds of the camera's DST period for startTime's year, or null when the camera gives no
	 * search result. The hour before dstEndTime is treated as occurring twice.
	 */
	private GregorianCalendar dstStartTime;
	private GregorianCalendar dstEndTime;
	
	/**
	 * Index of the chosen overlap into trackIds and overlapNames.
	 */
	private int overlapIndex = 0;
	private int selectedTrackId;
	
	private String[] overlapNames;
	private String[] eventNames;
	
	/**
	 * Set when the event list returns a result, so the next onResume skips the overlap request and
	 * keeps the loaded timeline.
	 */
	private boolean resultReturned = false;
	
	/** 상위 액티비티로 플레이어 화면 출력을 요청할 때 사용 */
	private PlayerListener playerListener;
	
	/**
	 * DST mode of the record at startTime, set by changeTime and findRecordIndex. DST and DST1 add
	 * a Z to the player start string. The mode also picks which records getVisibleRecords keeps in
	 * the repeated hour.
	 */
	private DstMode timeType = DstMode.Normal;

	/**
	 * Timeline화면 시/분/초가 변경될때 처리하기 위한 핸들러
	 */
	private class TimelineHandler extends Handler {

		/**
		 * Held weakly so a queued message does not keep the fragment reachable; messages arriving
		 * after it is collected are dropped.
		 */
		private final WeakReference<TimelineFragment> owner;

		public TimelineHandler(TimelineFragment fragment) {
			super();
			owner = new WeakReference<TimelineFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			final TimelineFragment fragment = owner.get();
			if (fragment != null) {
				fragment.handleResponse(msg);
			}
		}
	};

    /**
     * 타임라인 핸들러
     */
	private final TimelineHandler timelineHandler = new TimelineHandler(this);

	/** [기능] 시작시간, 끝시간, 이전날짜, 다음날짜 버튼에 대한 클릭 이벤트를 처리한다. */
	private OnClickListener buttonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stays null for the day buttons, which then fall through to requestTimeline for the
			// new day. The picker buttons show their dialog instead.
			Dialog dialog = null;
			if (v == lastDayButton) {
				moveDay(-1);
			} else if (v == nextDayButton) {
				moveDay(1);
			} else if (v == startTimeButton) {
				int hour = startTime.get(GregorianCalendar.HOUR_OF_DAY);
				int minute = startTime.get(GregorianCalendar.MINUTE);
				// The picker opens on the current start, and its result goes through changeTime as
				// a user change.
				dialog = new TimePickerDialog(getActivity(), R.style.MyAlertDialogStyle, startTimeSetListener, hour, minute, false);
			} else if (v == endTimeButton) {
				int hour = endTime.get(GregorianCalendar.HOUR_OF_DAY);
				int minute = endTime.get(GregorianCalendar.MINUTE);
				dialog = new TimePickerDialog(getActivity(), R.style.MyAlertDialogStyle, endTimeSetListener, hour, minute, false);
			} else if (v == overlapHelpButton) {
                Toast toast = Toast.makeText(getActivity(), R.string.Help_Overlap, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
				return;
			} else if (v == playButton){
				// Plain playback opens the player directly; any event filter opens the event list
				// instead.
				if(eventTypes.contains(EventCategory.None)){
					openPlayer(true);
					return;
				}
				openEventList();
				return;
			} else {
				return;
			}
			if (dialog != null) {
				dialog.show();
			} else {
				requestTimeline();
			}
		}
	};

	/** [기능] 이벤트 버튼에 대한 클릭 이벤트를 처리한다. */
	private OnClickListener eventClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Copy taken before the dialog edits eventChecked in place. It is restored on Cancel
			// or back.
			boolean[] backUp = eventChecked.clone();
			
			Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle).setTitle(R.string.Event);
			builder.setMultiChoiceItems(eventNames, eventChecked, new DialogInterface.OnMultiChoiceClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// Row 0 toggles every row; any other row recomputes row 0 from the remaining
					// rows.
					int checkedCount = 0;
					if (which == 0) {
						for (int i = 0; i < eventChecked.length; i++) {
							((AlertDialog) dialog).getListView().setItemChecked(i, isChecked);
							eventChecked[i] = isChecked;
						}
					} else {
						// Counts ticked rows from row 1 and stops at the first unticked one, so
						// checkedCount equals length - 1 only when all are ticked. With four rows
						// and rows 1 to 3 ticked, the count is 3 and row 0 is ticked. Unticking
						// row 2 stops the count at 1 and unticks row 0.
						for (int i = 1; i < eventChecked.length; i++) {
							if (eventChecked[i]) {
								checkedCount++;
							} else {
								break;
							}
						}
						if (eventChecked.length - 1 == checkedCount) {
							((AlertDialog) dialog).getListView().setItemChecked(0, true);
							eventChecked[0] = true;
						} else if (eventChecked.length - 1 > checkedCount) {
							((AlertDialog) dialog).getListView().setItemChecked(0, false);
							eventChecked[0] = false;
						}
					}
				}
			});
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A new filter restarts the search window at midnight of the browsed day.
					startTime.set(GregorianCalendar.HOUR_OF_DAY, 0);
					startTime.set(GregorianCalendar.MINUTE, 0);
					startTime.set(GregorianCalendar.SECOND,0);
					setStartTimeText();
					
					EnumSet<EventCategory> newEventTypes = EnumSet.noneOf(EventCategory.class);
					// Maps ticked rows to categories by comparing each category's label text with
					// the row's name, so Event_List strings must match the category labels exactly
					// to be picked up.
					for (int i = 0; i < eventChecked.length; i++) {
						if (eventChecked[i] == true) {
							for (EventCategory category : EventCategory.values()) {
								String label = getResources().getString(category.getLabelRes());
								if (label.equals(eventNames[i])) {
									newEventTypes.add(category);
								}
							}
						}
					}

					// No category selected keeps the Play label with end time disabled; any
					// category switches the button to Search.
					int playText = 0;
					if (newEventTypes.size() == 0) {
						endTimeButton.setEnabled(false);
						playText = R.string.Play;
					} else {
						endTimeButton.setEnabled(true);
						playText = R.string.Search;
					}

					playButton.setText(playText);
					eventTypes = newEventTypes.clone();
					// applyEventTypes reports whether any record matches the new filter, and the
					// start, end and play buttons follow that result.
					boolean hasRecord = timeLineView.applyEventTypes(eventTypes);
					// The end time is recomputed for the new mode before its label is refreshed.
					updateEndTime(null);
					setEndTimeText();
					startTimeButton.setEnabled(hasRecord);
    				endTimeButton.setEnabled(hasRecord && newEventTypes.size() != 0);
    				playButton.setEnabled(hasRecord);
    				if(!hasRecord){
    					DialogHelper.showLongToast(getActivity(), R.string.No_Record);
    				}
    			}
			});

			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The dialog edited the original array in place, so the saved copy replaces it
					// and the list rows are reset to match.
					eventChecked = backUp;
					for (int i = 0; i < eventChecked.length; i++) {
						((AlertDialog) dialog).getListView().setItemChecked(i, eventChecked[i]);
					}
				}
			});
			
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					eventChecked = backUp;
					for (int i = 0; i < eventChecked.length; i++) {
						((AlertDialog) dialog).getListView().setItemChecked(i, eventChecked[i]);
					}
				}
			});
			Dialog dialog = builder.create();
			dialog.show();

		}
	};

	/** [기능] 중첩 버튼에 대한 클릭 이벤트를 처리한다. */
	private OnClickListener overlapClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
							.setSingleChoiceItems(overlapNames, overlapIndex, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Picking another overlap stores it, relabels the button and
								// reloads the timeline for that track.
								overlapIndex = which;
								overlapButton.setText(overlapNames[overlapIndex]);
								requestTimeline();
								dialog.dismiss();
							}
						});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	/** [기능] 시작시간에 대한 설정 이벤트를 처리한다. */
	private OnTimeSetListener startTimeSetListener = new OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			changeTime(hourOfDay, minute, 0, true);
		}
	};

	/** [기능] 끝시간에 대한 설정 이벤트를 처리한다. */
	private OnTimeSetListener endTimeSetListener = new OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // 23:59 becomes 23:59:59 so an end at the last minute covers the whole day, matching
            // the 23:59:59 cap used elsewhere.
            int second = 0;
            if (hourOfDay == 23 && minute == 59) {
                second = 59;
            }

            GregorianCalendar newEndTime = (GregorianCalendar) endTime.clone();
			// Forced onto startTime's day so the picked clock time is compared on the same date.
			newEndTime.set(GregorianCalendar.DAY_OF_MONTH, startTime.get(GregorianCalendar.DAY_OF_MONTH));
			newEndTime.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
			newEndTime.set(GregorianCalendar.MINUTE, minute);
			newEndTime.set(GregorianCalendar.SECOND, second);

			// An out-of-range end is rejected with a toast, and endTime stays unchanged.
			if (!isValidEndTime(newEndTime)) {
                DialogHelper.showLongToast(getActivity(), R.string.Invalid_End_Time);
			} else {
                updateEndTime(newEndTime);
                setEndTimeText();
			}
		}
	};

	/**
	 * Orders records by start time, shifting DST2 and Normal starts one hour later on clones so
	 * the records themselves are not changed. A DST1 record starting at 01:30 and a DST2 record
	 * starting at 01:30 compare as 01:30 and 02:30, so the DST1 one comes first.
	 */
	private static final Comparator<RecordSchedule> TIME_ORDER = new Comparator<RecordSchedule>() {
		@Override
		public int compare(RecordSchedule lhs, RecordSchedule rhs) {
			GregorianCalendar lhsTime = (GregorianCalendar) lhs.getStart().clone();
			GregorianCalendar rhsTime = (GregorianCalendar) rhs.getStart().clone();

			if (lhs.getDstMode() == DstMode.DST2 || lhs.getDstMode() == DstMode.Normal) {
				lhsTime.add(GregorianCalendar.HOUR_OF_DAY, 1);
            }

            if (rhs.getDstMode() == DstMode.DST2 || rhs.getDstMode() == DstMode.Normal) {
                rhsTime.add(GregorianCalendar.HOUR_OF_DAY, 1);
            }
            return lhsTime.compareTo(rhsTime);
		}
	};

	/**
	 * [기능] 날짜를 이동한다.
	 * @param move
	 *            int 이동할 날짜
	 */
	
	private void moveDay(int move) {
		// Moves the day and resets the start to midnight; the click listener then calls
		// requestTimeline. The event filter returns to None, so the new day starts in plain
		// playback.
		searchDate.addDay(move);
		startTime.add(GregorianCalendar.DAY_OF_MONTH, move);
		startTime.set(GregorianCalendar.HOUR_OF_DAY, 0);
		startTime.set(GregorianCalendar.MINUTE, 0);
		startTime.set(GregorianCalendar.SECOND, 0);
		refreshTimeViews();
		Arrays.fill(eventChecked, false);
		eventTypes.clear();
		eventTypes = EnumSet.of(EventCategory.None);
		timeLineView.setEventTypeOnly(eventTypes);
	}

	/**
	 * [기능] 시작시간을 재설정한다.
	 * @param hour
	 *            int 시간 (0 ~ 23)
	 * @param minute
	 *            int 분 (0 ~ 59)
	 * @param second
	 *            int 초 (0 ~ 59)
	 * @param isUserChanged
	 *            boolean 사용자가 변경한 여부
	 */
	private void changeTime(int hour, int minute, int second, boolean isUserChanged) {

		Logger.debug("FragTimeline", "changeTime()");

		// Copy used to tell whether a programmatic call actually changed the time.
		GregorianCalendar previousStartTime = (GregorianCalendar) startTime.clone();
		startTime.set(GregorianCalendar.HOUR_OF_DAY, hour);
		startTime.set(GregorianCalendar.MINUTE, minute);
		startTime.set(GregorianCalendar.SECOND, second);

		// A programmatic call that leaves the time unchanged only refreshes the labels; timeType
		// and the drawing are kept.
		if (!isUserChanged && previousStartTime.compareTo(startTime) == 0) {
			setStartTimeText();
			updateEndTime(null);
			setEndTimeText();
			return;
		}
		// A programmatic time must equal a record's start to take its DST mode, while a user time
		// takes the mode of a record containing it. In both loops the last match wins; with no
		// match, timeType keeps its old value.
		if (records != null && records.length > 0) {
			if (!isUserChanged) {
				for (int i = 0; i < records.length; i++) {
					if (records[i].getStart().compareTo(startTime) == 0) {
						timeType = records[i].getDstMode();
					}
				}
			} else {
				for (int i = 0; i < records.length; i++) {
					if (records[i].getStart().compareTo(startTime) <= 0 && records[i].getEnd().compareTo(startTime) >= 0) {
						timeType = records[i].getDstMode();
					}
				}
			}
		}else{
			// No records: the day is treated as standard time.
			timeType = DstMode.Normal;
		}

		// When the user lands in the hour before dstEndTime, a non-cancelable dialog asks which
		// occurrence is meant, with item 0 meaning the DST one.
		if (dstEndTime != null) {
			GregorianCalendar repeatedHourStart = new GregorianCalendar();
			repeatedHourStart.setTime(dstEndTime.getTime());
			repeatedHourStart.add(GregorianCalendar.HOUR_OF_DAY, -1);

			if (isUserChanged && startTime.compareTo(repeatedHourStart) >= 0 && startTime.compareTo(dstEndTime) < 0) {

				new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle).setTitle(R.string.Duplicate_Overlap).setCancelable(false).setItems(R.array.DST_Overlap, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean isDst = (which == 0) ? true : false;
						int recordIndex = findRecordIndex(isDst);
						Logger.debug("FragTimeline", "isRecord() dst : " + isDst + ", searchIndex : " + recordIndex);
						// -1 means startTime already lies in a matching record and stays put. Any
						// other index moves startTime to that record's start.
						if(recordIndex != -1){
							startTime.setTime(records[recordIndex].getStart().getTime());
						}
						setStartTimeText();
						updateEndTime(null);
						setEndTimeText();
						timeLineView.setTimeAndDraw(startTime);
					}
				}).create().show();
				// Labels and drawing are updated only from the dialog's choice, not here.
				return;
			}
		}

		setStartTimeText();
		updateEndTime(null);
		setEndTimeText();
		timeLineView.setTimeAndDraw(startTime);
	}

	/** [기능] 서버 응답 및 녹화 시간 변경 메시지를 처리한다. */
	private void handleResponse(Message msg) {
		// A ServiceResult is a request reply, with arg1 as its status (1 success, 0 failure). Any
		// other obj comes from the timeline view.
		if (msg.obj instanceof ServiceResult) {
			int status = msg.arg1;
			if (status == 1) {
				ServiceResult result = (ServiceResult) msg.obj;
				if (result.target.equals(ApiEndpoint.GetOverlapInfo)) {
					// Only the first data entry's track list is read, and its size sets how many
					// overlaps exist. No data entry counts as zero tracks. Zero tracks shows an
					// error and skips the timeline request.
					OverlapCountModel overlap = (OverlapCountModel) result.data;
					ArrayList<Integer> trackIDList = overlap.Data != null && overlap.Data.size() > 0 ? overlap.Data.get(0).TrackIDList : new ArrayList<Integer>();
					overlapCount = trackIDList.size();

					if (overlapCount <= 0) {
						DialogHelper.showLongToast(getActivity(), ResultCode.DEVICE_NG.getMessageId());
						hideProgress();
						return;
					} else {
						// Names read Overlap 0, Overlap 1 and so on, each index matching trackIds.
						trackIds = new int[overlapCount];
						overlapNames = new String[overlapCount];
						for (int i = 0; i < overlapCount; i++) {
							trackIds[i] = trackIDList.get(i);
							overlapNames[i] = getString(R.string.Overlap) + " " + i;
						}

						// The overlap chooser is enabled only when there is more than one track to
						// pick.
						if (overlapCount > 1) {
                            overlapButton.setText(overlapNames[overlapIndex]);
                            overlapButton.setEnabled(true);
                        } else {
                            overlapButton.setEnabled(false);
						}

					}
					// The timeline request follows the overlap reply, so trackIds is set before
					// requestTimeline needs it.
					requestTimeline();
				} else if (result.target.equals(ApiEndpoint.GetTimelineInfo)) {

					TimelineModel timelineModel = (TimelineModel) result.data;
					ArrayList<TimelineDataModel> timelineDataList = timelineModel != null ? timelineModel.Data : null;
					// Only the first data entry's record list is used. A missing model, data entry
					// or list leaves records null.
					ArrayList<TimelineRecDataList> recdataList = timelineDataList != null && timelineDataList.size() != 0 ? timelineDataList.get(0).RecDataList : null;
					records = null;

					if (recdataList != null && recdataList.size() > 0) {
						RecordSchedule[] tempRequestData = new RecordSchedule[recdataList.size()];
						for (int index = 0; index < recdataList.size(); index++) {
							int tempRecType = recdataList.get(index).RecType;
							
							// wMonth is 1-based while GregorianCalendar months are 0-based, hence
							// the -1.
							GregorianCalendar tempStartTime = new GregorianCalendar(
									recdataList.get(index).StartTime.wYear,
									recdataList.get(index).StartTime.wMonth - 1,
									recdataList.get(index).StartTime.wDay,
                                    recdataList.get(index).StartTime.wHour,
                                    recdataList.get(index).StartTime.wMinute,
                                    recdataList.get(index).StartTime.wSecond);
							int tempStartTimeDST = recdataList.get(index).StartTime.bDST;

							GregorianCalendar tempEndTime = new GregorianCalendar(
									recdataList.get(index).EndTime.wYear,
									recdataList.get(index).EndTime.wMonth - 1,
									recdataList.get(index).EndTime.wDay,
                                    recdataList.get(index).EndTime.wHour,
                                    recdataList.get(index).EndTime.wMinute,
                                    recdataList.get(index).EndTime.wSecond);
							int tempEndTimeDST = recdataList.get(index).EndTime.bDST;

							RecordSchedule tempRec = new RecordSchedule();
							tempRec.setStart(tempStartTime);
							// The start's DST flag sets the record's DST mode and the end's flag
							// its active DST index; RecType becomes the event mask.
							tempRec.setDstModeIndex(tempStartTimeDST);
							tempRec.setEnd(tempEndTime);
							tempRec.setActiveDstIndex(tempEndTimeDST);
							tempRec.setEventMask(tempRecType);
							tempRequestData[index] = tempRec;

						}
						// Sorting by TIME_ORDER puts the DST1 copy of a repeated hour ahead of its
						// DST2 copy.
						records = sortRecords(tempRequestData).clone();
					}

                    if (records != null) {
						/* 타임라인 시작시간 및 끝시간 설정 */
                        changeTime(0, 0, 0, false);
                        setStartTimeText();
                        updateEndTime(null);
                        setEndTimeText();
                        // Records are replaced by the DST-adjusted schedules for the current
                        // window before drawing.
                        records = ScheduleAdjuster.adjustForDst(records, startTime, endTime, dstStartTime, dstEndTime);
                        boolean hasRecord = timeLineView.applyEvents(records);
						startTimeButton.setEnabled(hasRecord);
						// The end time button starts disabled for the newly loaded day; the event
						// dialog enables it.
						endTimeButton.setEnabled(false);
						playButton.setEnabled(hasRecord);
						if (!hasRecord) {
							DialogHelper.showLongToast(getActivity(), R.string.No_Record);
						}
					} else {
                        if (records == null) {
                            DialogHelper.showLongToast(getActivity(), R.string.No_Record);
                        }
                    }
					hideProgress();
				}

			} else if (status == 0) {
				// Failures arrive either as a ResultCode or as a ServiceResult wrapping one in
				// data. Other objects are ignored once the progress is hidden.
				hideProgress();
				Object obj = msg.obj;
				if (obj instanceof ResultCode)
                    DialogHelper.showLongToast(getActivity(), ((ResultCode) msg.obj).getMessageId());
				else if (obj instanceof ServiceResult)
                    DialogHelper.showLongToast(getActivity(), ((ResultCode) ((ServiceResult) obj).data).getMessageId());
				else
					return;
			}
		} else {
			if (msg.what == 0) {
				// arg1 is seconds since midnight: 3725 gives hour 1, minute 2, second 5.
				int time = msg.arg1;
				int hour = time / (60 * 60);
				int min = (time - hour * 60 * 60) / 60;
				int sec = time - hour * 60 * 60 - min * 60;
				// obj tells whether the user dragged the timeline; anything other than a Boolean
				// counts as programmatic.
				boolean isUserChanged = (msg.obj != null && msg.obj instanceof Boolean) ? ((Boolean) msg.obj).booleanValue() : false;
				Logger.debug("FragTimeline", "Handler fromUser " + isUserChanged);
				changeTime(hour, min, sec, isUserChanged);
			} else {
				// Other messages from the view carry a ResultCode, shown as a short toast.
				DialogHelper.showShortToast(getActivity(), ((ResultCode) msg.obj).getMessageId());
			}
		}
	}

	/** [기능] 플레이어를 실행한다. */
	private void openPlayer(boolean isUserChanged) {

		Logger.debug("FragTimeline", "############ openPlayer()");

		// Player times use yyyyMMdd'T'HHmmss in local time.
		SimpleDateFormat dateForm = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		String start = dateForm.format(startTime.getTime());
		startTime.add(GregorianCalendar.HOUR_OF_DAY, 1);
		String nextStart = dateForm.format(startTime.getTime());
		startTime.add(GregorianCalendar.HOUR_OF_DAY, -1);

		// The end comes from getDisplayEndTime, derived from the visible records, not from the
		// endTime field.
		GregorianCalendar newEndTime = getDisplayEndTime();
		String end = dateForm.format(newEndTime.getTime());

		// Milliseconds on startTime are cleared so clickTime is a whole second.
		startTime.set(GregorianCalendar.MILLISECOND, 0);
		long clickTime = startTime.getTimeInMillis();
		
		// A Z suffix marks a start inside DST (timeType DST or DST1); the end string never gets
		// one.
		if (timeType == DstMode.DST || timeType == DstMode.DST1) {
			start += "Z";
		}
		int trackId = trackIds != null ? trackIds[overlapIndex] : 11;
		
		playerListener.onPlayRequested(cameraInfo, clickTime, start, end, trackId);
	}

	/**
	 * [기능] 끝 시간이 유효한지 확인한다.
	 * @param endCalendar
	 *            GregorianCalendar 끝 시간
	 * @return boolean 끝 시간이 유효하면 true, 유효하지 않으면 false
	 */
	private boolean isValidEndTime(GregorianCalendar endCalendar) {

        //
        // 시작일과 끝일이 다르면서
        // 끝시간이 시작시간보다 이전이어도 유효하지 않은 시간
        // 예) 시작시간 21시 00분, 끝시간 20시 20분
        //
        GregorianCalendar nextStart = new GregorianCalendar();
		// A valid end lies after the start and no later than one hour after it, capped at 23:59:59
		// of the start's day. With a start of 10:15 the cap is 11:15, so 11:00 passes while 11:30
		// and 10:15 fail.
		nextStart.setTime(startTime.getTime());
		nextStart.add(GregorianCalendar.HOUR_OF_DAY, 1);
		if (nextStart.get(GregorianCalendar.DAY_OF_YEAR) - startTime.get(GregorianCalendar.DAY_OF_YEAR) > 0) {
			nextStart.add(GregorianCalendar.DATE, -1);
            nextStart.set(GregorianCalendar.HOUR_OF_DAY, 23);
            nextStart.set(GregorianCalendar.MINUTE, 59);
			nextStart.set(GregorianCalendar.SECOND, 59);
		}
		if (nextStart.compareTo(endCalendar) < 0) {
			return false;
		}
		if (startTime.compareTo(endCalendar) < 0) {
			return true;
		}

		return false;
	}

	/** [기능] 끝 시간을 갱신한다. */
	private void updateEndTime(GregorianCalendar newEndTime) {
		Logger.debug("FragTimeline", "setDisplayEndTime() Event Search : " + !eventTypes.contains(EventCategory.All));
        // Plain playback derives the end from the records and ignores newEndTime.
        if (eventTypes.contains(EventCategory.None)) {
            endTime = getDisplayEndTime();
        } else if (!eventTypes.contains(EventCategory.None)) {
            // In event search, a missing end defaults to one hour after the start.
            if (newEndTime == null) {
                newEndTime = new GregorianCalendar();
                newEndTime.setTime(startTime.getTime());
                newEndTime.add(GregorianCalendar.HOUR_OF_DAY,1);
            }
            // An end that crosses midnight is pulled back to 23:59:59 of the start's day: a start
            // of 23:20 gives 00:20 the next day, stored as 23:59:59.
            if (newEndTime.get(GregorianCalendar.DAY_OF_YEAR) - startTime.get(GregorianCalendar.DAY_OF_YEAR) > 0) {
                newEndTime.add(GregorianCalendar.DATE, -1);
                newEndTime.set(GregorianCalendar.HOUR_OF_DAY, 23);
                newEndTime.set(GregorianCalendar.MINUTE, 59);
                newEndTime.set(GregorianCalendar.SECOND, 59);
            }
            // newEndTime is stored as given, so callers pass a calendar they no longer change.
            endTime = newEndTime;
        }
	}

	/**
	 * [기능] 타임라인 화면 회전 시 발생되는 이벤트를 처리한다.
	 */
	private void handleOrientationChange(){}

	/**
	 * [기능] 녹화 정보 중 유효한 객체 목록을 반환한다.
	 * @return ArrayList<RecordSchedule> 녹화 정보 중 유효한 객체 목록
	 */
	private ArrayList<RecordSchedule> getVisibleRecords() {
		ArrayList<RecordSchedule> visibleRecords = new ArrayList<RecordSchedule>();
		// Away from the DST end day, every record is visible as it is. On that day the set depends
		// on where startTime sits relative to the repeated hour from dstEndTime minus one hour up
		// to dstEndTime.
		if (records != null && records.length != 0) {

			if (dstEndTime != null && startTime.get(GregorianCalendar.DAY_OF_YEAR) == dstEndTime.get(GregorianCalendar.DAY_OF_YEAR)) {

				GregorianCalendar repeatedHourStart = new GregorianCalendar();
				repeatedHourStart.setTime(dstEndTime.getTime());
				repeatedHourStart.add(GregorianCalendar.HOUR_OF_DAY, -1);

				for (int i = 0; i < records.length; i++) {
					// Before the repeated hour, only DST and DST1 records apply.
					if (startTime.compareTo(repeatedHourStart) < 0) {
						if (records[i].getDstMode() == DstMode.DST || records[i].getDstMode() == DstMode.DST1) {
							visibleRecords.add(records[i]);
						}
					} else if (startTime.compareTo(repeatedHourStart) >= 0 && startTime.compareTo(dstEndTime) < 0 && (timeType == DstMode.DST1 || timeType == DstMode.DST)) {
						if (records[i].getDstMode() == DstMode.DST1) {
							visibleRecords.add(records[i]);
						} else if (records[i].getDstMode() == DstMode.DST2) {
							GregorianCalendar tmpStartTime = new GregorianCalendar();
							GregorianCalendar tmpEndTime = new GregorianCalendar();

							RecordSchedule shiftedRecord = new RecordSchedule();

							shiftedRecord.setCategories(records[i].getCategories());
                            shiftedRecord.setDstMode(records[i].getDstMode());

                            tmpStartTime.setTime(records[i].getStart().getTime());
                            tmpStartTime.add(GregorianCalendar.HOUR_OF_DAY, 1);
                            shiftedRecord.setStart(tmpStartTime);
							shiftedRecord.setDstMode(records[i].getDstMode());

                            tmpEndTime.setTime(records[i].getEnd().getTime());
							tmpEndTime.add(GregorianCalendar.HOUR_OF_DAY, 1);

							shiftedRecord.setEnd(tmpEndTime);
							shiftedRecord.setActiveDst(records[i].getActiveDst());
							visibleRecords.add(shiftedRecord);
						}
					} else if (startTime.compareTo(repeatedHourStart) >= 0 && startTime.compareTo(dstEndTime) < 0 && timeType == DstMode.DST2) {
						if (records[i].getDstMode() == DstMode.DST2 || records[i].getDstMode() == DstMode.Normal) {
							visibleRecords.add(records[i]);
						}
					} else {
						if (records[i].getDstMode() == DstMode.Normal)
							visibleRecords.add(records[i]);
					}
				}

				// Re-sorted because the shifted copies and the filtered records must be in time
				// order for getDisplayEndTime.
				Collections.sort(visibleRecords, TIME_ORDER);
			} else {
				for (int i = 0; i < records.length; i++) {
					visibleRecords.add(records[i]);
				}
			}

		}
		return visibleRecords;
	}
	/**
	 * [기능] 이벤트 리스트를 호출한다.
	 */
	private void openEventList() {
		Logger.debug("FragTimeline", "openEventList()");

        // The records go to RecordRegistry before the activity starts; the result's index refers
        // back into records in onActivityResult.
        RecordRegistry.setTypes(records);

        boolean dstEnable = false;
        // DstEnable tells the event list that the browsed day is the DST end day.
        if (dstEndTime != null && startTime.get(GregorianCalendar.DAY_OF_YEAR) == dstEndTime.get(GregorianCalendar.DAY_OF_YEAR)) {
            dstEnable = true;
        }

        Intent intent = new Intent(getActivity(), SearchEventListActivity.class);
		intent.putExtra("EventType", eventTypes);
		intent.putExtra("StartTime", startTime);
		intent.putExtra("EndTime", endTime);
		intent.putExtra("TimeType", timeType);
        intent.putExtra("DstEnable", dstEnable);

        // Request code 0; the chosen event comes back to onActivityResult.
        startActivityForResult(intent,0);
    }



    /** [기능] 녹화 요청 정보를 파라미터로 설정한다. */
	private void requestTimeline() {
		// Clears markers, filter and play state first, even when no request can be sent yet.
		resetSearch();

		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat format = new SimpleDateFormat("yyyy,MM,dd");
		// If parsing fails, date keeps the current time, so the request uses today.
		String dateStr = searchDate.getYear() + "," + searchDate.getMonth() + "," + searchDate.getDay();
		Date date = new Date();

		try {
			date = format.parse(dateStr);
		} catch (Exception e) {
			/* NOP */
		}
		
		int startTimeYear = startTime.get(GregorianCalendar.YEAR);
		int startTimeMonth = startTime.get(GregorianCalendar.MONTH);
		int startTimeDay = startTime.get(GregorianCalendar.DAY_OF_MONTH);
		// The request covers the whole day: the start moves to 00:00:00 and the end to 23:59:59 of
		// their own days.
		startTime.set(startTimeYear, startTimeMonth, startTimeDay, 0, 0, 0);
		
		int endTimeYear = endTime.get(GregorianCalendar.YEAR);
		int endTimeMonth = endTime.get(GregorianCalendar.MONTH);
		int endTimeDay = endTime.get(GregorianCalendar.DAY_OF_MONTH);
		endTime.set(endTimeYear, endTimeMonth, endTimeDay, 23, 59, 59);
		
		String startClock = "000000";
		String endClock = "235959";
		// A Z suffix marks a clock that falls inside the DST period.
		if (isInDstPeriod(startTime)) 
			startClock += "Z";
		if (isInDstPeriod(endTime))
			endClock += "Z";
		
		String tDate = dayFormat.format(date);
		// Needs trackIds from the overlap reply. Until it has come nothing is asked; the reply
		// asks for the day shown then.
		if (trackIds == null) {
			return;
		}
		selectedTrackId = trackIds[overlapIndex];

		TimelineReq reqObj;
		// Loaded items add three decoded values to the request; pinned items send their key as
		// componentuuid.
		if (cameraInfo.isLoaded() == true) {
			reqObj = new TimelineReq(
				"timeline",
				cameraInfo.getComponentGuid(),
				cameraInfo.getKey(),
				tDate,
				startClock,
				endClock,
				"" + selectedTrackId,
				cameraInfo.getDecodedValues()[0],
				cameraInfo.getDecodedValues()[1],
				cameraInfo.getDecodedValues()[2]);
			if (cameraInfo.isPinned() == true)
				reqObj.componentuuid = cameraInfo.getKey();
		} else {
			reqObj = new TimelineReq(
				"timeline",
				cameraInfo.getComponentGuid(),
				cameraInfo.getKey(),
				tDate,
				startClock,
				endClock,
				"" + selectedTrackId);
			if (cameraInfo.isPinned() == true)
				reqObj.componentuuid = cameraInfo.getKey();
		}
		// The reply is handled in handleResponse under GetTimelineInfo.
		startRequest(ApiEndpoint.GetTimelineInfo, reqObj, cameraInfo.getUserName(), cameraInfo.getPassword(), cameraInfo.getHost(), cameraInfo.getPort());
	}

	/**
	 * [기능] 현재 설정의 끝 시간을 반환한다.
	 * @return GregorianCalendar 끝 시간
	 */
	private GregorianCalendar getDisplayEndTime() {

		// The cap is one hour after the start, pulled back to 23:59:59 when that crosses midnight.
		GregorianCalendar hourAfterTime = new GregorianCalendar();

		hourAfterTime.setTime(startTime.getTime());
		hourAfterTime.add(GregorianCalendar.HOUR_OF_DAY, 1);
		if (hourAfterTime.get(GregorianCalendar.DAY_OF_YEAR) - startTime.get(GregorianCalendar.DAY_OF_YEAR) > 0) {
			hourAfterTime.add(GregorianCalendar.DATE, -1);
            hourAfterTime.set(GregorianCalendar.HOUR_OF_DAY, 23);
            hourAfterTime.set(GregorianCalendar.MINUTE, 59);
			hourAfterTime.set(GregorianCalendar.SECOND, 59);
		}

		// Starts at startTime, so with no record after the start the end equals the start. This
		// local shadows the endTime field.
		GregorianCalendar endTime = new GregorianCalendar();
		endTime.setTime(startTime.getTime());

		ArrayList<RecordSchedule> visibleRecords = getVisibleRecords();

		if (visibleRecords != null) {
			// Visible records are walked in time order. Each record ending before the cap extends
			// the end to its own end if that is not earlier. The first record ending at or after
			// the cap stops the walk, and sets the end to the cap only if it contains the cap. A
			// start of 10:00 with records 09:00-10:20 and 10:40-12:00 gives a cap of 11:00, then
			// 10:20, then 11:00.
			for (int i = 0; i < visibleRecords.size(); i++) {
				if (hourAfterTime.compareTo(visibleRecords.get(i).getEnd()) > 0) {
					if (endTime.compareTo(visibleRecords.get(i).getEnd()) <= 0) {
						endTime = (GregorianCalendar) visibleRecords.get(i).getEnd().clone();
					}
				} else {
					if (hourAfterTime.compareTo(visibleRecords.get(i).getEnd()) <= 0 && hourAfterTime.compareTo(visibleRecords.get(i).getStart()) >= 0) {
                        endTime = (GregorianCalendar) hourAfterTime.clone();
                    }
					break;
				}
			}
		}

		return endTime;
	}
	
	public void setPlayerListener(PlayerListener listener) {
		playerListener = listener;
	}

	/**
	 * [기능] 타임라인과 이벤트 마커 정보를 제거한다.
	 */
	protected void resetSearch() {
		// Called before each timeline request. It disables start and play, clears the markers,
		// leaves eventTypes empty and sets Play as the label.
		startTimeButton.setEnabled(false);
		timeLineView.applyEvents((RecordSchedule[]) null);

		for (int i = 0; i < eventChecked.length; i++) {
			eventChecked[i] = false;
		}
		eventTypes = EnumSet.noneOf(EventCategory.class).clone();
		timeLineView.applyEventTypes(eventTypes);
		playButton.setEnabled(false);
		playButton.setText(R.string.Play);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled. resultReturned stops the following onResume from reloading
		// the day.
		if(resultCode == Activity.RESULT_OK){
			resultReturned = true;
			int tab = data.getIntExtra("position", 0);
			int index = data.getIntExtra("index", 0);
	          
	        // index refers to records as sent to the event list. Tab 0 keeps the current startTime
	        // instead of the record's start.
	        GregorianCalendar selectedTime = (GregorianCalendar) records[index].getStart().clone();
	        GregorianCalendar originStartTime = (GregorianCalendar) startTime.clone();
	        if(tab == 0)
	        	selectedTime.setTime(startTime.getTime());
	        
	        // startTime and timeType are swapped in only for openPlayer and restored afterwards,
	        // so the timeline's selection is unchanged.
	        startTime = selectedTime;
	        
	        DstMode originDstMode = timeType;
			
	        // The DstEnable extra in the result is read as a DstMode.
	        timeType = (DstMode) data.getSerializableExtra("DstEnable");
	        openPlayer(false);
	        
			startTime = (GregorianCalendar) originStartTime.clone();
			timeType = originDstMode;
	        return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug("FragTimeline", "onCreateView()");

		// The arguments must carry CameraInfo plus the Year, Month and Day to show.
		rootView = inflater.inflate(R.layout.search_time, container, false);
		cameraInfo = (ItemData) getArguments().getSerializable("CameraInfo");
		searchDate = new CalendarDay(getArguments().getInt("Year"), getArguments().getInt("Month"), getArguments().getInt("Day"), true, true);

		eventNames = getResources().getStringArray(R.array.Event_List);
		eventChecked = new boolean[eventNames.length];

		// initViews builds startTime, so it must run before startTime's year is used for the DST
		// bounds.
		initViews();

		if(cameraInfo.getSearchResult() != null){
			dstStartTime = cameraInfo.getSearchResult().startTime(startTime.get(GregorianCalendar.YEAR));
			dstEndTime = cameraInfo.getSearchResult().endTime(startTime.get(GregorianCalendar.YEAR));
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.debug("FragTimeline", "onResume()");

		// The handler is registered before any request is started.
		setHandler(timelineHandler);
		// After an event-list result the loaded timeline is kept; any other resume reloads the
		// day, starting from the overlap request.
		if(resultReturned)
			resultReturned = false;
		else{
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat format = new SimpleDateFormat("yyyy,MM,dd");
			String dateStr = searchDate.getYear() + "," + searchDate.getMonth() + "," + searchDate.getDay();
			Date date = new Date();

			try {
				date = format.parse(dateStr);
			} catch (Exception e) {
				/* NOP */
			}

			String tDate = dayFormat.format(date);
			showProgress();

			// The overlap reply continues in handleResponse, which then requests the timeline.
			OverlapCountReq reqObj = new OverlapCountReq(cameraInfo.getComponentGuid(), tDate);
			if (cameraInfo.isPinned() == true)
				reqObj.componentuuid = cameraInfo.getKey();
			startRequest(ApiEndpoint.GetOverlapInfo, reqObj, cameraInfo.getUserName(), cameraInfo.getPassword(), cameraInfo.getHost(), cameraInfo.getPort());
		}
	}

	/** [기능] 화면 컴포넌트를 초기화한다. */
	private void initViews() {
		dateText = (TextView) rootView.findViewById(R.id.Date_TextView);
		lastDayButton = (Button) rootView.findViewById(R.id.LastDay_Button);
		nextDayButton = (Button) rootView.findViewById(R.id.NextDay_Button);
		timeLineView = (SearchTimeLineView) rootView.findViewById(R.id.view01);
		startTimeButton = (Button) rootView.findViewById(R.id.StartTime_Button);
		endTimeButton = (Button) rootView.findViewById(R.id.EndTime_Button);
		overlapButton = (Button) rootView.findViewById(R.id.Overlap_Button);
		eventButton = (Button) rootView.findViewById(R.id.Event_Button);
		ArrowView arrowView = (ArrowView) rootView.findViewById(R.id.view02);
		timeLineView.setArrowView(arrowView);

		eventButton.setOnClickListener(eventClickListener);
		overlapButton.setOnClickListener(overlapClickListener);
        overlapHelpButton = (Button) rootView.findViewById(R.id.OverlapHelp_Button);
		// End time and overlap stay disabled until later steps enable them.
		endTimeButton.setEnabled(false);
		overlapButton.setEnabled(false);
		playButton = (Button) rootView.findViewById(R.id.Play_Button);

		// The timeline view gets the same handler; handleResponse treats its what==0 messages as
		// time changes.
		timeLineView.setHandler(timelineHandler);

		lastDayButton.setOnClickListener(buttonClickListener);
	    nextDayButton.setOnClickListener(buttonClickListener);
        overlapHelpButton.setOnClickListener(buttonClickListener);
		startTimeButton.setOnClickListener(buttonClickListener);
		endTimeButton.setOnClickListener(buttonClickListener);
		playButton.setOnClickListener(buttonClickListener);
			
        int year = searchDate.getYear();
        int month = searchDate.getMonth() - 1;
        int dayOfMonth = searchDate.getDay();
	        
        // The initial window is the whole browsed day. Milliseconds are cleared so comparisons
        // with record times, which carry zero milliseconds, are exact.
        startTime = new GregorianCalendar();
        startTime.set(year, month, dayOfMonth, 0, 0, 0);
        startTime.set(GregorianCalendar.MILLISECOND, 0);
	        
	    endTime = new GregorianCalendar();
	    endTime.set(year, month, dayOfMonth, 23, 59, 59);
	    endTime.set(GregorianCalendar.MILLISECOND, 0);

		refreshTimeViews();

        android.content.res.Resources resource = Resources.getSystem();
        int orientation = resource.getConfiguration().orientation;

		OrientationEventListener orientationListener = new OrientationEventListener(getActivity())  {
			@Override
			public void onOrientationChanged(int orientation) {
				handleOrientationChange();
			}
		};
	}

	/** [기능] 시작시간 텍스트 설정한다. */
	private void setStartTimeText() {
	    // Locale short time format, so the label follows the device's 12- or 24-hour style.
	    java.text.DateFormat timeDateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	    startTimeButton.setText(timeDateFormat.format(startTime.getTime()));
	    Logger.debug("FragTimeline", "setStartTimeText() StartTime : " + startTimeButton.getText().toString());
	}

	/** [기능] 날짜 텍스트를 설정한다. */
	private void setDateText() {
	    java.text.DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	    dateText.setText(dateFormat.format(startTime.getTime()));
	    Logger.debug("FragTimeline", "setDateText() Date : " + dateText.getText().toString());
	}
	
	/** [기능] 끝시간 텍스트 설정한다. */
	private void setEndTimeText() {
	        java.text.DateFormat timeDateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		endTimeButton.setText(timeDateFormat.format(endTime.getTime()));
	        Logger.debug("FragTimeline", "setStartTimeText() EndTime : " + endTimeButton.getText().toString());
	}

	/** [기능] 타임라인 View를 새로고침한다. */
	private void refreshTimeViews() {
		setDateText();
		setStartTimeText();
		// updateEndTime must run before setEndTimeText so the label shows the new end.
		updateEndTime(null);
		setEndTimeText();
	}

	/**
	 * [기능] 녹화 정보를 정렬한다.
	 * @param schedules
	 *            RecordSchedule[] 녹화 정보 목록
	 * @return RecordSchedule[] 정렬된 녹화 정보 목록
	 */

	private static RecordSchedule[] sortRecords(RecordSchedule[] schedules) {

		if (schedules != null) {
			// Sorts in place and returns the same array; null passes through untouched.
			Arrays.sort(schedules, TIME_ORDER);
		}
		return schedules;
	}

    /**
     * [기능] DST 발동 시간및 해제 시간에 선택된 시간이 있는 경우 선택된 시간의 레코드 인덱스를 찾아 리턴한다.
     * @param dstMode
     *            boolean 선택한 DST 혹은 normal 구간
     * @return int 검색된 레코드인덱스
     */
    private int findRecordIndex(boolean dstMode) {

        // Fallback when nothing qualifies: 0 makes the caller jump to records[0].
        int searchRecordIdx = 0;

        // Records are in time order. Choosing DST skips DST2 and Normal records, choosing standard
        // time skips DST1 records, and records outside an active event filter are skipped too.
        for (int i = 0; i < records.length; i++) {
            if (dstMode && (records[i].getDstMode() == DstMode.DST2 || records[i].getDstMode() == DstMode.Normal)) {
                continue;
            }

            if (!dstMode && records[i].getDstMode() == DstMode.DST1) {
                continue;
            }

            if (!eventTypes.contains(EventCategory.None) && !records[i].matchCategories(eventTypes)) {
                continue;
            }



            // A candidate containing startTime keeps the time (-1) and takes its mode. Otherwise
            // the first candidate starting later gives its index.
            if (startTime.compareTo(records[i].getEnd()) <= 0 && startTime.compareTo(records[i].getStart()) >= 0) {
                timeType = records[i].getDstMode();
                return -1;
            } else if (startTime.compareTo(records[i].getStart()) < 0) {
                timeType = records[i].getDstMode();
                return i;
            }
        }

        if (dstMode) {
            /* dstEndTime 앞 1시간 DST로 이동시, DST 영역이 없을 경우 DST2가 선태될 수 있도록 설정 */
            for (int i = 0; i < records.length; i++) {

                if (eventTypes.contains(EventCategory.None) || records[i].matchCategories(eventTypes)) {
                    if (records[i].getDstMode() == DstMode.DST2 || records[i].getDstMode() == DstMode.Normal) {
                        searchRecordIdx = i;
                        timeType = records[i].getDstMode();
                        break;
                    }

                }
            }
        }
        return searchRecordIdx;
    }

	/** [기능] 주어진 시간이 DST 구간에 포함되는지 확인한다. */
	private boolean isInDstPeriod(GregorianCalendar currentTime) {

		// Missing bounds mean no DST period.
		if (dstStartTime == null || dstEndTime == null) {
			return false;
		}
		int timeCompare = dstStartTime.compareTo(dstEndTime);
		int startTimeCompare = dstStartTime.compareTo(currentTime);
		int endTimeCompare = dstEndTime.compareTo(currentTime);

		boolean inSpan = false;
		boolean inWrappedSpan = false;

		// Ordinary period: the time must lie strictly between the start and the end.
		if (timeCompare < 0 && startTimeCompare < 0 && endTimeCompare > 0) {
			inSpan = true;
		}

		// A period spanning the new year (start later than end) counts times after the start or
		// before the end. With a start in October and an end in March, January and November count,
		// but June does not.
		if (timeCompare > 0 && (startTimeCompare < 0 || endTimeCompare > 0)) {
			inWrappedSpan = true;
		}
		return inSpan || inWrappedSpan;
	}

	/**
	 * Receives the play request. clickTime is startTime in milliseconds, start and end use
	 * yyyyMMdd'T'HHmmss with a Z on a DST start, and trackId is the chosen overlap track or 11.
	 */
	public interface PlayerListener {
		public void onPlayRequested(ItemData cameraInfo, long clickTime, String start, String end, int trackId);
	}
}
