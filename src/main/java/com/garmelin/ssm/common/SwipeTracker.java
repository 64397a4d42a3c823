/*
 * Turns a touch sequence into a direction code, using the down and up points, the distances
 * between two fingers, and two timers. Calls are expected in this order: onTouchDown, then
 * updateCurrent, or startPinch followed by updateCurrentPinch or computePinchDirection, then
 * onTouchUp. After that, getDirection returns the result.
 */
package com.garmelin.ssm.common;

import app.util.ElapsedTimer;

public class SwipeTracker {
	// 0 none, 1 tap, 3-6 swipe by direction, 7/8 pinch, 9 touch-down within 0.1 s of the last touch-up
	int direction;
	boolean pinching;
	boolean touching = false;
	int x1;
	int y1;
	int x2;
	int y2;
	int currentX;
	int currentY;
	int currentX2;
	int currentY2;
	
	ElapsedTimer tapFilter = new ElapsedTimer();
	ElapsedTimer holdFilter = new ElapsedTimer();
	boolean holdTriggered = false;
	
	public SwipeTracker() {
		reset();
	}
	
	public int getDirection() {
		return direction;
	}
	
	void reset() {
		direction = 0;
		pinching = false;
		x1 = 0;
		y1 = 0;
		x2 = 0;
		y2 = 0;
		currentX = 0;
		currentY = 0;
		currentX2 = 0;
		currentY2 = 0;
	}
	
	public void onTouchDown(int x, int y) {
		touching = true;
		reset();
		x1 = x;
		y1 = y;
		tapFilter.reset();
		if(!holdTriggered) {
			// holdFilter was last reset at the previous touch-up, so a down that arrives less than
			// 0.1 s later sets code 9. The next down clears holdTriggered again.
			if(holdFilter.elapsedSeconds() < 0.1f) {
				holdTriggered = true;
				direction = 9;
			}
		} else {
			holdTriggered = false;
		}
	}
	
	public void startPinch(int x1, int y1, int x2, int y2) {
		this.pinching = true;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public void updateCurrent(int x, int y) {
		currentX = x;
		currentY = y;
	}

	public void updateCurrentPinch(int x, int y, int x2, int y2) {
		currentX = x;
		currentY = y;
		currentX2 = x2;
		currentY2 = y2;
	}

	public void onTouchUp(int x, int y) {
		if(!touching) {
			direction = 0;
			return;
		}
		touching = false;
		
		currentX = x;
		currentY = y;
		
		holdFilter.reset();
		int swipeThreshold = 100;
		int clickThreshold = 10;

		// A pinch keeps the direction that computePinchDirection set, or 0 from reset.
		if(pinching) {
			return;
		}
		
		if(holdTriggered) {
			direction = 9;
			return;
		}

		int dx = x1 - currentX;		
		int dy = y1 - currentY;
		
		// Movement under 100 px on both axes is not a swipe. It counts as a tap (code 1) only if
		// it is under 10 px on both axes and released within 0.3 s of the down; otherwise the
		// direction stays 0.
		if (Math.abs(dx) < swipeThreshold && Math.abs(dy) < swipeThreshold) {
			if (Math.abs(dx) < clickThreshold && Math.abs(dy) < clickThreshold && tapFilter.elapsedSeconds() < 0.3) {
				direction = 1;
			}
			return;
		}

		// The larger axis wins, and ties go to horizontal. Because dx is start minus end, a finger
		// moving right gives dx < 0 and code 3. Example: down at x 50 and up at x 250 gives dx
		// -200, so the code is 3.
		if (Math.abs(dx) >= Math.abs(dy)) {
			if (dx < 0) {
				direction = 3;
			} else {
				direction = 4;
			}
		} else {
			if (dy < 0) {
				direction = 5;
			} else {
				direction = 6;
			}
		}
	}

	public void computePinchDirection(int x, int y, int x2, int y2) {
		currentX = x;
		currentY = y;
		currentX2 = x2;
		currentY2 = y2;
		
		int dx1 = Math.abs(x1 - this.x2);
		int dy1 = Math.abs(y1 - this.y2);

		int dx2 = Math.abs(currentX - currentX2);
		int dy2 = Math.abs(currentY - currentY2);

		int dx3 = dx1 - dx2;
		int dy3 = dy1 - dy2;

		// Uses whichever axis changed its spread more. If the start gap minus the current gap is 0
		// or more, the fingers closed or held still, giving code 8; otherwise the code is 7.
		// Example: a gap shrinking from 300 to 120 gives 180, so the code is 8.
		if(Math.abs(dx3) < Math.abs(dy3)) {
			dx3 = dy3;
		}
		if (dx3 >= 0) {
			direction = 8;
		} else {
			direction = 7;
		}
	}
}
