/*
 * Draws one line of white text as a textured quad with the shared GlState program. setText renders
 * the string into an ARGB bitmap with Paint and uploads it through TextureLoader, replacing the
 * old texture only when the string changes. drawText turns the bitmap's pixel size into normalized
 * device units using the static screen size and scale from setScreenScale, then draws two
 * triangles. Text size, screen size and scale are static and shared by every text mesh, while each
 * instance owns its own text and texture id.
 */
package app.gl.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;

import app.util.TextureLoader;

import java.nio.FloatBuffer;

/**
 * Draws one line of text as a textured quad with the GlState program. The text is rendered into a
 * bitmap and uploaded again only when it changes. Call init and setScreenScale before drawText.
 */
public class TextMeshBase extends GlState
{
	/**
	 * In pixels; it stays 28 until init replaces it with the 14 sp size for the display.
	 */
	protected static float textSizePx = 28.0f;
	protected static float screenWidth = 0.0f;
	protected static float screenHeight = 0.0f;
	// 1 in single view, the grid width otherwise; text shrinks with it
	protected static float screenScale = 1.0f;

	private String text = null;
	private int textureId = 0;
	private int textWidth = 0;
	private int textHeight = 0;
	private static FloatBuffer texCoordBuffer = null;

	public static void init(Context context)
	{
		// 14 sp text
		textSizePx = 14.0f * context.getResources().getDisplayMetrics().scaledDensity;
	}

	public static void setScreenScale(Context context, float width, float height, float scale)
	{
		screenWidth = width;
		screenHeight = height;
		// A zero or negative scale falls back to 1, so drawText never divides by zero.
		screenScale = scale > 0 ? scale : 1.0f;
	}

	/**
	 * Renders value into the texture when it differs from the current text.
	 */
	protected void setText(String value)
	{
		// Skips the bitmap and the upload when the text is unchanged and a texture exists. A
		// failed earlier upload leaves textureId at 0, so the same text is tried again.
		if (value.equals(text) && textureId != 0)
			return;
		text = value;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSizePx);
		paint.setColor(Color.WHITE);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		textWidth = Math.max(1, (int) Math.ceil(paint.measureText(value)));
		// The height spans the font metrics from top to bottom so descenders fit. Both sizes are
		// at least 1 px because a bitmap cannot be 0 wide, as it would be for empty text.
		textHeight = Math.max(1, (int) Math.ceil(metrics.bottom - metrics.top));

		Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// metrics.top is negative, so the baseline sits at a positive y and the tallest glyph
		// reaches row 0.
		canvas.drawText(value, 0, -metrics.top, paint);

		if (textureId != 0)
			GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
		int id = TextureLoader.loadTexture(textureId, bitmap);
		// TextureLoader reports failure as -1; it is stored as 0 so that drawText skips drawing.
		textureId = id == -1 ? 0 : id;
		bitmap.recycle();
	}

	/**
	 * Draws the current text with its lower-left corner at (x, y) in normalized device
	 * coordinates, transformed by mvp.
	 */
	protected void drawText(float[] mvp, float x, float y)
	{
		// Nothing is drawn until setText has succeeded and setScreenScale has given a surface
		// size.
		if (textureId == 0 || screenWidth <= 0 || screenHeight <= 0)
			return;

		// Normalized device coordinates span 2 units across the surface. A 100 px wide text on a
		// 1000 px surface is therefore 0.2 wide at scale 1 and 0.1 at scale 2.
		float width = 2.0f * textWidth / screenWidth / screenScale;
		float height = 2.0f * textHeight / screenHeight / screenScale;
		float left = x, right = x + width, bottom = y, top = y + height;
		FloatBuffer vertices = createFloatBuffer(new float[] { left, top, 0.0f, left, bottom, 0.0f, right, top, 0.0f,
				left, bottom, 0.0f, right, bottom, 0.0f, right, top, 0.0f });
		if (texCoordBuffer == null)
			texCoordBuffer = createFloatBuffer(new float[] {0, 0,   0, 1,  1, 0,   0, 1,   1, 1,   1, 0});

		GLES20.glUseProgram(m_programHandle);

		vertices.position(0);
		GLES20.glVertexAttribPointer(m_positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
		GLES20.glEnableVertexAttribArray(m_positionHandle);

		texCoordBuffer.position(0);
		GLES20.glVertexAttribPointer(m_texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(m_texCoordHandle);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUniform1i(m_samplerHandle, 0);

		GLES20.glUniformMatrix4fv(m_MVPHandle, 1, false, mvp, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
}
