/*
 * Formats the zoom scale to one decimal place and draws it as text at the given point through
 * TextMeshBase.
 */
package app.gl.overlay;

import android.content.Context;

import java.util.Locale;

/**
 * Shows the digital zoom factor, such as "x2.5", beside the zoom overlay frame.
 */
public class ZoomValueMesh extends TextMeshBase
{
	public ZoomValueMesh(Context context)
	{
		init(context);
	}

	/**
	 * view is unused: mvp already holds the overlay transform that the frame was drawn with.
	 */
	public void renderZoomValue(float[] mvp, float[] view, float scale, float x, float y)
	{
		// Locale.US keeps a dot as the decimal separator. Both 2.46 and 2.5 give "x2.5", so the
		// texture is uploaded again only when the rounded value changes.
		setText(String.format(Locale.US, "x%.1f", scale));
		drawText(mvp, x, y);
	}
}
