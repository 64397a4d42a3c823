/*
 * Keeps the pinched frame inside the original. Every move or resize goes through resize or
 * translate, and both end in clamp. The original is passed in on each call, so setSize must
 * already have given it the display size. transformPoints and createBuffer then express the
 * pinched frame as fractions of the original, for vertex or texture coordinates.
 */
package com.garmelin.ssm.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A rectangle in display pixels (y down). ZoomController keeps two: the original frame, which is
 * the whole display, and the pinched frame, which is the part of it shown while zoomed. The scale
 * is the original width over the pinched width, from 1 up to MAX_SCALE.
 */
public class MatrixState {
	private static final float MAX_SCALE = 16.0f;

	private float left = 0.0f;
	private float top = 0.0f;
	private float right = 0.0f;
	private float bottom = 0.0f;

	public void setSize(float width, float height) {
		left = 0.0f;
		top = 0.0f;
		right = width;
		bottom = height;
	}

	/**
	 * The frame becomes original/scale, centred on the original.
	 */
	public void setScale(float scale, MatrixState original) {
		resize(scale, original, (original.left + original.right) / 2, (original.top + original.bottom) / 2);
	}

	/**
	 * The frame becomes original/scale, keeping its current centre.
	 */
	public void applyZoom(float scale, MatrixState original) {
		resize(scale, original, (left + right) / 2, (top + bottom) / 2);
	}

	/**
	 * Moves the frame against a drag of (dx, dy) display pixels. The caller has already multiplied
	 * the drag by the scale, so the shift is divided by the scale twice.
	 */
	public void translate(float dx, float dy, MatrixState original) {
		// ratio is 1/scale, e.g. 0.25 at 4x, so a 40-pixel drag already multiplied by 4 to 160
		// moves the frame 160*0.25*0.25 = 10 pixels, opposite to the drag.
		float ratio = width() / original.width();
		float shiftX = -dx * ratio * ratio;
		float shiftY = -dy * ratio * ratio;
		left += shiftX;
		right += shiftX;
		top += shiftY;
		bottom += shiftY;
		clamp(original);
	}

	/**
	 * A positive pinch shrinks the frame (zooms in) by dw and dh, scaled the same way as translate,
	 * around its centre.
	 */
	public void zoomBy(float dw, float dh, MatrixState original) {
		float ratio = width() / original.width();
		float newWidth = width() - dw * ratio * ratio;
		float newHeight = height() - dh * ratio * ratio;
		// The smaller of the two ratios becomes the scale, so the frame keeps the original's
		// aspect ratio rather than the pinch's.
		float scale = Math.min(original.width() / newWidth, original.height() / newHeight);
		// A pinch that would shrink the frame to nothing or past MAX_SCALE pins the scale at 16; a
		// negative pinch zooms out, and resize lifts anything below 1 back to 1.
		if (newWidth <= 0 || newHeight <= 0 || scale > MAX_SCALE)
			scale = MAX_SCALE;
		applyZoom(scale, original);
	}

	public float computeScale(MatrixState original) {
		// An unset frame counts as unzoomed.
		if (width() <= 0)
			return 1.0f;
		return original.width() / width();
	}

	/**
	 * Maps the frame into the rectangle l, t, r, b (normalized device coordinates, t above b) that
	 * stands for the original. Returns {left, top, right, bottom}.
	 */
	public static float[] transformPoints(float[] rect, MatrixState original, MatrixState pinched) {
		float l = rect[0], t = rect[1], r = rect[2], b = rect[3];
		if (original.width() <= 0 || original.height() <= 0)
			return new float[] {l, t, r, b};
		float x0 = (pinched.left - original.left) / original.width();
		float x1 = (pinched.right - original.left) / original.width();
		float y0 = (pinched.top - original.top) / original.height();
		float y1 = (pinched.bottom - original.top) / original.height();
		// Example: rect -1, 1, 1, -1 with the pinched frame as the right half of the original
		// gives x0 0.5 and x1 1, so the result is 0, 1, 1, -1.
		return new float[] {l + (r - l) * x0, t + (b - t) * y0, l + (r - l) * x1, t + (b - t) * y1};
	}

	/**
	 * Texture coordinates of the frame for the six-vertex quad (TL, BL, TR, BL, BR, TR), v = 0 at
	 * the top.
	 */
	public static FloatBuffer createBuffer(MatrixState original, MatrixState pinched) {
		float u0 = 0, u1 = 1, v0 = 0, v1 = 1;
		if (original.width() > 0 && original.height() > 0) {
			u0 = (pinched.left - original.left) / original.width();
			u1 = (pinched.right - original.left) / original.width();
			v0 = (pinched.top - original.top) / original.height();
			v1 = (pinched.bottom - original.top) / original.height();
		}
		float[] coords = {u0, v0, u0, v1, u1, v0, u0, v1, u1, v1, u1, v0};
		// A direct native-order buffer, 4 bytes per float, rewound to 0 so a reader starts at the
		// first u.
		FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(coords).position(0);
		return buffer;
	}

	private float width() {
		return right - left;
	}

	private float height() {
		return bottom - top;
	}

	private void resize(float scale, MatrixState original, float centerX, float centerY) {
		// Every zoom path passes through here, so all share the range 1 to 16; at 1 the frame is
		// exactly the original size.
		scale = Math.max(1.0f, Math.min(MAX_SCALE, scale));
		float halfWidth = original.width() / scale / 2;
		float halfHeight = original.height() / scale / 2;
		left = centerX - halfWidth;
		right = centerX + halfWidth;
		top = centerY - halfHeight;
		bottom = centerY + halfHeight;
		clamp(original);
	}

	// keeps the frame inside the original
	private void clamp(MatrixState original) {
		// resize never makes the frame larger than the original, so at most one side per axis is
		// out and one shift brings it back; e.g. left at -5 moves the whole frame right by 5.
		float shiftX = 0, shiftY = 0;
		if (left < original.left)
			shiftX = original.left - left;
		else if (right > original.right)
			shiftX = original.right - right;
		if (top < original.top)
			shiftY = original.top - top;
		else if (bottom > original.bottom)
			shiftY = original.bottom - bottom;
		left += shiftX;
		right += shiftX;
		top += shiftY;
		bottom += shiftY;
	}
}
