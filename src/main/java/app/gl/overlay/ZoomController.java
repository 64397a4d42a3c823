/*
 * Tracks touch gestures and button zoom for one shared instance, keeping an original and a pinched
 * matrix state whose relation defines the visible region. One-finger moves pan the pinched state,
 * two-finger moves pinch-zoom it, and mScale is read back from it after each pinch. zoomIn and
 * zoomOut step mScale by 0.5 between 1 and 16, and mapPoints and getMatrixBuffer pass that
 * relation to renderers. setDisplaySize should run before touch input, because pinch splitting
 * divides by the display diagonal.
 */
package app.gl.overlay;

import android.view.MotionEvent;

import com.garmelin.ssm.common.MatrixState;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ZoomController 
{
	private static final ByteOrder byteOrder = ByteOrder.nativeOrder();
	
	private static ZoomController instance = null;
	
	private float mScale = 1.0f;
	private boolean bTouch = false;
	
	private boolean bTwoTouch = false;
	private boolean bPinchBegan = false;
	
	private float touchX[] = new float[2];
	private float touchY[] = new float[2];
	private float pinchDistance = 0.0f;
	
	private float displayWidth = 0.0f;
	private float displayHeight = 0.0f;
	private float displayDistance = 0.0f;
	
	private float mDx = 0.0f;
	private float mDy = 0.0f;

	private boolean mIsFlip = false;

	private MatrixState matrixOriginal = new MatrixState();
	private MatrixState matrixPinched  = new MatrixState();
	
	
	public static ZoomController getInstance()
	{
		if (instance == null) 
		{
			instance = new ZoomController();
		}
		
		return instance;
	}
	
	private void updateProjection()
	{
		matrixPinched.applyZoom(mScale, matrixOriginal);
	}	
	
	public void reset()
	{
		mScale = 1.0f;

		mIsFlip = false;
		
		matrixOriginal.setSize(displayWidth, displayHeight);
		matrixPinched.setSize(displayWidth, displayHeight);
	}	
	
	/**
	 * The diagonal drives pinch splitting; 1920 by 1080 gives about 2202.9. An existing zoom is
	 * kept by rescaling the pinched state to the new size; otherwise the pinched state is resized
	 * unzoomed.
	 */
	public void setDisplaySize(int width, int height)
	{
		displayWidth = width;
		displayHeight = height;
		displayDistance = (float)Math.sqrt(width * width + height * height);
		
		matrixOriginal.setSize(displayWidth, displayHeight);

		if (mScale != 1) 
			matrixPinched.setScale(mScale, matrixOriginal);
		else {
			String.format ("[setDisplaySize] reset pinchedFrame %dx%d",width,height);
			matrixPinched.setSize(displayWidth, displayHeight);
		}
	}
			
	public void onTouchEvent(MotionEvent e)
	{
		// Masking drops the pointer index bits. Pointer up actions match no case and are ignored.
		int	nAction = e.getAction() & MotionEvent.ACTION_MASK;
		switch (nAction) 
		{
			case MotionEvent.ACTION_DOWN:
				onPointerDown(e);
				break;
			
			case MotionEvent.ACTION_MOVE:
				onPointerMove(e);
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				// A finger put down again starts a new pinch, so its baseline is measured afresh.
				bPinchBegan = true;
				break;
				
			case MotionEvent.ACTION_UP:
				bTouch = false;
				break;
		}
	}
	
	// distance between the points (x0, y0) and (x1, y1)
	private float getDistance(float x0, float x1, float y0, float y1)
	{
		float dx = x0 - x1;
		float dy = y0 - y1;
		return (float)Math.sqrt(dx * dx + dy * dy);
	}
	
	/*비율값 초기화용*/
	private void onPointerDown(MotionEvent e)
	{	
		bTouch = true;
		bPinchBegan = true;
		
		touchX[0] = e.getX(0);
		touchY[0] = e.getY(0);
	}
	
	private void onPointerMove(MotionEvent e)
	{
		int nPointerCount = 0;
		
		if (!bTouch) return;
		
		nPointerCount = e.getPointerCount();
		switch (nPointerCount) 
		{
			// After a two-finger gesture, the first single-finger move only re-anchors, so the
			// remaining finger does not make the view jump.
			case 1:
				/* 두번 터치 후 손가락이 하나로 여전히 떨고 있을 때 불필요한 이동이 감지됨*/
				if (bTwoTouch)
				{
					touchX[0] = e.getX(0);	// pointer 0 happened at the first place.
					touchY[0] = e.getY(0);

					bTwoTouch  = false;
				}
				else
				{
				
				// The pan delta is truncated to whole pixels, negated on both axes when flipped,
				// and scaled by mScale, so a drag moves further when zoomed in. The anchor then
				// advances to the current point.
				mDx = (int)(e.getX(0) - touchX[0]);
				mDx *= !mIsFlip ? 1 : -1;
				mDy = (int)(e.getY(0) - touchY[0]);
				mDy *= mIsFlip ? -1 :1;
				
				mDx *= mScale;
				mDy *= mScale;
				
				matrixPinched.translate(mDx, mDy, matrixOriginal);
				
				touchX[0] = e.getX(0);	// pointer 0 happened at the first place.
				touchY[0] = e.getY(0);
			}
				break;
		
			case 2:
				
				bTwoTouch = true;
				
				for(int i = 0; i < nPointerCount; i++)
				{
					touchX[i] = e.getX(i);
					touchY[i] = e.getY(i);
				}
				
				// pinch start
				if (bPinchBegan) 
				{
					// The first two-finger move after a down or pointer down sets the baseline, so
					// its delta is zero.
					pinchDistance = getDistance(touchX[0], touchX[1], touchY[0], touchY[1]);
					bPinchBegan = false;
				}
				
				// pinch
				float distance = getDistance(touchX[0], touchX[1], touchY[0], touchY[1]);
				
				// The change in finger distance is scaled by mScale and split across the axes by
				// the display's width and height shares of its diagonal. Fingers going from 300 to
				// 320 px apart at scale 2 on 1920 by 1080 give a delta of 40, about 34.9 in x and
				// 19.6 in y.
				float delta = (distance - pinchDistance) * mScale;

				matrixPinched.zoomBy(displayWidth * delta / displayDistance, delta * displayHeight / displayDistance, matrixOriginal);
				mScale = matrixPinched.computeScale(matrixOriginal);
				
				pinchDistance = distance;
				
				break;
		}
	}

	public void setFlipped(boolean flipped)
	{
		mIsFlip = flipped;
	}

	public float[] mapPoints(float l, float t, float r, float b)		
	{
		return MatrixState.transformPoints(new float[] {l, t, r, b}, matrixOriginal, matrixPinched);
	}
	
	public FloatBuffer getMatrixBuffer()
	{
		return MatrixState.createBuffer(matrixOriginal, matrixPinched);
	}

	public float getScale()
	{
		return mScale;
	}
	
	public void zoomIn()
	{
		final float ZOOMIN_MAX = 16.0f;
		final float ZOOMIN_UNIT = 0.5f;
		
		// Steps by 0.5 and clamps at 16, so 15.8 becomes 16; zoomOut mirrors this with a floor of
		// 1.
		mScale += ZOOMIN_UNIT;
		mScale = Math.min(ZOOMIN_MAX, mScale);
		
		updateProjection();
	}
	
	public void zoomOut()
	{
		final float ZOOMOUT_MAX = 1.0f;
		final float ZOOMOUT_UNIT = 0.5f;
		
		mScale -= ZOOMOUT_UNIT;
		mScale = Math.max(ZOOMOUT_MAX, mScale);
		
		updateProjection();
	}
}
