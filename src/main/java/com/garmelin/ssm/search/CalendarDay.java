/*
 * Mutable holder for one calendar grid cell: a year, month and day of month, plus two flags for
 * whether the day has recordings and whether it is selected. No field is checked for range.
 */
package com.garmelin.ssm.search;

public class CalendarDay{
	
	// Member Variables
	private int year, month, day;
	private boolean hasRecord;
	private boolean selected;
	
	public CalendarDay() {
		
		this.year = 0;
		this.month = 0;
		this.day = 0;
		this.hasRecord = false;
		this.selected = false;
	}
	
	public CalendarDay(int year, int month, int day, boolean hasRecord, boolean selected) {
		
		this.year = year;
		this.month = month;
		this.day = day;
		this.hasRecord = hasRecord;
		this.selected = selected;
	}
	
	public int getDay() {
		return this.day;
	}
	
	/**
	 * Adds the offset to the day of month only, with no rollover into the month, so day 31 plus 1
	 * stores 32.
	 */
	public void addDay(int day){
		this.day += day;
	}
	
	public void setSelected(boolean flag) {
		this.selected = flag;
	}
	
	public int getMonth() {
		return this.month;
	}
	
	public void setHasRecord(boolean flag) {
		this.hasRecord = flag;
	}
	
	public void setDay(int day) {
		this.day = day;
	}
	
	public int getYear(){
		return this.year;
	}
	
	public void setMonth(int month){
		this.month = month;
	}
	
	public boolean isSelected(){
		return this.selected;
	}
	
	public void setYear(int year){
		this.year = year;
	}
	
	public boolean hasRecord(){
		return this.hasRecord;
	}
	
}
