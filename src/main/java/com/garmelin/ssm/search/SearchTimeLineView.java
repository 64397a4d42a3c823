/*
 * Draws recorded events as wedges on a 24-hour dial on a SurfaceView and keeps a separate
 * ArrowView pointing at a chosen time of day. Time is held as degree, clockwise from the top:
 * seconds since midnight times 0.004166715 give degrees, so 06:00 is about 90. applyEvents and
 * applyEventTypes redraw the dial and then snap the arrow onto a shown event. Dragging the arrow
 * moves it freely, and releasing it posts the chosen time to the handler. Layout and paints are
 * created only in surfaceCreated, since they need the view's measured size.
 */
package com.garmelin.ssm.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.util.AppUtils;

import client.core.media.data.record.RecordSchedule;
import client.core.media.data.record.RecordSchedule.DstMode;
import client.core.media.data.record.RecordSchedule.EventCategory;
import app.util.Logger;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;

public class SearchTimeLineView extends SurfaceView implements SurfaceHolder.Callback {
	
	private final String TAG = "SearchTimeLineView";
	
	/**
	 * Null until applyEvents is given an array; while it is null, touches are passed on to the
	 * superclass.
	 */
	private RecordSchedule[] events;
	/**
	 * Filter of categories to show; a set holding None shows every event.
	 */
	private EnumSet<EventCategory> eventTypes = EnumSet.of(EventCategory.None);
	/**
	 * Recomputed by each drawTimeLine run: true when at least one event passes the filter.
	 */
	private boolean hasEvents = false;
	
	/**
	 * Static, so every instance shares it and the last initLayout to run sets it.
	 */
	private static int margin;
	private float textOffset;
	private float textPadding;
	
	private boolean touchMode = false;
	
	/**
	 * Scratch values written by both drawTimeLine and validateArrowTime. After the scan in
	 * validateArrowTime they still hold the last shown event, which the wrap-around check reads.
	 */
	private float startAngle = 0;
	private float sweepAngle = 0;
	/**
	 * Arrow position in degrees clockwise from the top of the dial, changed only through
	 * setTimeOnly.
	 */
	private float degree = 0;
	private RectF innerRect;
	private RectF outerRect;
	private Paint outerPaint;
	private Paint innerPaint;
	private Paint arcPaint;
	private Paint darkArcPaint;
	private Paint textPaint;
	
	private ArrowView arrowView;
	
	private SurfaceHolder holder;
	private Handler handler;
	
	private Context context;

