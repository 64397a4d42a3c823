package com.samsung.techwin.ssm.control;

import client.core.media.data.record.RecordSchedule;
import client.core.media.data.record.RecordSchedule.DstMode;
import client.core.media.data.record.RecordSchedule.EventCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.GregorianCalendar;

/**
 * 녹화 맵을 편집하기 위해서는 이 클래스를 참조 하십시오.
 */
public class ScheduleAdjuster {

	/**
	 * Sorts the RecordSchedule by start time, in ascending order.
	 */
	final private static Comparator<RecordSchedule> byStartTime = new Comparator<RecordSchedule>() {
		@Override
		public int compare(RecordSchedule lhs, RecordSchedule rhs) {
			GregorianCalendar left = lhs.getStart();
			GregorianCalendar right = rhs.getStart();

			return left.compareTo(right);
		}
	};

	/**
	 * Make a new record schedule.
	 */
	private static RecordSchedule createEntry(int mask, long start, long end, DstMode dstMode, DstMode activeDst,
			EnumSet<EventCategory> categories) {
		GregorianCalendar newStart = new GregorianCalendar();
		GregorianCalendar newEnd = new GregorianCalendar();

		newStart.setTimeInMillis(start);
		newEnd.setTimeInMillis(end);

		RecordSchedule schedule = new RecordSchedule();

		schedule.setMask(mask);
		schedule.setStart(newStart);
		schedule.setEnd(newEnd);
		schedule.setDstMode(dstMode);
		schedule.setActiveDst(activeDst);
		schedule.setCategories(categories);
		return schedule;
	}

	/**
	 * 시작시각이 겹치는 것을 해소함.
	 * 다른 스케줄의 시작시각과 같은 종료시각을 1초 앞당긴다.
	 */
	private static RecordSchedule[] resolveOverlaps(ArrayList<RecordSchedule> schedules) {
		// The end calendars are changed in place, so schedules passed through unchanged by a
		// caller are altered as well.
		int count = schedules.size();
		RecordSchedule[] result = new RecordSchedule[count];

		/** 스케줄을 시작시간 기준으로 정렬 */
		Collections.sort(schedules, byStartTime);

		/** 스케줄이 겹치는 부분 체크해서 종료시각 -1초 처리 */
		for (int i = 0; i < count; ++i) {
			RecordSchedule leftSchedule = schedules.get(i);
			GregorianCalendar lEndCal = leftSchedule.getEnd();
			long lEnd = lEndCal.getTimeInMillis();
			for (int j = 0; j < count; ++j) {
				RecordSchedule rightSchedule = schedules.get(j);
				GregorianCalendar rStartCal = rightSchedule.getStart();
				long rStart = rStartCal.getTimeInMillis();
				// lEnd is read once before the inner loop, so an end moves back by at most 1 s
				// even if several starts match. For example, an end of 10:00:00 that meets a start
				// of 10:00:00 becomes 09:59:59.
				if (i != j && (lEnd == rStart)) {
					lEndCal.setTimeInMillis(lEnd - 1000L);
					leftSchedule.setEnd(lEndCal);
				}
			}
			result[i] = leftSchedule;
		}
		return result;
	}

