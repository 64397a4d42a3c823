/*
 * Draws an arrow as a line from a pivot point that ends in a filled, outlined circle (the knob),
 * rotated about the pivot by a set angle, and reports whether a touch point falls on that knob.
 * Callers supply the pivot, line length, knob radius and angle through setters, and both onDraw
 * and hitTest read the same fields, so the hit area follows the drawn knob. The visible flag only
 * affects drawing; hitTest does not check it.
 */
package com.garmelin.ssm.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.util.Logger;

public class ArrowView extends View {
    /**
     * Checked only by onDraw, so a hidden arrow's knob can still be hit.
     */
    private boolean visible = true;
    /**
     * Rotation in degrees about the pivot, clockwise on screen, with 0 pointing straight up.
     */
    private float degree;


    private int radius;
    /**
     * Static, so every ArrowView shares the same fill and outline colours.
     */
    private static int fillColor = Color.rgb(249, 179, 53);
    private static int strokeColor = Color.rgb(255, 197, 0);

    private Paint fillPaint;
    private Paint strokePaint;

    private float lineLength;
    private float centerX;
    private float centerY;

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.log("ArrowView", "############ ArrowView()");
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        // Draws a 1-pixel outline over the filled shapes.
        strokePaint.setStrokeWidth(1);
        strokePaint.setAntiAlias(true);

        strokePaint.setColor(strokeColor);
    }

    public void setVisible(boolean isVisible) {
        this.visible = isVisible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The knob centre lies radius + lineLength from the pivot at angle degree - 90. This matches
     * onDraw, where 0 degrees points straight up and angles turn clockwise: degree 0 gives
     * (centerX, centerY - distance). The test uses the knob's bounding square, so its corners also
     * count as hits.
     */
    public boolean hitTest(float x, float y) {
        double distance = radius + lineLength;
        double angle = degree - 90;
        // Example: degree 90 gives angle 0, so with radius 20 and lineLength 100 the knob centre
        // is (centerX + 120, centerY), to the right of the pivot.
        float knobX = (float) (distance * Math.cos(angle * Math.PI / 180) + centerX);
        float knobY = (float) (distance * Math.sin(angle * Math.PI / 180) + centerY);


        RectF knobRect = new  RectF();
        knobRect.left = knobX - radius;
        knobRect.top = knobY - radius;
        knobRect.right = knobX + radius;
        knobRect.bottom = knobY + radius;
        Logger.log("ArrowView", "contains() return : "+ knobRect.contains(x, y));

        return knobRect.contains(x, y);
    }

    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (visible) {
            // The shapes below are drawn pointing straight up, and this rotation about the pivot
            // turns them to the requested angle.
            canvas.rotate(degree, centerX, centerY);


            // Each shape is drawn twice, first with the fill paint and then with the outline
            // paint, so the outline sits on top.
            canvas.drawLine(centerX, centerY, centerX, centerY - lineLength, fillPaint);
            canvas.drawLine(centerX, centerY, centerX, centerY - lineLength, strokePaint);

            // The circle's centre is one radius past the line's end, so the circle just touches
            // the tip; for example, centre (200, 300), lineLength 100 and radius 20 put it at
            // (200, 180).
            canvas.drawCircle(centerX, centerY - lineLength - radius, radius
                    , fillPaint);
            canvas.drawCircle(centerX, centerY - lineLength - radius, radius
                    , strokePaint);


        }
    }

    public void setDegree(float degree) {
        this.degree = degree;
    }

    public void setLineLength(float length) {
        lineLength = length;
    }

    public void setRadius(int r) {
        radius = r;
    }
}