	public SearchTimeLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Logger.log(TAG, "############ SearchTimeLineView()");
		holder = getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888); 
		this.context = context;
		return;
	}
	
	/**
	 * atan2 takes dx first, so it measures from the downward y axis, and 180 minus that gives
	 * clockwise degrees from the top in 0 to 360. A touch straight above the centre gives 0, one
	 * to the right gives 90 and one to the left gives 270.
	 */
	private double calcAngle(float fromX, float fromY, float toX, float toY) {
		double angle = Math.atan2(toX - fromX, toY - fromY) * 180.0 / Math.PI;
		angle = 180.0 - angle;
		return angle;
	}
	
	/**
	 * Only the time of day counts; the date is dropped, and null gives 0. Example: 01:30:15 gives
	 * 3600 + 1800 + 15 = 5415.
	 */
	private int secondsOf(GregorianCalendar time) {
		if(time == null) return 0;
		return time.get(Calendar.HOUR_OF_DAY) * 3600 
				+ time.get(Calendar.MINUTE) * 60
				+ time.get(Calendar.SECOND);
	}
	
	/**
	 * Sizes the dial from the smaller view side, capped at 600 dp. The outer circle is inset from
	 * that square by textOffset plus twice textPadding on each side to leave room for hour labels.
	 * The inner circle, where events are drawn, sits a further 2 * margin inside it, so the ring
	 * is 40 dp wide.
	 */
	private void initLayout() {
		Logger.log(TAG, "init()");
		final int width = getWidth();
		final int height = getHeight();
		int brimPx = Math.min(Math.min(AppUtils.pxToDp(context, width),
										AppUtils.pxToDp(context, height)), 600);
		brimPx = AppUtils.dpToPx(context, brimPx);
		final boolean tablet = AppUtils.isTabletLayout(context);
		margin = AppUtils.dpToPx(context, 20);
		textOffset = tablet ? (AppUtils.dpToPx(context, 26)) : (AppUtils.dpToPx(context, 11)) ; 
		textPadding = tablet ?  (AppUtils.dpToPx(context, 17)) :  (AppUtils.dpToPx(context, 10)) ;
		
		outerRect = new RectF();
		outerRect.left = width / 2 - brimPx / 2 + textOffset + textPadding * 2 ;
		outerRect.top = height / 2 - brimPx / 2 + textOffset + textPadding * 2;
		outerRect.right = width / 2 + brimPx / 2 - (textOffset + textPadding * 2) ;
		outerRect.bottom = height / 2 + brimPx / 2 - (textOffset+ textPadding * 2);
		
		int[] colors = {Color.argb(76, 150, 150, 150)
						, Color.argb(76, 220, 220, 220)};
		outerPaint = new Paint();
		outerPaint.setAntiAlias(true);
		outerPaint.setStyle(Paint.Style.FILL);
		outerPaint.setDither(true);
		outerPaint.setColor(Color.argb(76, 220, 220, 220));
		
		innerRect = new RectF(outerRect);
		
		innerRect.left += margin * 2;
		innerRect.top += margin * 2;
		innerRect.right -= margin * 2;
		innerRect.bottom -= margin * 2;
		
		colors[0] = Color.rgb(249, 249, 249);
		colors[1] = Color.rgb(230, 232, 232);
		innerPaint = new Paint();
		innerPaint.setAntiAlias(true);
		innerPaint.setDither(true);
		innerPaint.setStyle(Paint.Style.FILL);
		innerPaint.setColor(Color.rgb(249, 249, 249));
		
		arcPaint = new Paint();
		arcPaint.setColor(Color.rgb(0, 134, 249));
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.FILL);
		
		darkArcPaint = new Paint();
		darkArcPaint.setAntiAlias(true);
		darkArcPaint.setStyle(Paint.Style.FILL);
		darkArcPaint.setColor(Color.rgb(0, 88, 162));
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(AppUtils.dpToPx(getContext(), (tablet ? 32 : 16)));
		
		// The arrow pivots at the dial centre and reaches the inner circle's edge.
		if (arrowView != null) {
			arrowView.setCenter(outerRect.centerX(), outerRect.centerY());
			arrowView.setLineLength(innerRect.width() / 2);
			arrowView.setRadius(margin);
		}
	}
	
	/**
	 * Posts nothing when no handler is set. Callers pass what 0, arg1 as seconds since midnight
	 * and obj as a Boolean: true after a drag, false after the arrow was snapped onto an event.
	 */
	private void sendMessage(int what, int arg1, int arg2, Object obj) {
		if (handler == null) return;
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
	private void drawBackground(Canvas canvas) {
		Logger.log(TAG, "onDrawBackground()");
		canvas.drawColor(Color.rgb(124, 124, 124));
		final float centerX = outerRect.centerX();
		final float centerY = outerRect.centerY();
		final float radius = outerRect.width() / 2;
		canvas.drawCircle(centerX, centerY, radius, outerPaint);
		canvas.drawCircle(centerX, centerY, radius - margin * 2, innerPaint);
		
		final double sq = 1. / Math.sqrt(2);
		// rp is the x and y offset of the point at 45 degrees on the circle, radius / sqrt(2); a
		// 200 pixel radius gives 141, which places the 3, 9, 15 and 21 labels.
		final int rp = (int)( radius * sq ); 
		
		// Hour labels every 3 hours around the 24-hour dial, 0 at the top
		
		textPaint.setTextAlign(Align.CENTER);
		canvas.drawText("0", 
						centerX, 
						centerY - radius - textPadding, 
						textPaint);
		
		textPaint.setTextAlign(Align.LEFT);
		canvas.drawText("3", 
						centerX + rp + textPadding, 
						centerY - rp - textPadding, 
						textPaint);
		
		textPaint.setTextAlign(Align.LEFT);
		canvas.drawText("6", 
						centerX + radius + textPadding, 
						centerY + textOffset / 2, 
						textPaint);
		
		textPaint.setTextAlign(Align.LEFT);
		canvas.drawText("9", 
						centerX + rp + textPadding, 
						centerY + rp + textPadding + textOffset / 2, 
						textPaint);

		textPaint.setTextAlign(Align.CENTER);
		canvas.drawText("12", 
						centerX, 
						centerY + radius + textPadding + textOffset, 
						textPaint);

		textPaint.setTextAlign(Align.RIGHT);
		canvas.drawText("15", 
						centerX - rp - textPadding, 
						centerY + rp + textPadding + textOffset / 2, 
						textPaint);

		textPaint.setTextAlign(Align.RIGHT);
		canvas.drawText("18", 
						centerX - radius - textPadding, 
						centerY + textOffset / 2, 
						textPaint);

		textPaint.setTextAlign(Align.RIGHT);
		canvas.drawText("21", 
						centerX - rp - textPadding, 
						centerY - rp - textPadding, 
						textPaint);
	}
	
	private void drawTimeLine(Canvas canvas) {
		Logger.log(TAG, "onDrawTimeLine() ");
		// hasEvents is cleared before the null check, so a null array reports no events; with a
		// null canvas the loop only counts shown events.
		hasEvents = false;
		if (events == null) return;
		
		for (int i = 0; i < events.length; i++) {
			if (eventTypes.contains(EventCategory.None) || events[i].matchCategories(eventTypes)) {
				hasEvents = true;
				if (canvas == null) continue;
				startAngle = secondsOf(events[i].getStart());
				sweepAngle = secondsOf(events[i].getEnd()) - secondsOf(events[i].getStart()); 
				
				// seconds of the day to degrees; short events are drawn at least 60 seconds wide
				startAngle *= 0.004166715f;
				final float drawSweep = Math.max(sweepAngle, 60) * 0.004166715f;
				boolean dst1 = (events[i].getDstMode() == DstMode.DST1);
				boolean dst2 = (events[i].getDstMode() == DstMode.DST2);
				// drawArc measures 0 degrees at three o'clock, so 90 is taken off to put midnight
				// at the top, and DST1 and DST2 events use the darker paint. Example: 06:00:00 to
				// 06:00:30 starts at about 90, lands at three o'clock, and is drawn 60 seconds or
				// 0.25 degrees wide.
				if (dst1 || dst2)
					canvas.drawArc(innerRect, startAngle - 90, drawSweep, true, darkArcPaint);
				else 
					canvas.drawArc(innerRect, startAngle - 90, drawSweep, true, arcPaint); 
			}
		}
		
	}
	
	/**
	 * True when the arrow lies inside a shown event or no event is shown; otherwise moves the
	 * arrow onto a shown event, reports it with obj false and returns false. Events are scanned in
	 * array order, and spans get no 60-second minimum here.
	 */
	private boolean validateArrowTime() {
		Logger.log(TAG, "isValidArrawTime()");
		if (events == null) return true;
		
		int i = 0;
		int firstEvent = -1;
		
		for (; i < events.length; i++) {

			if (eventTypes.contains(EventCategory.None) || events[i].matchCategories(eventTypes)) {
				if (firstEvent == -1) firstEvent = i;
				startAngle = secondsOf(events[i].getStart());
				sweepAngle = secondsOf(events[i].getEnd()) - secondsOf(events[i].getStart()); 
				
				startAngle *= 0.004166715f;
				sweepAngle *= 0.004166715f;
				// Bounds are inclusive: an event from 06:00 to 07:00 covers about 90 to 105
				// degrees, so an arrow at 100 stays where it is.
				if (degree >= startAngle && degree <= startAngle + sweepAngle)
					return true;
				
				// Arrow lies before this event: move it to the event's start
				if (degree < startAngle) {
					setTimeOnly(events[i].getStart());
					sendMessage(0, secondsOf(events[i].getStart()), 0, false);
					return false;
				}
			}
		}
		
		// With no shown event the angles are stale and there is nothing to snap to.
		if (firstEvent != -1 && degree > startAngle + sweepAngle) {
			// Past the last event: wrap around to the first one
			setTimeOnly(events[firstEvent].getStart());
			sendMessage(0, secondsOf(events[firstEvent].getStart()), 0, false);
			return false;
		}
		
		return true;
	}
	
	/**
	 * The canvas is posted in finally, so the surface is unlocked even when drawing throws;
	 * exceptions are logged and not rethrown.
	 */
	private void drawFrame() {
		Logger.log(TAG, "onMyDraw()");

		Canvas canvas = null;
		try {
			// lockCanvas returns null while the surface is not ready; the frame is skipped but
			// hasEvents is still worked out.
			canvas = holder.lockCanvas();
			if (canvas != null) {
				drawBackground(canvas);
				long currentTimes = System.currentTimeMillis();
				drawTimeLine(canvas);
				currentTimes = System.currentTimeMillis() - currentTimes;
				Logger.log(TAG, "onMyDraw() TimeLine Draw Time : " + currentTimes);
			} else {
				drawTimeLine(null);
				Logger.log(TAG, "onMyDraw() Lock Canvas is null returned.");
			}
		} catch (Exception e) {
			Logger.log(TAG, "onMyDraw() onReceiveVideo Exception : " + e);
			e.printStackTrace();
		} finally {
			if(canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}	
	}
	
	/**
	 * Moves the stored position only; nothing is redrawn and no message is sent.
	 */
	private void setTimeOnly(float angle) {
		degree = angle;
	}
	
	private void setTimeOnly(GregorianCalendar time) {
		degree = secondsOf(time) * 0.004166715f;
	}

	/**
	 * 이벤트 종류 필터를 적용하고 다시 그린 뒤 화살표를 이벤트가 있는 시각 위에 둔다.
	 * @return 표시할 이벤트가 1건 이상 있으면 true
	 */
	public boolean applyEventTypes(EnumSet<RecordSchedule.EventCategory> eventTypes) {
		setEventTypeOnly(eventTypes);
		setTimeOnly(0);
		drawFrame();
		// degree is 0 at this point. Unless the first shown event starts at midnight, the arrow
		// moves to that event's start and its time is posted with obj false.
		validateArrowTime();

		if (arrowView != null) {
			arrowView.setVisible(hasEvents);
			arrowView.setDegree(degree);
			arrowView.invalidate();
		}

		return hasEvents;
	}

	/** 이벤트 리스트 전체 교체. 자세한 의미는 {@link #applyEventTypes(EnumSet)} 참고. */
	public boolean applyEvents(RecordSchedule[] events) {
		this.events = events;
		setTimeOnly(0);
		drawFrame();
		validateArrowTime();

		if (arrowView != null) {
			// Visibility here follows only whether the array is non-null, so a filter that hides
			// every event still shows the arrow; applyEventTypes uses hasEvents instead.
			arrowView.setVisible(this.events != null);
			arrowView.setDegree(degree);
			arrowView.invalidate();
		}

		return hasEvents;
	}
	
	/**
	 * A drag must begin on a visible arrow. Moves then follow the finger around the centre without
	 * snapping to events, and any other action ends the drag. Once events and arrowView are set,
	 * every touch is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (events == null) return super.onTouchEvent(event);
		if (arrowView == null) {  // 얘가 null이면 NPE 나온다
			return super.onTouchEvent(event);
		}
		Logger.log(TAG, "onTouchEvent() action : " + event.getAction());
		final float x = event.getX();
		final float y = event.getY();
		int setSeconds = 0;
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 그리고 이 지점의 터치가 화살표 시계에 닿았는가..?
			if (arrowView.isVisible() && arrowView.hitTest(x, y)) { 
				Logger.log(TAG, "onTouchEvent() mTouchMode is true");
				touchMode = true;
			}
			break;			
			
		case MotionEvent.ACTION_MOVE:
			if (touchMode) {
				final double angle = calcAngle(outerRect.centerX(), 
												outerRect.centerY(), 
												x, y);
				setTimeOnly((float)angle);
				arrowView.setDegree(degree);
				arrowView.invalidate();
			}
			break;			
					
		default:
			// ACTION_UP 등
			if (touchMode) {
				touchMode = false;
				
				// Worked example for degree 100: 100 / 0.004166715 gives 23999 seconds, hour 6
				// with 2399 left, minute 39 with 59 left, and 23999 - 59 = 23940, which is
				// 06:39:00.
				final int seconds = (int) (degree / 0.004166715f);	// 0 ~ 86400
				int hour = seconds / 3600;								// 0 ~ 24
				setSeconds = seconds - hour * 3600;						// 0 ~ 3600
				int min = setSeconds / 60;								// 0 ~ 60
				setSeconds -= min * 60;
				setSeconds = seconds - setSeconds;
				// 분 단위로 내린 시각으로 재생 요청
				sendMessage(0, setSeconds, 0, true);
			}
			break;
		}
		return true;
	}
	
	public void setArrowView(ArrowView arrowView) {
		this.arrowView = arrowView;
	}
	
	/**
	 * The caller's set is stored as given, and if it is empty it first has None added to it, which
	 * shows all; nothing is redrawn here.
	 */
	public void setEventTypeOnly(EnumSet<EventCategory> eventTypes) {
		if (eventTypes.size() == 0) {
			eventTypes.add(EventCategory.None);
		}
		this.eventTypes = eventTypes;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Redraws only the arrow, not the dial. The time is snapped onto a shown event first, which
	 * may post a message.
	 */
	public void setTimeAndDraw(GregorianCalendar time) {
		setTimeOnly(time);
		validateArrowTime();
		if (arrowView != null) {
			arrowView.setDegree(degree);
			arrowView.invalidate();
		}
	}
	
	/**
	 * surfaceChanged
	 * @param holder SurfaceHolder type
	 * @param format format value
	 * @param width surfaceview width
	 * @param height surfaceview height
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Size changes after creation do not re-run initLayout, so the dial keeps the geometry
		// from surfaceCreated.
		Logger.log(TAG, "############ surfaceChaged()");
		return;
	}

	/**
	 * surfaceCreated
	 * @param holder SurfaceHolder type
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.log(TAG, "############ surfaceCreated()");
		// Layout must come before the first draw because drawBackground reads outerRect and the
		// paints it creates.
		initLayout();
		drawFrame();
		return;
	}

	/**
	 * surfaceDestroyed
	 * @param holder SurfaceHolder type
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.log(TAG, "############ surfaceDestroyed()");
		return;
	}
	
}
