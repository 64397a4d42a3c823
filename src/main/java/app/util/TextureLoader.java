/*
 * Decodes a drawable resource, or takes a given Bitmap, and uploads it into a newly generated 2D
 * texture with linear filtering and edge clamping. Failure is reported as id 0 or -1 depending on
 * the entry point. The new texture is left bound to GL_TEXTURE_2D on the active unit.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Uploads bitmaps as GL textures. Must run on the GL thread with a current context.
 */
public class TextureLoader {

	/**
	 * Returns {texture id, bitmap width in px}. The id is 0 when the resource cannot be decoded.
	 */
	public static int[] loadTextureFromResource(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false keeps the bitmap at its stored pixel size instead of scaling it to screen
		// density, so the returned width is the texture's own width.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
		if (bitmap == null)
			return new int[] {0, 0};
		int width = bitmap.getWidth();
		int textureId = loadTexture(-1, bitmap);
		// After the upload the pixels live in GL memory, so the bitmap is freed here.
		bitmap.recycle();
		return new int[] {textureId == -1 ? 0 : textureId, width};
	}

	public static int[] loadTexture(Context context, int resId) {
		return loadTextureFromResource(context, resId);
	}

	/**
	 * Uploads bitmap into a new texture and returns its id, or -1 when no texture could be made.
	 * textureId is the caller's previous id; it is not reused.
	 */
	public static int loadTexture(int textureId, Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled())
			return -1;
		int[] handle = new int[1];
		GLES20.glGenTextures(1, handle, 0);
		// glGenTextures yields 0 when no name was made, for example when no context is current.
		if (handle[0] == 0)
			return -1;
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Clamping plus non-mipmap filters let bitmaps whose sides are not powers of two work
		// under OpenGL ES 2.0.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// The caller keeps ownership of bitmap and must recycle it.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		return handle[0];
	}
}
