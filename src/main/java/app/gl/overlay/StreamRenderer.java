/*
 * Runs on the GL thread of a GLSurfaceView. Surface creation builds the texture and line programs
 * and hands their handles to GlState and FrameRenderer, then loads icons, icon textures and
 * overlay sizes. A size change passes the new width and height to the overlay, zoom, icon and text
 * helpers. Each frame clears to black and takes the lock of the mesh list it shares with the view.
 * While holding it, the frame lays out icon positions whenever the mesh count differs from
 * laidOut, then draws every mesh in list order.
 */
package app.gl.overlay;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.garmelin.ssm21.R;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of AbstractGLStreamView. It builds the shared GL state (programs, handles, icon
 * textures, overlay sizes) when the surface is created or resized and draws every mesh of the view
 * on each frame. The meshes work in normalized device coordinates, so the projection is identity.
 */
public class StreamRenderer implements GLSurfaceView.Renderer
{
	private final Context context;
	private final AbstractGLStreamView view;
	/**
	 * The view owns this list and changes it on the UI thread, so every read here happens inside
	 * synchronized (meshes).
	 */
	private final ArrayList<StreamMesh> meshes;

	private final float[] mvpMatrix = new float[16];
	/**
	 * Stays identity for the renderer's whole life because meshes already give positions in
	 * normalized device coordinates; mvpMatrix is passed with it to every draw.
	 */
	private final float[] projectionMatrix = new float[16];
	// number of meshes whose icon positions were laid out for the current surface size
	private int laidOut = -1;

	public StreamRenderer(Context context, AbstractGLStreamView view, ArrayList<StreamMesh> meshes)
	{
		this.context = context;
		this.view = view;
		this.meshes = meshes;
		Matrix.setIdentityM(projectionMatrix, 0);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		// With depth testing off and source-over blending, overlap is decided by draw order: later
		// meshes in the list paint over earlier ones, mixed by their alpha.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// The name array lists the attributes the program binds. The handles are looked up right
		// after, so every text and icon mesh shares them through GlState.
		int program = ShaderTools.createProgramFromResources(context, R.raw.texture_vertex_shader, R.raw.texture_fragment_shader,
				new String[] {"a_Position", "a_TexCoordinate"});
		GlState.setHandles(program,
				GLES20.glGetAttribLocation(program, "a_Position"),
				GLES20.glGetAttribLocation(program, "a_TexCoordinate"),
				GLES20.glGetUniformLocation(program, "u_Texture"),
				GLES20.glGetUniformLocation(program, "u_MVPMatrix"));

		int lineProgram = ShaderTools.createProgramFromResources(context, R.raw.line_vertex_shader, R.raw.line_fragment_shader,
				new String[] {"a_Position"});
		FrameRenderer.setHandles(lineProgram,
				GLES20.glGetAttribLocation(lineProgram, "a_Position"),
				GLES20.glGetUniformLocation(lineProgram, "u_Color"),
				GLES20.glGetUniformLocation(lineProgram, "u_MVPMatrix"));

		StreamMesh.loadIcons(context, view.streamCount);
		// layout 1 selects the large icons of the single view
		IconRenderer.loadTextures(context, view.selectedChannel >= 0 ? 1 : 0);
		OverlayRenderer.loadDimensions(context);
		// A new surface brings a new GL context, so icon layout is redone on the next frame even
		// when the mesh count is unchanged.
		laidOut = -1;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		GLES20.glViewport(0, 0, width, height);
		view.surfaceWidth = width;
		view.surfaceHeight = height;

		OverlayRenderer.updateViewport(context, width, height);
		ZoomController.getInstance().setDisplaySize(width, height);
		IconRenderer.updateIconSize(width, height);
		// Passes the current screenScale back in, so only the surface size changes here and the
		// single-view or grid scale stays as it was.
		TextMeshBase.setScreenScale(context, width, height, TextMeshBase.screenScale);
		// Icon positions depend on the surface size, so every mesh is laid out again on the next
		// frame. For example, 4 meshes with laidOut at -1 all get updateOverlay before they are
		// drawn.
		laidOut = -1;
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		synchronized (meshes)
		{
			// Meshes are added by the view on the UI thread; each one gets its icon positions
			// before its first draw.
			int count = meshes.size();
			// A newly added mesh changes the count, and then all meshes are laid out again, not
			// only the new one.
			if (laidOut != count)
			{
				for (int i = 0; i < count; i++)
					meshes.get(i).updateOverlay();
				laidOut = count;
			}
			for (int i = 0; i < count; i++)
				meshes.get(i).draw(mvpMatrix, projectionMatrix);
		}
	}
}
