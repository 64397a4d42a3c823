/*
 * Keeps a start rule and an end rule, each naming a month, week, weekday and hour, and turns
 * either one into a calendar time for a given year.
 */
package com.garmelin.ssm.search;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WeekSchedule implements Serializable {

	private String startWeek;
	private String endWeek;
	
	/**
	 * Only the two rules are kept; isDst and year are not stored.
	 */
	public WeekSchedule(boolean isDst, String startWeek, String endWeek, int year) {
		this.startWeek = startWeek;
		this.endWeek = endWeek;
	}
	
	// rule 형식: MMWDHH (월, 주차, 요일, 시)
	private GregorianCalendar parseWeekTime(String rule, int year) {
		try {		
			// Example: "030102" parses as 30102, giving month 2 counted from 0, week 0, day 1 and
			// hour 2; day + 1 becomes DAY_OF_WEEK, where 1 is Sunday.
			final int rawTime = Integer.parseInt(rule);
			final int month = rawTime / 10000 - 1;
			final int week = rawTime % 10000 / 1000 - 1;
			final int day = rawTime % 1000 / 100;
			final int hour = rawTime % 100;
			
			GregorianCalendar gc = new GregorianCalendar(Locale.KOREA);
			gc.set(Calendar.YEAR, year);
			gc.set(Calendar.MONTH, month);
			gc.set(Calendar.DATE, 1);

			// When the wanted weekday falls earlier in the week than the 1st, its first occurrence
			// is in the month's second week row, so one more week is added.
			if (day < gc.get(Calendar.DAY_OF_WEEK) - 1) {		
				gc.set(Calendar.WEEK_OF_MONTH, week + 2);		
			} else {	
				gc.set(Calendar.WEEK_OF_MONTH, week + 1);			
			}
				
			gc.set(Calendar.DAY_OF_WEEK, day + 1);
			
			// A week past the month's last such weekday spills into the next month, including
			// December into January, and is pulled back one week to the last occurrence.
			if (gc.get(Calendar.MONTH) > month || (gc.get(Calendar.MONTH) == 0 && month == 11))   {
				gc.add(Calendar.WEEK_OF_MONTH, -1);
			}
			
			gc.set(Calendar.HOUR_OF_DAY, hour);
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);	
			return gc;

		} catch (Exception e) {
			// A null or non-numeric rule ends here and yields null.
			return null;
		}
	}
	
	public GregorianCalendar endTime(int year) {
		return parseWeekTime(endWeek, year);
	}
	
	public GregorianCalendar startTime(int year) {
		return parseWeekTime(startWeek, year);
	}

}
