/*
 * Renders one camera stream as a textured quad in an OpenGL ES 2 grid and tracks the state of its
 * connection. Incoming VideoInfo packets are copied into an RGB_565 Bitmap under frameLock. draw()
 * then either uploads that bitmap as a texture on every call or, depending on the integer status
 * field, draws a spinner or a static icon. onReceiveVideo doubles as a poll with null to detect
 * video loss, draw() detects reconnect timeouts, and both report through postMessage to the
 * Handler. The static icons, icon textures and spinner are shared by all meshes, so loadIcons must
 * run before any mesh draws or enters an icon status.
 */
package app.gl.overlay;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.samsung.techwin.ipolis.stream.AudioInfo;
import com.samsung.techwin.ipolis.stream.VideoInfo;

import app.util.AppUtils;
import app.util.ElapsedTimer;
import app.util.Logger;
import app.util.TextureLoader;
import com.garmelin.ssm.common.AppSession;
import com.garmelin.ssm.common.AudioPlayer;
import com.garmelin.ssm.common.ItemData;
import com.garmelin.ssm21.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Extends GlState. Its static program, attribute and uniform handles, its offsetX/offsetY and its
 * videoLossTimeout are shared by every instance.
 */
public class StreamMesh extends GlState {
    private ItemData camera;
    private Context context = null;
    private Handler handler = null;
    /**
     * Values used here: 0 draws the spinner, 1, 5 and 7 each draw a shared icon, and 2 draws the
     * live frame. 4 clears the frame, and draw() draws nothing for 4, 3 or 6. getLastBitmap maps 3
     * to icons[4].
     */
    private int status;
    /**
     * Built by computeLayout from the first portrait frame. It is null until then and is only read
     * while rotatedView is true.
     */
    private FloatBuffer fitVertices;
    private FloatBuffer fitZoomVertices;
    private FloatBuffer fullVertices;
    private FloatBuffer fullTexCoords;
    private FloatBuffer iconTexCoords;
    /**
     * The buffers drawFrame and drawTexture bind. They are swapped by the layout methods, by
     * drawFrame for rotated frames and by the zoom overlay.
     */
    private FloatBuffer activeVertices;
    private FloatBuffer activeTexCoords;
    private FloatBuffer zoomVertices;
    /**
     * True for a 1x1 grid or after useZoomLayout. It selects page-sized vertices, the overlay
     * texture coordinates, and grid size 1 for the spinner and icon offsets.
     */
    boolean singleCell;
    /**
     * Set once, by the first frame narrower than it is tall. From then on drawFrame uses the
     * aspect-fitted vertices instead of the layout's own.
     */
    private boolean rotatedView;
    private boolean sizeFitted;
    private IconRenderer iconRenderer;
    private boolean showTitle;
    private boolean favorite;
    private boolean showTime;
    private boolean showIcons;
    /**
     * Replaced by loadIcons with four entries. Each entry is an int array from TextureLoader, and
     * element 0 is the GL texture name that draw() binds.
     */
    private static int[][] iconTextures = new int[6][];
    /**
     * Seconds since the last frame while streaming, otherwise -1. It is refreshed by every draw().
     */
    private float frameAge;
    /**
     * Indexed by the status-to-icon mapping in onReceiveVideo and getLastBitmap: 0 for status 1, 1
     * for 5, 2 for 7, 3 for 0 and 4 for 3.
     */
    private static Bitmap[] icons;
    private static SpinnerRenderer spinner;
    private boolean textMeshReady;
    /**
     * Set from outside with setVideoStatus. The value 1 leaves status to the video packets, and
     * any other value overrides it in onReceiveVideo.
     */
    private int videoStatus;
    private String cameraName;
    private String location;
    private String displayName;
    private ElapsedTimer fpsCounter;
    private String connectingText;
    private Bitmap frame;
    /**
     * Guards frame between updateFrame and drawFrame's texture upload, and the recycle paths in
     * reset, showBlank and showFailure.
     */
    private Object frameLock;
    private int textureId;
    private int channelId;
    private int gridSize;
    private int gridIndex;
    private String cameraId;
    private boolean enabled;
    private boolean mirrored;
    private boolean frozen;
    private AudioPlayer audioOutput;
    private Object audioLock;
    private boolean muted;
    private boolean reconnecting;
    /**
     * Seconds that a reconnecting mesh may stay in status 0 before draw() declares the connection
     * failed.
     */
    private float timeoutSeconds;
    /**
     * Restarted by reset(). draw() measures the reconnect timeout against it.
     */
    private ElapsedTimer lossTimer;
    /**
     * The whole page in clip space, two units wide. Page 0 spans -1 to 1, and page 1 spans 1 to 3.
     */
    private float left;
    private float top;
    private float right;
    private float bottom;
    /**
     * One grid cell in clip space. currentRight/currentBottom hold the cell's or the page's
     * lower-right corner, and updateOverlay passes that corner to the icon renderer.
     */
    private float cellLeft;
    private float cellTop;
    private float currentRight;
    private float currentBottom;
    private float cellRight;
    private float cellBottom;
    private boolean videoLossCheck;
    /**
     * Restarted on every non-null video packet and by setFrozen. Its elapsed time drives
     * video-loss detection and frameAge.
     */
    private ElapsedTimer frameTimer;
    private OverlayRenderer overlayRenderer;
    /**
     * Supplies texture coordinates for the zoomed view. It is used only in single-cell mode while
     * overlayActive is true.
     */
    private ZoomController overlay;
    private boolean overlayActive;
    private int frameCount;

