/*
 * Forwards down, single-tap, double-tap and long-press events from a GestureDetector to a
 * TouchCallback, tagged with the position last passed to setPosition. Each forward is skipped when
 * no callback was given.
 */
package com.garmelin.ssm.common;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    private int position = 0;
    private TouchCallback callback = null;
    
    public GestureHandler(TouchCallback callback){
    	this.callback = callback;
    	position = 0;
    }
    
    public void reset(){
    	
    }

    public void setPosition(int position){
    	this.position = position;
    }
    
    /**
     * Returning true from onDown is needed for the detector to keep reporting the later events of
     * this gesture.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        if(callback != null){
        	callback.onDown(position);
        }
        return true;
    }
    // event when double tap occurs
    @Override
    public boolean onDoubleTap(MotionEvent event) {
    	if(callback != null){
    		callback.onDoubleTap(position);
    	}
        return true;
    }
    
    /**
     * Scrolls are consumed here and not forwarded.
     */
    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
            float distanceY) {
        return true;
    }
    
    /**
     * Fires only after the detector has ruled out a double tap, so a double tap never also reports
     * a single tap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
    	if(callback != null){
        	callback.onSingleTap(position);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        if(callback != null){
        	callback.onLongPress(position);
        }
    }
}