	/**
	 * Daylight Saving Time 관련하여 Schedule을 조정합니다.
	 * 1. 입력된 시간범위에 속하는 스케줄에 대하여 기존모드가 dayLight에서 normal로 바뀌는 경우
	 *  - 원래 스케줄을 두조각을 내서 나눈다
	 *  - 앞조각은 dayLight로, 뒷조각을 normal로 처리한다
	 * 2. 입력된 시간범위에 속하는 스케줄에 대하여 기존모드가 normal에서 dayLight로 바뀌는 경우
	 *  - 원래 스케줄의 모드를 dayLight로 바꿔준다
	 * 3. 모든 작업이 끝난 이후 최종 스케줄을 시작시간 순으로 정렬한다
	 * 
	 * @param scheds
	 *            스케줄 배열
	 * @return 새로운 레코딩 스케줄 배열
	 */
	public static RecordSchedule[] adjustForDst(RecordSchedule[] scheds, GregorianCalendar startTime, GregorianCalendar endTime, GregorianCalendar dstStart, GregorianCalendar dstEnd) {

		/** 오후 12시 예외처리를 위한 임시 추가 코드 */
		if (dstEnd != null && dstEnd.get(Calendar.HOUR_OF_DAY) == 0) {
			dstEnd.add(Calendar.MINUTE, -1);
			dstEnd.set(Calendar.SECOND, 59);
		}

    	if(dstStart != null && dstEnd != null) {
			// Only the day of year is compared, not the year, and startTime must be non-null here.
			if(dstStart.get(Calendar.DAY_OF_YEAR) == startTime.get(Calendar.DAY_OF_YEAR)) {
				/** draw recording chart Normal to Dst */
				return splitNormalToDst(scheds, dstStart, dstEnd);
			} else if (dstEnd.get(Calendar.DAY_OF_YEAR) == startTime.get(Calendar.DAY_OF_YEAR)) {
				/** split record schedules by the dst value */
				return splitByDstBoundary(scheds, dstStart, dstEnd);
			}
		}
    	
		// When no day matches, the input array itself is sorted and returned.
		Arrays.sort(scheds, byStartTime);
		return scheds;
	}

	/**
	 * scheds의 dst값을 기준으로 scheds의 녹화 맵을 나눈다.
	 * 현재 Normal 값을 갖고 있고, DayLight로 변경할 때 호출하면 된다.
	 */
	private static RecordSchedule[] splitNormalToDst(RecordSchedule[] schedules, GregorianCalendar startCal, GregorianCalendar endCal) {
		try {
			ArrayList<RecordSchedule> newScheds = new ArrayList<RecordSchedule>();

			for (RecordSchedule rs : schedules) {

				// The first piece ends 1 s before startCal and the second starts one hour after
				// it, so the skipped hour is removed. For example, with startCal at 02:00 the
				// pieces end at 01:59:59 and resume at 03:00.
				boolean split = (rs.getDstMode() == DstMode.Normal && rs.getActiveDst() == DstMode.DST ? true : false);
				if (split) {
					RecordSchedule schedule1 = createEntry( rs.getMask(), rs.getStart().getTimeInMillis(),
					          startCal.getTimeInMillis() - 1000, DstMode.Normal, DstMode.Normal, rs.getCategories());

					RecordSchedule schedule2 = createEntry( rs.getMask(), startCal.getTimeInMillis() + (60 * 60 * 1000),
					          rs.getEnd().getTimeInMillis(), DstMode.DST, DstMode.DST, rs.getCategories());
					newScheds.add(schedule1);
					newScheds.add(schedule2);
				} else {
					newScheds.add(rs);
				}
			}

			return resolveOverlaps(newScheds);
		} catch (Exception e) {
			// On any exception this returns null.
			e.getStackTrace();
		}
		return null;
	}