    public StreamMesh(final Context context, final int page, final int gridIndex, final int gridSize, final Handler handler, final ItemData camera, final String cameraName) {
        super();
        this.context = null;
        this.handler = null;
        this.status = 0;
        this.singleCell = false;
        this.rotatedView = false;
        this.sizeFitted = false;
        this.iconRenderer = null;
        this.showTitle = false;
        this.favorite = false;
        this.showTime = false;
        this.showIcons = false;
        this.frameAge = -1.0f;
        this.textMeshReady = false;
        this.videoStatus = 1;
        this.cameraName = "";
        this.location = "";
        this.displayName = "";
        this.fpsCounter = new ElapsedTimer();
        this.connectingText = "";
        this.frame = null;
        this.frameLock = new Object();
        this.channelId = -1;
        this.enabled = true;
        this.mirrored = false;
        this.frozen = false;
        this.audioLock = new Object();
        this.muted = false;
        this.reconnecting = false;
        this.timeoutSeconds = 60.0f;
        this.lossTimer = new ElapsedTimer();
        this.videoLossCheck = false;
        this.frameTimer = new ElapsedTimer();
        this.overlayRenderer = null;
        this.overlayActive = false;
        this.frameCount = 0;
        this.context = context;
        this.gridIndex = gridIndex;
        this.gridSize = gridSize;
        this.handler = handler;
        this.cameraId = camera.getKey();
        this.cameraName = cameraName;
        this.location = camera.getName();
        this.camera = camera;
        // Cached once, because setShowTitle and reset pass this text again whenever the mesh
        // returns to status 0.
        this.connectingText = context.getText(R.string.Connecting).toString();
        this.updateDisplayName();
        // textMeshReady was set to false a few lines above, so this branch runs, and
        // TextMeshBase.init is called, for every new mesh.
        if (!this.textMeshReady) {
            TextMeshBase.init(context);
            this.textMeshReady = true;
        }
        this.iconRenderer = new IconRenderer();
        // Cells are numbered row-major. For gridSize 2 and gridIndex 3 the cell is at row 1,
        // column 1, and cellSize is 1.
        final int row = gridIndex / gridSize;
        final int column = gridIndex % gridSize;
        final float cellSize = 2.0f / gridSize;
        // Pages sit side by side in clip space. For page 0 with gridSize 2 and index 3, cellLeft
        // is 0, cellRight 1, cellTop 0 and cellBottom -1.
        final float pageLeft = page * 2.0f + -1.0f;
        this.left = pageLeft;
        this.top = 1.0f;
        this.right = pageLeft + 2.0f;
        this.bottom = -1.0f;
        this.cellLeft = pageLeft + column * cellSize;
        this.cellRight = this.cellLeft + cellSize;
        this.currentRight = this.cellRight;
        this.cellTop = this.top - row * cellSize;
        this.cellBottom = this.cellTop - cellSize;
        this.currentBottom = this.cellBottom;
        // Two triangles with three components per vertex: (top-left, bottom-left, top-right) and
        // (bottom-left, bottom-right, top-right).
        this.fullVertices = GlState.createFloatBuffer(new float[] { this.cellLeft, this.cellTop, 0.0f, this.cellLeft, this.cellBottom, 0.0f, this.cellRight, this.cellTop, 0.0f, this.cellLeft, this.cellBottom, 0.0f, this.cellRight, this.cellBottom, 0.0f, this.cellRight, this.cellTop, 0.0f });
        // v = 0 maps to the top vertices, matching the bitmap's top-first row order, so the frame
        // appears upright without a flip.
        this.fullTexCoords = GlState.createFloatBuffer(new float[] { 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f });
        // Coordinates run to 2.0, twice the full texture range. How the part beyond 1.0 samples
        // depends on the wrap mode the icon texture was loaded with.
        this.iconTexCoords = GlState.createFloatBuffer(new float[] { 0.0f, 0.0f, 0.0f, 2.0f, 2.0f, 0.0f, 0.0f, 2.0f, 2.0f, 2.0f, 2.0f, 0.0f });
        this.activeVertices = this.fullVertices;
        this.activeTexCoords = this.fullTexCoords;
        // Page-sized quad, used by useZoomLayout to show this camera across the whole page.
        this.zoomVertices = GlState.createFloatBuffer(new float[] { this.left, this.top, 0.0f, this.left, this.bottom, 0.0f, this.right, this.top, 0.0f, this.left, this.bottom, 0.0f, this.right, this.bottom, 0.0f, this.right, this.top, 0.0f });
        // A one-cell grid starts out in single-cell mode, but activeVertices stays on
        // fullVertices, which for gridSize 1 already covers the page.
        if (this.gridSize == 1) {
            this.singleCell = true;
        }
    }

    /**
     * Reuses an existing bitmap. A buffer shorter than width*height*2 bytes makes
     * copyPixelsFromBuffer throw, and that exception is caught here and returns null.
     */
    private Bitmap fillBitmap(final Bitmap bitmap, final byte[] data) {
        try {
            final ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.rewind();
            if (bitmap != null) {
                bitmap.copyPixelsFromBuffer(buffer);
            }
            return bitmap;
        }
        catch (Exception ex) {
            Logger.debug("StreamMesh", "createBitmapFromBytes() createBitmapFromBytes Exception");
            Logger.debug("StreamMesh", Log.getStackTraceString(ex));
            return null;
        }
    }

    /**
     * Allocates a new bitmap for a changed size. Only Errors such as OutOfMemoryError are caught,
     * so an exception from a short buffer reaches the caller.
     */
    private Bitmap decodeBitmap(final byte[] data, final int width, final int height) {
        try {
            final ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.rewind();
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            if (bitmap != null) {
                bitmap.copyPixelsFromBuffer(buffer);
            }
            return bitmap;
        }
        catch (Error error) {
            Logger.debug("StreamMesh", "createBitmapFromBytes() createBitmapFromBytes Exception");
            Logger.debug("StreamMesh", Log.getStackTraceString(error));
            return null;
        }
    }

