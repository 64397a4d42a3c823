/*
 * Receives gesture events from GestureHandler, each carrying its current position.
 */
package com.garmelin.ssm.common;

public interface TouchCallback {
	void onSingleTap(int position);
	void onDoubleTap(int position);
	void onDown(int position);
	void onLongPress(int position);
}
