/*
 * Draws a small frame in the bottom-left corner, a highlighted rectangle inside it for the region
 * mapped by the zoom controller, and a zoom value label beside it. loadDimensions must run before
 * updateViewport, which turns the pixel margins into the device units that draw reads. The
 * renderers are static and shared by all instances.
 */
package app.gl.overlay;

import android.content.Context;
import android.opengl.Matrix;

import app.util.AppUtils;

public class OverlayRenderer 
{
	
	protected static float		leftMargin;
	protected static float		bottomMargin;
	protected static float		iconSpacing;
	protected static float			pixelToNdcX;
	protected static float			pixelToNdcY;
	protected static float			scaledMarginX;
	protected static float			scaledMarginY;
	protected static float spacingPx = 0.0f;
	protected static float	scaledSpacing = 0.0f;
	
	private static final float[] mColorNormal	  = {1.0f, 1.0f, 1.0f, 1.0f};
	private static final float[] mColorHighlight  = {1.0f, 1.0f, 0.0f, 1.0f};
	
	private static ZoomController zoomController = ZoomController.getInstance();
	private static FrameRenderer  frameRenderer  = null;
	private static FrameRenderer  outlineRenderer  = null;
	private static ZoomValueMesh  statusRenderer = null;
	
	public OverlayRenderer(Context context)
	{
		if (frameRenderer  == null) frameRenderer  = new FrameRenderer();
		if (outlineRenderer  == null) outlineRenderer  = new FrameRenderer();
		if (statusRenderer == null) statusRenderer = new ZoomValueMesh(context);
	}
	
	public static void loadDimensions(Context context)
	{
		AppUtils.dpToPx(context, 5);
		
		leftMargin = AppUtils.dpToPx(context, 6);
		bottomMargin = AppUtils.dpToPx(context, 12);
		
		iconSpacing = AppUtils.dpToPx(context, 47);
		spacingPx = iconSpacing;
	}
	
	public static void updateViewport(Context context, int width, int height)
	{
		pixelToNdcX	  = 2.0f / width;
		pixelToNdcY	  = 2.0f / height;
		scaledMarginX = leftMargin * pixelToNdcX;
		scaledMarginY = leftMargin * pixelToNdcY;
		
		scaledSpacing = spacingPx * pixelToNdcY;
	}
	
	public void draw(float mvp[], float view[], boolean bgVisible, boolean fittingStatus)
	{
		float	frameLeft = 0,
				frameRight = 0,
				frameTop = 0,
				frameBottom = 0;

		float zoomRatio = 3.0f;

		float[] coords;

		// With zoomRatio 3 the frame is a square of side 1/3 unit whose bottom sits scaledMarginY
		// above the bottom edge. For scaledMarginX 0.01 it spans x from -0.99 to about -0.657.
		frameLeft = -1.0f + scaledMarginX;
		frameTop = scaledMarginY + (1.0f / zoomRatio) - 1.0f;
		frameRight = frameLeft + (1.0f / zoomRatio);
		frameBottom = frameTop - (1.0f / zoomRatio);

		// coords holds the frame corners mapped through the zoom state, which gives the
		// highlighted inner rectangle. When fittingStatus is set, the frame width is halved to 1/6
		// and the corners are mapped again.
		coords = zoomController.mapPoints(frameLeft, frameTop, frameRight, frameBottom);

		Matrix.setIdentityM(mvp, 0);
		
		if (bgVisible)
			Matrix.translateM(mvp, 0, 0, scaledSpacing, 0);
			
		if (fittingStatus)
		{
			frameRight = frameLeft + 1.0f / 6.0f;
			coords = zoomController.mapPoints(frameLeft, frameTop, frameRight, frameBottom);
		}
		
		Matrix.multiplyMM(mvp, 0, view, 0, mvp.clone(), 0);
		outlineRenderer.draw(mvp, coords[0], coords[1], coords[2], coords[3], mColorHighlight);
		frameRenderer.draw(mvp, frameLeft, frameTop, frameRight, frameBottom, mColorNormal);

		// The label sits to the right of the frame by leftMargin and above its bottom by
		// bottomMargin, both converted from pixels.
		float xd = frameRight  + leftMargin * pixelToNdcX;
		float yd = frameBottom + bottomMargin * pixelToNdcY;
	 	statusRenderer.renderZoomValue(mvp, view, zoomController.getScale(), xd, yd);
	}
}
