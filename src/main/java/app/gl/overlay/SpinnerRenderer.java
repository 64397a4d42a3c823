/*
 * Draws a rotating textured disc as a loading spinner in one cell of a grid. The fan mesh is built
 * per instance, while the texture, angle and frame timer are static. As a result, every spinner
 * drawn in a frame advances the same shared rotation.
 */
package app.gl.overlay;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.util.ElapsedTimer;
import app.util.TextureLoader;

import com.garmelin.ssm21.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SpinnerRenderer extends GlState 
{
	private static float angle = 0;
	private static ElapsedTimer frameTimer = new ElapsedTimer();
	private static int texId = 0;
	
	private FloatBuffer vertices;
	private FloatBuffer texCoords;
		
	public SpinnerRenderer()
	{
		float coords[] = new float[14 * 3];
		float texPoints[] = new float[14 * 2];

		coords[0] = 0; coords[1] = 0; coords[2] = 0;
		texPoints[0] = 0.5f; texPoints[1] = 0.5f;

		// Builds the center vertex plus 13 rim points at 30 degree steps; the 13th point repeats
		// the first at 360 degrees to close the fan, for 14 vertices in all. The texture points
		// map the unit circle into 0..1 with y flipped.
		for (int a = 0; a < 13; a++)
		{
			int i = (a + 1) * 3;
			int j = (a + 1) * 2;

			coords[i + 0] = (float)Math.cos(a * (Math.PI * 2 / 12));
			coords[i + 1] = (float)Math.sin(a * (Math.PI * 2 / 12));
			coords[i + 2] = 0;
			
			texPoints[j + 0] = coords[i + 0] / 2 + 0.5f;
			texPoints[j + 1] = 0.5f - coords[i + 1] / 2;
		}

		vertices = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertices.put(coords).position(0);

		texCoords = ByteBuffer.allocateDirect(texPoints.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		texCoords.put(texPoints).position(0);
	}

	/**
	 * Adds 12 degrees only when more than 1/40 s has passed since the last step, which caps the
	 * speed at 480 degrees a second. Steps of 12 from 0 land exactly on 360, where the angle wraps
	 * to 0.
	 */
	public static float nextAngle() 
	{
		if (frameTimer.elapsedSeconds() > 1.0f / 40) 
		{
			angle += 360 / 30;
			frameTimer.reset();
		}
		if(angle ==360){
			angle = 0;
		}
		return angle;
	}

	public static void loadTexture(Context context) 
	{
		texId = TextureLoader.loadTextureFromResource(context, R.drawable.progress)[0];
	}
	
	public void draw(float[] viewMatrix, float[] projection, int i, int count)
	{

		GLES20.glUseProgram(m_programHandle);

		if (count == 1) i = 0;
		
		int line = i / count;
		int column = i % count * 2 + 1;
		float zoom = count;

		vertices.position(0);
		GLES20.glVertexAttribPointer(m_positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
		GLES20.glEnableVertexAttribArray(m_positionHandle);

		texCoords.position(0);
		GLES20.glVertexAttribPointer(m_texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
		GLES20.glEnableVertexAttribArray(m_texCoordHandle);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
		
		GLES20.glUniform1i(m_samplerHandle, 0);

		Matrix.setIdentityM(viewMatrix,0);
		
		Matrix.translateM(viewMatrix, 0,offsetY,0,0);
		
		Matrix.translateM(viewMatrix, 0, column / zoom - 1, 1 - (line * 2 + 1) / zoom, 0);
		Matrix.scaleM(viewMatrix, 0, 0.1f, 0.13f, 1);
		Matrix.rotateM(viewMatrix, 0, nextAngle(), 0, 0, -1);
		Matrix.multiplyMM(viewMatrix, 0, projection, 0, viewMatrix.clone(), 0);
		GLES20.glUniformMatrix4fv(m_MVPHandle, 1, false, viewMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 14);
	}
}
