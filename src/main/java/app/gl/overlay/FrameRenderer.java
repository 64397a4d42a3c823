/*
 * Draws the outline of an axis-aligned rectangle as four GL line segments in a given color. The
 * shader program and its attribute and uniform locations are static, so they are shared by every
 * instance. setHandles must supply them before any draw, because each draw binds whatever handles
 * are stored at that moment.
 */
package app.gl.overlay;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FrameRenderer 
{
	private static final ByteOrder byteOrder = ByteOrder.nativeOrder();

	private static int programId;
	private static int positionHandle;
	private static int colorHandle;
	private static int mvpHandle;

	private FloatBuffer vertexBuffer;

	private static FloatBuffer createFloatBuffer(float[] val) 
	{
		FloatBuffer ret = ByteBuffer.allocateDirect(val.length * 4).order(byteOrder).asFloatBuffer();
		ret.put(val).position(0);
		return ret;
	}

	public static void setHandles(int pid, int positionHandle, int colorHandle, int mvpHandle)
	{
		FrameRenderer.programId = pid;
		FrameRenderer.positionHandle = positionHandle;
		FrameRenderer.colorHandle = colorHandle;
		FrameRenderer.mvpHandle = mvpHandle;
	}

	/**
	 * The eight vertices pair up into four segments, in the order left edge, bottom edge, right
	 * edge and top edge. A fresh direct buffer is allocated on every call.
	 */
	public void draw(float[] viewMatrix, float left, float top, float right, float bottom, float[] color) 
	{
		vertexBuffer = createFloatBuffer(new float[] {left, top, 0.0f,   left, bottom, 0.0f,
													  left, bottom, 0.0f,   right, bottom, 0.0f,
													  right, bottom, 0.0f, right, top, 0.0f,
													  right, top, 0.0f,  left, top, 0.0f});

		GLES20.glUseProgram(programId);

		vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(positionHandle);

		GLES20.glUniform4fv(colorHandle, 1, color, 0);
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, viewMatrix, 0);

		GLES20.glLineWidth(3.0f);
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, 8);
	}
}