    /**
     * what 1 reports a change of state, 3 a capture result (arg2 0 for success, 1 for failure),
     * and 19 a reconnect timeout carrying cameraId. Without a Handler the message is dropped.
     */
    private void postMessage(final int what, final int arg1, final int arg2, final Object obj) {
        final Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        final Message message = handler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        this.handler.sendMessage(message);
    }

    /**
     * Draws a static icon texture on activeVertices with the repeating iconTexCoords, offset by
     * half a cell.
     */
    private void drawTexture(final int textureId, final float[] matrix, final float[] viewProjection) {
        GLES20.glUseProgram(GlState.m_programHandle);
        Matrix.setIdentityM(matrix, 0);
        this.activeVertices.position(0);
        // Positions have 3 components and texture coordinates 2.
        GLES20.glVertexAttribPointer(GlState.m_positionHandle, 3, GLES20.GL_FLOAT, false, 0, this.activeVertices);
        GLES20.glEnableVertexAttribArray(GlState.m_positionHandle);
        this.iconTexCoords.position(0);
        GLES20.glVertexAttribPointer(GlState.m_texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.iconTexCoords);
        GLES20.glEnableVertexAttribArray(GlState.m_texCoordHandle);
        // The sampler uniform below must name the same unit, 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(GlState.m_samplerHandle, 0);
        // singleCell forces a grid size of 1, so a zoomed mesh uses page-sized offsets even inside
        // a larger grid.
        int gridSize;
        if (this.singleCell) {
            gridSize = 1;
        }
        else {
            gridSize = this.gridSize;
        }
        float shiftX = 0.5f;
        float shiftY = -0.5f;
        // For gridSize 1 the shift is (0.5, -0.5). For gridSize 2, shiftX is 0.25 and shiftY is
        // -0.25 + (-0.25 * 0.25) = -0.3125.
        if (gridSize != 1) {
            shiftX = 0.5f / gridSize;
            shiftY = -0.5f / gridSize;
            shiftY += -0.5f / gridSize * shiftX;
        }
        Matrix.translateM(matrix, 0, GlState.offsetX + GlState.offsetY, 0.0f, 0.0f);
        Matrix.translateM(matrix, 0, shiftX, shiftY, 0.0f);
        // multiplyMM gives undefined results when the output overlaps an input, so the model
        // matrix is cloned before being combined with viewProjection.
        Matrix.multiplyMM(matrix, 0, viewProjection, 0, matrix.clone(), 0);
        GLES20.glUniformMatrix4fv(GlState.m_MVPHandle, 1, false, matrix, 0);
        // Six vertices give two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    public static void ignoreFlags(final boolean flag, final boolean otherFlag, final int index) {
    }

    public static void ignoreLong(final boolean flag, final long time, final int index) {
    }

    /**
     * Must run before any mesh draws an icon status or enters status 1, 5 or 7. The textures need
     * a current GL context, and the arrays and spinner are static and are shared across meshes.
     */
    public static void loadIcons(final Context context, final int n) {
        Logger.debug("StreamMesh", "initBitmap()");
        StreamMesh.iconTextures = new int[4][];
        StreamMesh.iconTextures[0] = TextureLoader.loadTextureFromResource(context, R.drawable.icon_camera_loss_small);
        StreamMesh.iconTextures[1] = TextureLoader.loadTextureFromResource(context, R.drawable.wisenet);
        StreamMesh.iconTextures[2] = TextureLoader.loadTextureFromResource(context, R.drawable.disconnect);
        StreamMesh.iconTextures[3] = TextureLoader.loadTextureFromResource(context, R.drawable.progress);
        final Resources resources = context.getResources();
        StreamMesh.icons = new Bitmap[5];
        StreamMesh.icons[0] = BitmapFactory.decodeResource(resources, R.drawable.icon_camera_loss_small);
        StreamMesh.icons[1] = BitmapFactory.decodeResource(resources, R.drawable.wisenet);
        StreamMesh.icons[2] = BitmapFactory.decodeResource(resources, R.drawable.disconnect);
        StreamMesh.icons[3] = BitmapFactory.decodeResource(resources, R.drawable.progress);
        StreamMesh.icons[4] = BitmapFactory.decodeResource(resources, R.drawable.resolution_exceed_icon);
        StreamMesh.spinner = new SpinnerRenderer();
        SpinnerRenderer.loadTexture(context);
    }

    /**
     * Called from onReceiveVideo for each packet while streaming. The packet's bytes are treated
     * as raw RGB_565 pixels.
     */
    private void updateFrame(final VideoInfo videoInfo) {
        Logger.debug("StreamMesh", "############ createBitmap() Start createBitmap");
        if (videoInfo == null) {
            return;
        }
        final int width = videoInfo.getWidth();
        final int height = videoInfo.getHeight();
        final byte[] data = videoInfo.getData();
        if (data == null) {
            return;
        }
        Bitmap bitmap;
        // The existing bitmap is reused only if it is live and the same size. Otherwise a new
        // RGB_565 bitmap is allocated, so the data must hold width*height*2 bytes (640x480 needs
        // 614,400). Filled under frameLock, so reset, showFailure and showBlank cannot recycle it
        // meanwhile.
        synchronized (this.frameLock) {
            if (this.frame != null && !this.frame.isRecycled() && this.frame.getWidth() == width && this.frame.getHeight() == height) {
                Logger.debug("StreamMesh", "createBitmap() video size : " + data.length);
                bitmap = this.fillBitmap(this.frame, data);
            }
            else {
                Logger.debug("StreamMesh", "createBitmap() video size changed : " + data.length);
                bitmap = this.decodeBitmap(data, width, height);
            }
            if (bitmap == null) {
                return;
            }
            final float frameWidth = bitmap.getWidth();
            final float frameHeight = bitmap.getHeight();
            // Only the first portrait frame triggers the fit. Later frames of another size keep
            // the layout computed from that first one.
            if (frameWidth < frameHeight && !this.sizeFitted) {
                this.rotatedView = true;
                this.computeLayout(frameWidth, frameHeight);
                this.sizeFitted = true;
            }
            Logger.debug("StreamMesh", "############ createBitmap() Save createBitmap");
            this.frame = bitmap;
        }
    }