	/**
	 * 저장된 녹화 맵을 적용될 Day Light Saving Time에 맞춰 재조정한다.
	 * 대상은 DayLight -> Normal로 바뀌어야 한다.
	 * Day Light가 설정된 나라가 대상으로 동작하는 로직
	 */
	private static RecordSchedule[] splitByDstBoundary(RecordSchedule[] schedules, GregorianCalendar startCal, GregorianCalendar endCal) {
		schedules = splitDstToNormal(schedules, startCal, endCal).toArray(new RecordSchedule[] {});

		ArrayList<RecordSchedule> newScheds = new ArrayList<RecordSchedule>();

		GregorianCalendar dst1EndCal = new GregorianCalendar();
		dst1EndCal.setTime(endCal.getTime());
		// One hour before endCal.
		dst1EndCal.add(Calendar.HOUR_OF_DAY, -1);

		for (RecordSchedule rs : schedules) {
			DstMode mode = rs.getDstMode();
			DstMode activeMode = rs.getActiveDst();

			GregorianCalendar rsStartCal = rs.getStart();
			GregorianCalendar rsEndCal = rs.getEnd();

			if (mode == DstMode.Normal && activeMode == DstMode.Normal) {
				// A Normal schedule that straddles endCal is split, and the part before it becomes
				// DST2. One that ends at or before endCal is relabelled whole, and one that starts
				// at or after endCal is kept as it is.
				if ((rsStartCal.compareTo(endCal) < 0) && (endCal.compareTo(rsEndCal) < 0)) {
					// save mode from; normal
					RecordSchedule firstPart = createEntry(rs.getMask(), rsStartCal.getTimeInMillis(), endCal.getTimeInMillis() - 1000, DstMode.DST2, DstMode.DST2, rs.getCategories());

					// save mode from; dst2
					RecordSchedule secondPart = createEntry(rs.getMask(), endCal.getTimeInMillis(), rsEndCal.getTimeInMillis(), DstMode.Normal, DstMode.Normal, rs.getCategories());

					newScheds.add(firstPart);
					rs = secondPart;
				} else if (rsEndCal.compareTo(endCal) <= 0) {
					rs.setDstMode(DstMode.DST2);
					rs.setActiveDst(DstMode.DST2);
				}
			} else if (mode == DstMode.DST && activeMode == DstMode.DST) {
				// A DST schedule that straddles dst1EndCal is split at that point. A schedule
				// starting at or after it becomes DST1.
				if ((rsStartCal.compareTo(dst1EndCal) < 0) && (dst1EndCal.compareTo(rsEndCal) < 0)) {
					// save mode from; dst1
					RecordSchedule firstPart = createEntry(rs.getMask(), rsStartCal.getTimeInMillis(), dst1EndCal.getTimeInMillis() - 1000, DstMode.DST, DstMode.DST, rs.getCategories());

					// save mode from; normal
					RecordSchedule secondPart = createEntry(rs.getMask(), dst1EndCal.getTimeInMillis(), rsEndCal.getTimeInMillis(), DstMode.DST1, DstMode.DST1, rs.getCategories());

					newScheds.add(firstPart);
					rs = secondPart;
				} else if (rsStartCal.compareTo(dst1EndCal) >= 0) {
					rs.setDstMode(DstMode.DST1);
					rs.setActiveDst(DstMode.DST1);
				}
			} else {
				// other mode combinations are left out
				continue;
			}
			newScheds.add(rs);
		}

		RecordSchedule[] result = new RecordSchedule[newScheds.size()];

		Collections.sort(newScheds, byStartTime);

		for (int i = 0; i < newScheds.size(); ++i) {
			result[i] = newScheds.get(i);
		}
		return result;
	}

	private static ArrayList<RecordSchedule> splitDstToNormal(RecordSchedule[] schedules, GregorianCalendar startCal, GregorianCalendar endCal) {
		try {
			GregorianCalendar modifiedEndCal = new GregorianCalendar();
			modifiedEndCal.setTimeInMillis(endCal.getTimeInMillis() - 3600000);
			
			ArrayList<RecordSchedule> newScheds = new ArrayList<RecordSchedule>();
			for (RecordSchedule schedule : schedules) {
				if (schedule.getDstMode() == DstMode.DST && schedule.getActiveDst() == DstMode.Normal) {
					// Calendar.equals compares the time and the calendar settings, not the millis
					// alone.
					if (schedule.getEnd().equals(modifiedEndCal)) {
						RecordSchedule rs1 = createEntry(schedule.getMask(), schedule.getStart().getTimeInMillis(), endCal.getTimeInMillis() - 1000, DstMode.DST, DstMode.DST, schedule.getCategories());
						schedule = rs1;
					} else {
						// The DST piece runs to 1 s before endCal and the Normal piece starts at
						// endCal minus one hour, so the two overlap by 59 min 59 s.
						RecordSchedule rs1 = createEntry(schedule.getMask(), schedule.getStart().getTimeInMillis(), endCal.getTimeInMillis() - 1000, DstMode.DST, DstMode.DST, schedule.getCategories());
						RecordSchedule rs2 = createEntry(schedule.getMask(), modifiedEndCal.getTimeInMillis(), schedule.getEnd().getTimeInMillis(), DstMode.Normal, DstMode.Normal, schedule.getCategories());
						newScheds.add(rs1);
						schedule = rs2;
					}
				}

				newScheds.add(schedule);
			}
			return newScheds;
		} catch (Exception e) {
			e.getStackTrace();
		}
		return null;
	}
}
