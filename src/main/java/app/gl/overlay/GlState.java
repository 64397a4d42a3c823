/*
 * Holds the shader handles and screen offsets that textured overlay renderers share through static
 * fields, so one setHandles call configures every subclass. Offsets are kept in normalized device
 * units, where the full screen spans 2.
 */
package app.gl.overlay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlState 
{
	protected static int	m_programHandle ;
	protected static int	m_positionHandle;
	protected static int	m_texCoordHandle;
	
	protected static int	m_MVPHandle     ;
	protected static int	m_samplerHandle ;

	protected static final ByteOrder byteOrder = ByteOrder.nativeOrder();
	
	
	protected static float 		offsetX = 0.0f;
	protected static float		offsetY = 0.0f;
	protected static float videoLossTimeout = 60;

	//static function
	protected static FloatBuffer createFloatBuffer(float[] val) 
	{
		FloatBuffer ret = ByteBuffer.allocateDirect(val.length*4).order(byteOrder).asFloatBuffer();
		ret.put(val).position(0);
		return ret;
	}

	public static void setOffsetX(float xpx)
	{
		offsetX = xpx;
	}

	/**
	 * Converts a pixel shift into device units and adds it to the current offset; for example, 96
	 * px on a 1920 px wide view adds 0.1.
	 */
	public static void addOffsetX(float xpx, float width)
	{
		offsetX += 2*xpx / width;
	}

	public static void setHandles(int programHandle, int positionHandle, int textureHandle, int samplerHandle, int MVPHandle)
	{
		m_programHandle	 = programHandle;
		m_positionHandle = positionHandle;
		m_texCoordHandle = textureHandle;
		m_samplerHandle	 = samplerHandle;
		m_MVPHandle		 = MVPHandle;
	}


	public static void setVisible(boolean visible){


	}

	public static void setOffsetY(float yPx, float height)
	{
		offsetY = 2*yPx / height;
	}
}