    /**
     * Uploads the current frame and draws it. Vertex and texture-coordinate buffers are chosen
     * first, so a switch of layout or overlay takes effect on the next draw.
     */
    private void drawFrame(final float[] matrix, final float[] viewProjection) {
        FloatBuffer activeTexCoords;
        if (this.singleCell && this.overlay != null && this.overlayActive) {
            activeTexCoords = this.overlay.getMatrixBuffer();
        }
        else {
            activeTexCoords = this.fullTexCoords;
        }
        this.activeTexCoords = activeTexCoords;
        GLES20.glUseProgram(GlState.m_programHandle);
        Matrix.setIdentityM(matrix, 0);
        // Rotated frames use the aspect-fitted quads from computeLayout. Otherwise activeVertices
        // stays as the layout methods or the constructor left it.
        if (this.rotatedView) {
            FloatBuffer activeVertices;
            if (this.singleCell) {
                activeVertices = this.fitZoomVertices;
            }
            else {
                activeVertices = this.fitVertices;
            }
            this.activeVertices = activeVertices;
        }
        this.activeVertices.position(0);
        GLES20.glVertexAttribPointer(GlState.m_positionHandle, 3, GLES20.GL_FLOAT, false, 0, this.activeVertices);
        GLES20.glEnableVertexAttribArray(GlState.m_positionHandle);
        this.activeTexCoords.position(0);
        GLES20.glVertexAttribPointer(GlState.m_texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.activeTexCoords);
        GLES20.glEnableVertexAttribArray(GlState.m_texCoordHandle);
        synchronized (this.frameLock) {
            if (this.frame == null) {
                return;
            }
            // The upload happens under frameLock so the bitmap cannot be recycled or replaced
            // mid-copy. TextureLoader returns -1 on failure, and then nothing is drawn.
            this.textureId = TextureLoader.loadTexture(this.textureId, this.frame);
        }
        if (this.textureId == -1) {
            return;
        }
        Matrix.translateM(matrix, 0, GlState.offsetX + GlState.offsetY, 0.0f, 0.0f);
        // The matrix is translate times rotate, so vertices are first turned 180 degrees about the
        // z axis through the model origin, which flips them both horizontally and vertically.
        if (this.mirrored) {
            Matrix.rotateM(matrix, 0, 180.0f, 0.0f, 0.0f, -1.0f);
        }
        Matrix.multiplyMM(matrix, 0, viewProjection, 0, matrix.clone(), 0);
        GLES20.glUniformMatrix4fv(GlState.m_MVPHandle, 1, false, matrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        // The texture is deleted after each draw, and a new one is uploaded on the next call.
        GLES20.glDeleteTextures(1, new int[] { this.textureId }, 0);
    }

    // Fits a frame with the given size into a 4:3 cell (grid and zoomed layouts), keeping its aspect ratio
    private void computeLayout(final float width, final float height) {
        // 1.3333334 is 4/3. A frame narrower than 4:3 is pillarboxed, with full height and reduced
        // width. A wider frame is letterboxed, with full width and reduced height.
        final boolean narrower = width / height < 1.3333334f;
        final float cellLeft = this.cellLeft;
        final float cellSize = 2.0f / this.gridSize;
        if (narrower) {
            // For a 480x640 frame: ratio = 0.75 * 480 / 640 = 0.5625 and margin = 0.21875. In a
            // cell from 0 to 1 the quad spans 0.21875 to 0.78125.
            final float ratio = 0.75f * width / height;
            final float remainder = 1.0f - ratio;
            final float margin = 0.5f * remainder;
            final float fitLeft = cellLeft + cellSize * margin;
            final float fitRight = fitLeft + cellSize * ratio;
            final float cellTop = this.cellTop;
            final float fitBottom = cellTop - cellSize;
            this.fitVertices = GlState.createFloatBuffer(new float[] { fitLeft, cellTop, 0.0f, fitLeft, fitBottom, 0.0f, fitRight, cellTop, 0.0f, fitLeft, fitBottom, 0.0f, fitRight, fitBottom, 0.0f, fitRight, cellTop, 0.0f });
            // The page is two units wide, so the margin and width double. With left -1 the zoomed
            // quad spans -0.5625 to 0.5625.
            final float zoomLeft = this.left + margin * 2.0f;
            final float zoomRight = zoomLeft + 2.0f * ratio;
            final float top = this.top;
            final float zoomBottom = top - 2.0f;
            this.fitZoomVertices = GlState.createFloatBuffer(new float[] { zoomLeft, top, 0.0f, zoomLeft, zoomBottom, 0.0f, zoomRight, top, 0.0f, zoomLeft, zoomBottom, 0.0f, zoomRight, zoomBottom, 0.0f, zoomRight, top, 0.0f });
        }
        else {
            // For a 1920x1080 frame: ratio = 1.3333334 * 1080 / 1920 = 0.75 and margin = 0.125.
            // The quad keeps the cell's width and gives up 0.125 of the cell height above and
            // below.
            final float ratio = 1.3333334f * height / width;
            final float remainder = 1.0f - ratio;
            final float margin = 0.5f * remainder;
            final float fitRight = cellLeft + cellSize;
            final float cellTop = this.cellTop;
            final float fitTop = cellTop - cellSize * margin;
            final float fitBottom = fitTop - cellSize * ratio;
            this.fitVertices = GlState.createFloatBuffer(new float[] { cellLeft, fitTop, 0.0f, cellLeft, fitBottom, 0.0f, fitRight, fitTop, 0.0f, cellLeft, fitBottom, 0.0f, fitRight, fitBottom, 0.0f, fitRight, fitTop, 0.0f });
            final float left = this.left;
            final float zoomRight = left + 2.0f;
            final float top = this.top;
            final float zoomTop = top - margin * 2.0f;
            final float zoomBottom = zoomTop - ratio * 2.0f;
            this.fitZoomVertices = GlState.createFloatBuffer(new float[] { left, zoomTop, 0.0f, left, zoomBottom, 0.0f, zoomRight, zoomTop, 0.0f, left, zoomBottom, 0.0f, zoomRight, zoomBottom, 0.0f, zoomRight, zoomTop, 0.0f });
        }
    }

    /**
     * Average frames per second since resetFrameCount. For 300 frames from 0 to 10000 ms this
     * gives 30.0 (end values as given). Equal times divide by zero in double arithmetic and yield
     * Infinity, or NaN when no frames were counted.
     */
    public double computeFrameRate(final long startTime, final long endTime) {
        if (startTime == 0L) {
            return 0.0;
        }
        return this.frameCount / ((endTime - startTime) / 1000.0);
    }

    /**
     * Renders the current state into a new width x height RGB_565 bitmap. Status 4 or 6, an
     * unmapped status, or a missing frame or icon returns null.
     */
    public Bitmap getLastBitmap(final int width, final int height) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(bitmap);
        final String s = "[getLastBitmap] miStatus : " + this.status + " miVideoStatus : " + this.videoStatus;
        Bitmap image;
        switch (this.status) {
            case 0: {
                image = StreamMesh.icons[3];
                break;
            }
            case 1: {
                image = StreamMesh.icons[0];
                break;
            }
            case 2: {
                image = this.frame;
                break;
            }
            case 3: {
                image = StreamMesh.icons[4];
                break;
            }
            case 5: {
                image = StreamMesh.icons[1];
                break;
            }
            case 7: {
                image = StreamMesh.icons[2];
                break;
            }
            default: {
                image = null;
                break;
            }
            case 4:
            case 6: {
                return null;
            }
        }
        if (image == null) {
            return null;
        }
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // A live frame is stretched to the whole canvas, ignoring its aspect ratio. Mirroring
        // turns it 180 degrees about the canvas centre.
        if (this.status == 2) {
            final Rect clipBounds = canvas.getClipBounds();
            if (this.mirrored) {
                canvas.save();
                canvas.rotate(180.0f, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
                canvas.drawBitmap(image, null, clipBounds, paint);
                canvas.restore();
            }
            else {
                canvas.drawBitmap(image, null, clipBounds, paint);
            }
        }
        else {
            // Icons are drawn at 1.5 times their size and only shrink to fit. A 64x64 icon on
            // 320x240 becomes 96x96 centred at (112, 72). A 200x200 icon on 320x240 scales by 0.8
            // to 240x240, centred at left 40.
            final float iconWidth = image.getWidth() * 1.5f;
            final float iconHeight = image.getHeight() * 1.5f;
            final float targetWidth = width;
            final float targetHeight = height;
            final float min = Math.min(Math.min(targetWidth / iconWidth, targetHeight / iconHeight), 1.0f);
            final RectF destination = new RectF();
            destination.left = (targetWidth - iconWidth * min) / 2.0f;
            destination.right = (targetWidth + iconWidth * min) / 2.0f;
            destination.top = (targetHeight - iconHeight * min) / 2.0f;
            destination.bottom = (targetHeight + iconHeight * min) / 2.0f;
            try {
                canvas.drawBitmap(image, null, destination, paint);
            }
            catch (Exception ex) {
                final String s2 = "[getLastBitmap] error : " + ex.toString();
            }
        }
        return bitmap;
    }

    public int getChannelId() {
        return this.channelId;
    }

    public String getCameraId() {
        return this.cameraId;
    }

    public int getVideoStatus() {
        return this.videoStatus;
    }

    public float getFrameAge() {
        return this.frameAge;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isFrozen() {
        return this.frozen;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public boolean isStreaming() {
        return this.status == 2;
    }

    public void setChannelId(final int channelId) {
        this.channelId = channelId;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setFrozen(final boolean frozen) {
        // Restarting frameTimer keeps a freeze from counting as video loss. A frozen mesh ignores
        // reset(), and onReceiveVideo skips the loss check while frozen.
        this.frozen = frozen;
        this.frameTimer.reset();
        // Freezing with nothing to show switches to the blank status 4.
        if (frozen && this.frame == null) {
            this.showBlank();
        }
    }

    public void setMirrored(final boolean mirrored) {
        this.mirrored = mirrored;
        if (this.overlay != null) {
            this.overlay.setFlipped(mirrored);
        }
    }

    public void setShowIcons(final boolean showIcons) {
        this.showIcons = showIcons;
    }

    public void setFavorite(final boolean favorite) {
        this.favorite = favorite;
    }

    public void setShowTime(final boolean showTime) {
        this.showTime = showTime;
    }

    public void setShowTitle(final boolean showTitle) {
        this.showTitle = showTitle;
        if (this.status == 0) {
            this.setNotice(this.connectingText);
        }
    }

    /**
     * videoLossTimeout is static on GlState, so the last call sets the video-loss timeout, in seconds, for
     * every instance.
     */
    public void setVideoLossCheck(final boolean videoLossCheck, final float videoLossTimeout) {
        this.videoLossCheck = videoLossCheck;
        GlState.videoLossTimeout = videoLossTimeout;
    }

    public void setMuted(final boolean muted) {
        this.muted = muted;
    }

    /**
     * overlayRenderer is created once. Locking the Context serializes its construction with other
     * code that locks the same Context.
     */
    public void setOverlay(final ZoomController overlay) {
        // Only the reference is stored. drawFrame reads the overlay's texture coordinates only in
        // single-cell mode while overlayActive is true.
        this.overlay = overlay;
        if (this.overlayRenderer == null) {
            synchronized (this.context) {
                this.overlayRenderer = new OverlayRenderer(this.context);
            }
        }
    }

    public void setOverlayActive(final boolean overlayActive, final int x, final int y) {
        this.overlayActive = overlayActive;
    }

    /**
     * Returns to the grid cell quad and resets any zoom on the overlay. For rotated frames
     * drawFrame still replaces activeVertices with fitVertices.
     */
    public void useFullLayout() {
        this.singleCell = false;
        this.activeVertices = this.fullVertices;
        this.currentRight = this.cellRight;
        this.currentBottom = this.cellBottom;
        if (this.overlay != null) {
            this.overlay.reset();
        }
    }

    public void setReservedLoss(final boolean enabled) {
    }

    /**
     * Puts this mesh over the whole page. Rotated frames use fitZoomVertices instead.
     */
    public void useZoomLayout() {
        this.singleCell = true;
        this.activeVertices = this.zoomVertices;
        this.currentRight = this.right;
        this.currentBottom = this.bottom;
    }

    public void setReservedZoom(final boolean enabled) {
    }

    /**
     * Under audioLock, so a concurrent onReceiveAudio cannot write to a released player. The next
     * audio packet creates a new player.
     */
    public void releaseAudio() {
        synchronized (this.audioLock) {
            if (this.audioOutput != null) {
                this.audioOutput.release();
            }
            this.audioOutput = null;
        }
    }

    /**
     * Ignored while frozen. Otherwise the frame is dropped, status goes to 0 (spinner), and
     * lossTimer restarts. With reconnecting true, draw() fails the mesh once timeoutSeconds pass
     * in status 0.
     */
    public void reset(final boolean reconnecting) {
        if (this.frozen) {
            return;
        }
        synchronized (this.frameLock) {
            if (this.ownsFrame()) {
                this.frame.recycle();
            }
            this.frame = null;
        }
        this.status = 0;
        this.reconnecting = reconnecting;
        this.lossTimer.reset();
        this.setNotice(this.connectingText);
    }

    public void resetFrameCount() {
        this.frameCount = 0;
    }

    /**
     * Saves a captioned PNG copy of the current frame and posts what 3 with arg2 0 on success or 1
     * on any failure, including having no frame.
     */
    public void saveCapture(final String name) {
        if (this.frame == null) {
            this.postMessage(3, 0, 1, null);
            return;
        }
        try {
            final Bitmap bitmap = Bitmap.createBitmap(this.frame.getWidth(), this.frame.getHeight(), Bitmap.Config.RGB_565);
            final Canvas canvas = new Canvas(bitmap);
            if (this.mirrored) {
                canvas.save();
                canvas.rotate(180.0f, this.frame.getWidth() / 2.0f, this.frame.getHeight() / 2.0f);
                canvas.drawBitmap(this.frame, 0.0f, 0.0f, null);
                canvas.restore();
            }
            else {
                canvas.drawBitmap(this.frame, 0.0f, 0.0f, null);
            }
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            final Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Color.WHITE);
            // The caption is "cameraName - location". When location is empty it is just
            // cameraName, and when cameraName is empty it is just location.
            String location = this.location;
            if (this.location == null || this.location.length() == 0) {
                location = this.cameraName;
            }
            else if (this.cameraName != null && this.cameraName.length() != 0) {
                location = String.format("%s - %s", this.cameraName, this.location);
            }
            // Characters are cut from the end, with "..." appended, one at a time until the text
            // fits within the frame width minus the 10-pixel left margin.
            if ((float)Math.ceil(paint.measureText(location)) > this.frame.getWidth() - 10) {
                String shortened = location;
                int cut = 0;
                float textWidth;
                for (textWidth = (float)Math.ceil(paint.measureText(location)); textWidth > this.frame.getWidth() - 10; textWidth = (float)Math.ceil(paint.measureText(shortened))) {
                    ++cut;
                    shortened = location.substring(0, location.length() - cut) + "...";
                }
                location = shortened;
            }
            // Each line is drawn twice at the same spot, first as a 2-pixel black stroke and then
            // as white fill, giving outlined text. Subtracting the negative ascent puts the top of
            // the text at y = 10, or y = 30 for the time line.
            canvas.drawText(location, 10.0f, 10.0f - paint.ascent(), paint);
            canvas.drawText(location, 10.0f, 10.0f - textPaint.ascent(), textPaint);
            final String currentDateTime = AppUtils.currentDateTime();
            canvas.drawText(currentDateTime, 10.0f, 30.0f - paint.ascent(), paint);
            canvas.drawText(currentDateTime, 10.0f, 30.0f - textPaint.ascent(), textPaint);
            canvas.setBitmap(bitmap);
            File file;
            // Replace characters that are not allowed in file names
            final String[] array = { "\\\\", "/", ":", "[*]", "[?]", "\"", "<", ">", "[|]" };
            String fileName = name;
            for (int i = 0; i < array.length; ++i) {
                fileName = fileName.replaceAll(array[i], "_");
            }
            // From API 29 the image goes through MediaStore into DCIM/SSM. It is inserted with
            // is_pending 1, written, then published by setting is_pending to 0, so the gallery
            // never lists a half-written file.
            if (Build.VERSION.SDK_INT >= 29) {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("relative_path", Environment.DIRECTORY_DCIM + "/SSM");
                contentValues.put("_display_name", fileName);
                contentValues.put("mime_type", "image/png");
                contentValues.put("is_pending", 1);
                final ContentResolver contentResolver = this.context.getContentResolver();
                final Uri uri = contentResolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), contentValues);
                final ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "w", null);
                final FileOutputStream fileOutputStream = new FileOutputStream(descriptor.getFileDescriptor());
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
                descriptor.close();
                contentValues.clear();
                contentValues.put("is_pending", 0);
                this.context.getContentResolver().update(uri, contentValues, null, null);
            }
            else {
                // Before API 29 the PNG is written to an SSM folder under the external storage
                // path and then registered with MediaStore through its _data path. A missing path
                // or a folder or file that cannot be created reports failure.
                final String externalStoragePath = AppUtils.getExternalStoragePath();
                if (externalStoragePath == null) {
                    this.postMessage(3, 0, 1, null);
                    return;
                }
                final String directory = externalStoragePath + File.separator + "SSM";
                final File directoryFile = new File(directory);
                if (!directoryFile.exists() && !directoryFile.mkdir()) {
                    this.postMessage(3, 0, 1, null);
                    final String message = "[onCapture] Capture Directory Create Fail : " + directory;
                    return;
                }
                file = new File(directory, fileName);
                if (!file.exists() && !file.createNewFile()) {
                    this.postMessage(3, 0, 1, null);
                    final String message = "[onCapture] Capture File Create Fail : " + fileName;
                    return;
                }
                final FileOutputStream outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
                final ContentValues values = new ContentValues();
                values.put("_display_name", fileName);
                values.put("mime_type", "image/png");
                values.put("_data", file.getAbsolutePath());
                this.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                final String message = "[onCapture] Capture Path : " + file.getPath();
            }
            this.postMessage(3, 0, 0, null);
        }
        catch (RuntimeException ex) {
            this.postMessage(3, 0, 1, null);
            final String message = "[onCapture] Exception : " + ex;
            ex.printStackTrace();
        }
        catch (Exception ex) {
            this.postMessage(3, 0, 1, null);
            final String message = "[onCapture] Exception : " + ex;
            ex.printStackTrace();
        }
    }

