/*
 * Textures and icon sizes are static and shared, while each instance keeps its own three quads
 * built by updateIconPosition. The size flows from the first network texture through
 * selectIconSize and updateIconSize into device-unit widths and gaps. updateIconPosition turns
 * those into quads, and draw then picks which quads to render. For the network icon, draw also
 * picks one of three textures by elapsed time.
 */
package app.gl.overlay;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.util.ElapsedTimer;
import app.util.TextureLoader;

import com.garmelin.ssm21.R;
import app.util.Logger;

import java.nio.FloatBuffer;

/**
 * Draws up to three status icons in a row to the left of a point. Call loadTextures,
 * updateIconSize and updateIconPosition before draw.
 */
public class IconRenderer extends GlState
{
	private static int[][] iconTextures = new int[5][];
	
	private FloatBuffer networkVertices;
	private FloatBuffer favoriteVertices;
	private FloatBuffer lockVertices;
	private static FloatBuffer texCoordBuffer;
	
	private static float currentIconSize;
	private static float smallIconSize;
	private static float largeIconSize;
	
	private static float iconWidthNdc;
	private static float iconHeightNdc;
	
	private static float iconGapX;
	private static float iconGapY;
	
	/**
	 * Slots 0 to 2 hold the network textures, 3 the favorite and 4 the lock. Each loader result is
	 * read as an array whose first element is the texture name. The second element of slot 0 sets
	 * the large size, and the small size is two thirds of it, so 96 becomes 64; layout 1 selects
	 * the large size.
	 */
	public static void loadTextures(Context context, int layout)
	{
		iconTextures = new int[5][];

		iconTextures[0] = TextureLoader.loadTexture(context, R.drawable.live_network_100);
		iconTextures[1] = TextureLoader.loadTexture(context, R.drawable.live_network_50);
		iconTextures[2] = TextureLoader.loadTexture(context, R.drawable.live_network_20);
		iconTextures[3] = TextureLoader.loadTexture(context, R.drawable.live_favorite_icon);
		iconTextures[4] = TextureLoader.loadTexture(context, R.drawable.live_lock);

		largeIconSize = iconTextures[0][1];
		smallIconSize = largeIconSize * 2 / 3.0f;
		selectIconSize(layout == 1);
		
		// The six texture points match the quad vertex order top-left, bottom-left, top-right,
		// bottom-left, bottom-right, top-right, with v equal to 0 at the top.
		texCoordBuffer = createFloatBuffer(new float[] {0, 0,   0, 1,  1, 0,   0, 1,   1, 1,   1, 0});
	}
	
	/**
	 * Overwrites mvpMatrix with a translation along x by offsetX plus offsetY, premultiplied by
	 * viewMatrix. The clone keeps multiplyMM from reading the same array it is writing.
	 */
	private void drawIcon(float[] mvpMatrix, float[] viewMatrix, int texture, FloatBuffer vertices)
	{
		GLES20.glUseProgram(m_programHandle);
		Matrix.setIdentityM(mvpMatrix, 0);

		vertices.position(0);
		GLES20.glVertexAttribPointer(m_positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
		GLES20.glEnableVertexAttribArray(m_positionHandle);
		
		texCoordBuffer.position(0);
		GLES20.glVertexAttribPointer(m_texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(m_texCoordHandle);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture);

		GLES20.glUniform1i(m_samplerHandle, 0);

		
		Matrix.translateM(mvpMatrix, 0, offsetX+offsetY, 0,	0);
		Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, mvpMatrix.clone(), 0);
		GLES20.glUniformMatrix4fv(m_MVPHandle, 1, false, mvpMatrix, 0);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}

	public static void selectIconSize(boolean largeIconEnabled)
	{
		currentIconSize = largeIconEnabled ? largeIconSize : smallIconSize;
	}
	
	public void draw(float[] mvpMatrix, float[] view, boolean favorite,	boolean bFavoriteVisible,
						boolean network, ElapsedTimer stopWatch, boolean lock, boolean bLockVisible)
	{

		if (favorite && bFavoriteVisible) 
		{
			drawIcon(mvpMatrix, view, iconTextures[3][0], favoriteVertices);
		}
		
		if (network) {
			float elapsed = stopWatch.elapsedSeconds();
			// With videoLossTimeout 60, over 48 s selects index 2, over 30 s index 1, otherwise 0.
			int index = elapsed > 0.8f * videoLossTimeout ? 2 :
				(elapsed > videoLossTimeout * 0.5f ? 1 : 0);

			drawIcon(mvpMatrix, view, iconTextures[index][0], networkVertices);
		}
		
		if (lock && bLockVisible) 
		{
			drawIcon(mvpMatrix, view,iconTextures[4][0], lockVertices);
		}
	}

	/**
	 * Places three quads from right to left, ending just left of x: network first, then favorite,
	 * then lock, each separated by iconGapX, with bottoms iconGapY above y. With x 0, gap 0.01 and
	 * width 0.1, network spans -0.11 to -0.01, favorite -0.22 to -0.12 and lock -0.33 to -0.23.
	 */
	public void updateIconPosition(float x, float y) {
		Logger.log("IconMesh","updateIconPosition() x,y : "+ x +  y);

		{
			float top = (y+iconGapY) + iconHeightNdc;
			float bottom = top - iconHeightNdc;
			float left = (x - iconGapX) - iconWidthNdc;
			float right = iconWidthNdc + left;
			networkVertices = createFloatBuffer(new float[] { left, top, 0.0f, left, bottom, 0.0f, right, top, 0.0f,
					left, bottom, 0.0f, right, bottom, 0.0f, right, top, 0.0f });

			left = (left - iconGapX) - iconWidthNdc;
			right = iconWidthNdc + left;
			favoriteVertices = createFloatBuffer(new float[] { left, top, 0.0f, left, bottom, 0.0f, right, top, 0.0f,
					left, bottom, 0.0f, right, bottom, 0.0f, right, top, 0.0f });

			left = (left - iconGapX) - iconWidthNdc;
			right = iconWidthNdc + left;
			lockVertices = createFloatBuffer(new float[] { left, top, 0.0f, left, bottom, 0.0f, right, top, 0.0f,
					left, bottom, 0.0f, right, bottom, 0.0f, right, top, 0.0f });
		}

	}
	
	/**
	 * Converts the icon size and the fixed 10 px and 16 px gaps into device units; a 96 px icon on
	 * a 1920 px width gives 0.1. Call it after selectIconSize, because it reads currentIconSize.
	 */
	public static void updateIconSize(float screenWidth, float screenHeight)
	{
		iconWidthNdc  = (2.0f * currentIconSize) / screenWidth;
		iconHeightNdc = (2.0f * currentIconSize) / screenHeight;
		
		iconGapX = 10.0f / screenWidth;
		iconGapY = 16.0f / screenHeight;
	}
}