    /**
     * Returns a new RGB_565 copy of the current frame, rotated 180 degrees when mirrored, or null
     * when there is no frame.
     */
    public Bitmap snapshot() {
        if (this.frame == null) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(this.frame.getWidth(), this.frame.getHeight(), Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(bitmap);
        if (this.mirrored) {
            canvas.save();
            canvas.rotate(180.0f, this.frame.getWidth() / 2.0f, this.frame.getHeight() / 2.0f);
            canvas.drawBitmap(this.frame, 0.0f, 0.0f, null);
            canvas.restore();
        }
        else {
            canvas.drawBitmap(this.frame, 0.0f, 0.0f, null);
        }
        return bitmap;
    }

    /**
     * The player is created lazily from the first packet that reports a positive rate. Packets
     * arriving before that are dropped.
     */
    public void onReceiveAudio(final AudioInfo audioInfo) {
        if (audioInfo == null) {
            return;
        }
        synchronized (this.audioLock) {
            if (this.audioOutput == null) {
                final int rate = audioInfo.getRate();
                if (rate > 0) {
                    this.audioOutput = new AudioPlayer(rate, audioInfo.getChannels(), audioInfo.getFormat());
                }
            }
            if (this.audioOutput != null) {
                this.audioOutput.write(audioInfo.getData());
            }
        }
    }

    /**
     * Handles a video packet, or a poll when videoInfo is null. The first packet after any status
     * other than 2 or 4 switches to streaming and posts what 1.
     */
    public void onReceiveVideo(final VideoInfo videoInfo) {
        if (videoInfo != null) {
            if (this.status != 2 && this.status != 4) {
                this.status = 2;
                this.postMessage(1, 0, 0, null);
            }
            this.frameTimer.reset();
        }
        // videoStatus is applied after the packet, so it overrides status: -1 gives 5, and 0 gives
        // 7 when the camera has no server index or its server is disabled, otherwise 6. Any value
        // other than 1 gives 6.
        if (this.videoStatus == -1) {
            this.status = 5;
        }
        else if (this.videoStatus == 0) {
            if (this.camera.getIndex() < 0 || !AppSession.getServers().get(this.camera.getIndex()).isEnabled()) {
                this.status = 7;
            }
            else {
                this.status = 6;
            }
        }
        else if (this.videoStatus == 2 || this.videoStatus != 1) {
            this.status = 6;
        }
        // Statuses 1, 5 and 7 point frame at a shared icon, which ownsFrame keeps from being
        // recycled. Status 4 drops the frame reference without recycling it.
        switch (this.status) {
            case 1: {
                this.frame = StreamMesh.icons[0];
                return;
            }
            case 5: {
                this.frame = StreamMesh.icons[1];
                return;
            }
            case 7: {
                this.frame = StreamMesh.icons[2];
                return;
            }
            case 4: {
                this.frame = null;
                return;
            }
            case 2: {
                // A null videoInfo acts as a poll. While streaming, if no frame has arrived for
                // longer than GlState.videoLossTimeout seconds and the view is not frozen, it switches to
                // the failure state.
                if (videoInfo == null) {
                    if (!this.frozen && this.videoLossCheck) {
                        if (this.frameTimer.elapsedSeconds() > GlState.videoLossTimeout) {
                            this.showFailure(false);
                            Logger.debug("StreamMesh", "onReceiveVideo() Video Loss : Handle = " + this.channelId + ", name = " + this.displayName + ", timeout = " + GlState.videoLossTimeout);
                        }
                    }
                    return;
                }
                this.updateFrame(videoInfo);
                Logger.debug("StreamMesh", "onReceiveVideo() DisplaySize width : " + videoInfo.getWidth() + ", height : " + videoInfo.getHeight());
                // Counted for computeFrameRate only after the frame has been handled.
                ++this.frameCount;
            }
            default: {}
        }
    }

    public void setNotice(final String notice) {
    }

    public void setVideoStatus(final int videoStatus) {
        this.videoStatus = videoStatus;
    }

    /**
     * False for no frame and for the static icons that statuses 1, 5 and 7 point frame at: those
     * are shared by every mesh and must not be recycled.
     */
    private boolean ownsFrame() {
        // Membership is checked against every shared icon, so reset and the show methods recycle
        // only bitmaps this mesh allocated.
        return this.frame != null && (StreamMesh.icons == null || !Arrays.asList(StreamMesh.icons).contains(this.frame));
    }

    /**
     * The status is written inside the lock together with the cleared frame. A packet arriving
     * later does not restart streaming, because onReceiveVideo leaves status 4 alone.
     */
    public void showBlank() {
        synchronized (this.frameLock) {
            if (this.ownsFrame()) {
                this.frame.recycle();
            }
            this.frame = null;
            this.status = 4;
        }
        this.postMessage(1, 0, 0, null);
    }

    /**
     * connectionFailed selects the Connection_Failed notice. The video-loss path in onReceiveVideo
     * passes false.
     */
    public void showFailure(final boolean connectionFailed) {
        synchronized (this.frameLock) {
            if (this.ownsFrame()) {
                this.frame.recycle();
            }
            this.frame = null;
        }
        this.status = 1;
        this.fpsCounter.reset();
        if (connectionFailed) {
            synchronized (this.context) {
                this.setNotice(this.context.getText(R.string.Connection_Failed).toString());
            }
        }
        else {
            this.setNotice("");
        }
        this.postMessage(1, 0, 0, null);
    }

    /**
     * Empty or null locations leave displayName as it was, which is an empty string at first.
     */
    public void updateDisplayName() {
        if (this.location == null || this.location.equals("")) {
            return;
        }
        if (this.location != null) {
            this.displayName = this.location;
        }
    }

    /**
     * Moves the status icons to the lower-right corner of the cell or of the page, whichever
     * layout is active.
     */
    public void updateOverlay() {
        this.iconRenderer.updateIconPosition(this.currentRight, this.currentBottom);
    }

    /**
     * frameAge holds seconds since the last frame only while streaming; in every other state
     * it is -1.
     */
    public void draw(final float[] matrix, final float[] viewProjection) {
        // Runs on the GL thread each frame and chooses what to draw from status. A status not
        // handled below draws nothing.
        this.frameAge = -1.0f;
        if (this.status == 2) {
            if (this.frame != null) {
                this.drawFrame(matrix, viewProjection);
                if (this.overlayActive) {
                    // overlayRenderer is created by setOverlay. Turning overlayActive on without
                    // having called setOverlay leaves it null here.
                    this.overlayRenderer.draw(matrix, viewProjection, false, this.rotatedView);
                }
            }
            this.frameAge = this.frameTimer.elapsedSeconds();
            this.iconRenderer.draw(matrix, viewProjection, this.favorite, this.showTime, this.showIcons, this.frameTimer, this.showTitle, false);
            return;
        }
        if (this.status == 0) {
            // lossTimer was restarted by reset(). After 60 seconds in status 0 the owner gets what
            // 19 with cameraId, and the mesh switches to the failure icon.
            if (this.reconnecting && this.lossTimer.elapsedSeconds() > this.timeoutSeconds) {
                this.postMessage(19, 0, 0, this.cameraId);
                this.showFailure(true);
                return;
            }
            // A zoomed mesh draws the spinner as if in a 1x1 grid, matching the page-sized quad.
            if (this.singleCell) {
                StreamMesh.spinner.draw(matrix, viewProjection, this.gridIndex, 1);
                return;
            }
            StreamMesh.spinner.draw(matrix, viewProjection, this.gridIndex, this.gridSize);
        }
        else {
            if (this.status == 4) {
                final int gridSize = this.gridSize;
                return;
            }
            if (this.status == 7) {
                // Element 0 of each iconTextures entry is the texture name. Each status has its
                // own icon: 7 uses entry 2, 5 uses entry 1 and 1 uses entry 0, which match
                // icons[2], icons[1] and icons[0].
                this.drawTexture(StreamMesh.iconTextures[2][0], matrix, viewProjection);
                return;
            }
            if (this.status == 5) {
                this.drawTexture(StreamMesh.iconTextures[1][0], matrix, viewProjection);
                return;
            }
            if (this.status == 1) {
                this.drawTexture(StreamMesh.iconTextures[0][0], matrix, viewProjection);
            }
        }
    }
}
