package com.solrebex.tsm;

import android.util.DisplayMetrics;
import android.view.Display;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Renders one RGB565 frame as a textured quad inside a sub-rectangle of the GL surface, using
 * normalized device coordinates.
 */
public class ViewPort {
  private static final int VERTS = 4;
  private static boolean isDebug = true;
  QualityScale scale = new QualityScale();
  TextView videoStat = new TextView();
  Display mDisplay = null;
  DisplayMetrics mDisplayMetrics = new DisplayMetrics();

  int isPreview = 0;
  private boolean needReconfigure = true; // Defaults on creation
  private boolean needRedraw = false;
  private boolean textureFilled = false;

  private int frameWidth;
  private int frameHeight;
  // Main buffer for rgb565 rendering
  private int frameStride;
  private ByteBuffer frameData;
  private int frameAllocatedSize;
  private int frameFormat = 8;
  private int fullWidth = -1;
  private int fullHeight = -1;
  private int viewX;
  private int viewY;
  private int viewWidth;
  private int viewHeight;
  private int texID = -1;
  private int displayMetrics = 0;
  private FloatBuffer vertexBuffer;
  private FloatBuffer texBuffer;

  private ShortBuffer indexBuffer;

  {
    // Buffers hold more than one quad needs: 8 floats (32 bytes) of coordinates and 4 shorts (8
    // bytes) of indices. Native order is required because GL reads these bytes directly.
    ByteBuffer vbb = ByteBuffer.allocateDirect(128);
    vbb.order(ByteOrder.nativeOrder());
    vertexBuffer = vbb.asFloatBuffer();

    ByteBuffer tbb = ByteBuffer.allocateDirect(128);
    tbb.order(ByteOrder.nativeOrder());
    texBuffer = tbb.asFloatBuffer();

    ByteBuffer ibb = ByteBuffer.allocateDirect(64);
    ibb.order(ByteOrder.nativeOrder());
    indexBuffer = ibb.asShortBuffer();
  }

  interface VPListener {
    public void updateSize(int x2, int y2);

    public void updateFrame();
  }

  private VPListener listener;

  private ViewPort() {

  }

  public void setDisplay(Display display) {
    mDisplay = display;
    mDisplay.getMetrics(mDisplayMetrics);
  }

  static public ViewPort externalCreateViewport() {
    Logging.LogDebugPrint(isDebug, "ViewPort: externalCreateViewport()");
    ViewPort res;
    res = new ViewPort();
    return res;
  }

  public void ForceReconfigure() {
    // Force reconfiguration of viewport on the next draw
    needReconfigure = true;
  }

  /**
   * Frame sizes of zero or less keep the current buffer. The view rectangle is always updated, and
   * the listener gets its right and bottom edges.
   */
  public void externalResize(int x, int y, int viewW, int viewH, int frameW, int frameH) {
    Logging.LogDebugPrint(isDebug, "ViewPort: externalResize() - view (%d, %d) %dx%d, frame %dx%d",
            x, y, viewW, viewH, frameW, frameH);

    if (frameH > 0 && frameW > 0)
      makeBuffer(frameW, frameH);

    resizeView(x, y, viewW, viewH);

    if (listener != null)
      listener.updateSize(x + viewW, y + viewH);

  }

  // Private reallocate buffers if size has changed
  // and we have non-null non-zero-sized
  private synchronized void makeBuffer(int frameW, int frameH) {
    // If size has changed then reallocate
    if (frameW != frameWidth || frameH != frameHeight) {
      // Synchronized with the external getters so a reader never sees dimensions that don't match
      // frameData.
      frameWidth = frameW;
      frameHeight = frameH;
      // RGB565 uses 2 bytes per pixel, so a 320-pixel row is 640 bytes.
      frameStride = frameWidth * 2;

      // Allocate linear data buffer
      int sizeToAlloc = frameStride * frameHeight;
      // Check that we have enough
      if (frameData == null || sizeToAlloc > frameAllocatedSize) {
        // The buffer only grows; a smaller frame reuses the larger allocation.
        frameAllocatedSize = sizeToAlloc;
        // 4 extra bytes for the checkmark
        frameData = ByteBuffer.allocateDirect(frameAllocatedSize + 4);

        Logging.LogDebugPrint(isDebug, "MAKE_BUFFER allocation " + frameAllocatedSize);
      }
      // The checkmark goes right after the last pixel byte. It is always inside capacity, which is
      // at least sizeToAlloc plus 4.
      frameData.order(ByteOrder.nativeOrder());
      frameData.position(0);
      // Write checkmark
      frameData.putInt(sizeToAlloc, 0xdeaddead);

      needReconfigure = true;
    }
  }

  private void resizeView(int x, int y, int viewW, int viewH) {
    if (x != viewX || y != viewY || viewW != viewWidth || viewH != viewHeight) {
      viewX = x;
      viewY = y;
      viewWidth = viewW;
      viewHeight = viewH;
      // Assume we have full size, too
      if (fullWidth == -1 && fullHeight == -1) {
        // Until setFullSize is called, the surface is taken to be the first view size, so the view
        // spans all of NDC.
        fullWidth = viewWidth;
        fullHeight = viewHeight;
      }

      needReconfigure = true;
    }
  }

  void setFullSize(int w, int h) {
    fullWidth = w;
    fullHeight = h;
    needReconfigure = true;
  }

  /**
   * Returns the view's right and bottom edges, not fullWidth and fullHeight.
   */
  int[] getFullSize() {
    return new int[] { viewX + viewWidth, viewY + viewHeight };
  }

  // Draws the frame texture; returns false if this frame had to be reconfigured
  boolean renderViewport(GL11 gl, int w, int h) {
    // If dimensions not correct or zero, draw nothing
    if (frameWidth == 0 || frameHeight == 0)
      return true;

    // If full dimensions changed, update
    if (w != fullWidth || h != fullHeight) {
      // A surface size change forces a reconfigure on this same call.
      setFullSize(w, h);
    }
    boolean result = true;
    // Any call that runs reconfigure returns false, even when it succeeds.
    if (needReconfigure) {
      // Also we need to redraw even static frame now
      // After reconfigure
      needRedraw = true;
      // Reconfigure reallocates empty texture storage, so the frame must be uploaded again.
      reconfigure(gl);
      result = false;
      // Skip drawing if reconfiguration did not succeed
      if (needReconfigure)
        return result;
    }

    // If texture is defined
    if (texID != -1)

      // If static frame (image) and image is already uploaded, do nothing
      if (needRedraw || textureFilled)
      {
        // Bind once
        gl.glBindTexture(GL11.GL_TEXTURE_2D, texID);
        checkGlError(gl);

        if (needRedraw) {
          // Replaces only the frame-sized corner, since after the fallback the texture may be
          // larger than the frame.
          gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, frameWidth, frameHeight,
                  GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, frameData);
          // On failure needRedraw stays set, so the upload is retried on the next call.
          if (!checkGlError(gl))
            return result;

          // Do not redraw until updateFrame or rotation
          needRedraw = false;
          textureFilled = true;
        }

        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);

        // Indices 0..3 as a strip give two triangles covering the quad.
        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, VERTS, GL10.GL_UNSIGNED_SHORT,
                indexBuffer);
        checkGlError(gl);

        gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        checkGlError(gl);

        // Show viewStatus if needed
        videoStat.draw(gl);

        // Show video scale if needed
        scale.draw(gl);
      }
    return result;
  }

  void reconfigure(GL11 gl) {
    Logging.LogDebugPrint(isDebug, "ViewPort: reconfigure()");
    // Prevents division by zero in the NDC mapping. needReconfigure stays set, so the next render
    // retries.
    if (frameWidth == 0 || frameHeight == 0 || fullWidth == 0 || fullHeight == 0) {
      Logging.LogDebugPrint(isDebug, "ViewPort: reconfigure() - width or height is zero");
      return;
    }

    // Generate texture id if was not created so far
    if (texID == -1) {
      int[] textures = new int[1];
      gl.glGenTextures(1, textures, 0);
      if (!checkGlError(gl))
        return;
      texID = textures[0];
    }

    // Convert coordinates to -1..1 zone
    // And flip y
    float left = -1 + (float) viewX / (float) fullWidth * 2;
    // Pixels to NDC with y flipped. With viewX 0, viewWidth 320 and fullWidth 640, left is -1 and
    // right is 0. With viewY 0, viewHeight 240 and fullHeight 480, top is 1 and bottom is 0.
    float top = 1 - (float) viewY / (float) fullHeight * 2;
    float right = -1 + (float) (viewX + viewWidth) / fullWidth * 2;
    float bottom = 1 - (float) (viewY + viewHeight) / fullHeight * 2;
    Logging.LogDebugPrint(isDebug, "ViewPort : RECONF %d %d %d %d %d %d", viewX, viewY, viewWidth,
            viewHeight, fullWidth, fullHeight);
    Logging.LogDebugPrint(isDebug, "ViewPort : RECONF %f %f %f %f", left, right, top, bottom);

    // Make vertex buffers
    float coords[] = {left, top, right, top, left, bottom, right, bottom};

    // Strip order is top-left, top-right, bottom-left, bottom-right.
    vertexBuffer.position(0);
    vertexBuffer.put(coords);

    // Texture coordinates, full texture by default
    float xTexcoord = 1f;
    float yTexcoord = 1f;

    gl.glBindTexture(GL11.GL_TEXTURE_2D, texID);
    // Check that size is ok
    checkGlError(gl);
    // Allocates storage without data; pixels arrive through glTexSubImage2D in renderViewport.
    gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, frameWidth, frameHeight, 0, GL10.GL_RGB,
            GL10.GL_UNSIGNED_SHORT_5_6_5, null);

    // Check if we should clp2 and try again
    if (!checkGlError(gl)) {
      // Retry with sizes from Utils.clp2 when the exact frame size is rejected.
      int newFrameWidth = Utils.clp2(frameWidth);
      int newFrameHeight = Utils.clp2(frameHeight);
      gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, newFrameWidth, newFrameHeight, 0,
              GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, null);
      if (!checkGlError(gl))
        return;

      // Now use texture fill - no simple scaling of full texture
      xTexcoord = (float) frameWidth / (float) newFrameWidth;
      yTexcoord = (float) frameHeight / (float) newFrameHeight;
    }

    // After the fallback, texcoords shrink to the frame's share of the texture so padding is not
    // sampled.
    float texcoords[] = {0, 0, xTexcoord, 0, 0, yTexcoord, xTexcoord, yTexcoord};
    texBuffer.put(texcoords);

    for (int i = 0; i < 4; i++)
      indexBuffer.put((short) i);
    // Rewind buffers
    vertexBuffer.position(0);
    // The puts above leave positions at the end; GL must read from 0.
    texBuffer.position(0);
    indexBuffer.position(0);

    if (mDisplay != null) {
      // Clamps to the display width after vertexBuffer was filled, so this moves only the scale
      // and status overlays.
      float display_right = -1 + (float) mDisplay.getWidth() / fullWidth * 2;
      if (right > display_right)
        right = display_right;
      float display_left = right - (float) mDisplay.getWidth() / fullWidth * 2;
      if (left < display_left)
        left = display_left;
    }

    gl.glTexParameterx(GL11.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
    gl.glTexParameterx(GL11.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    checkGlError(gl);
    gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
    gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    checkGlError(gl);

    // Init sub-views with NDC viewport coords
    scale.InitScale(right, top, fullWidth, fullHeight);
    videoStat.SetPosition(gl, left, top, fullWidth, fullHeight);

    // Reset flag - no reconfiguration needed
    needReconfigure = false;
    // The new storage is empty; nothing is drawn until needRedraw causes an upload.
    textureFilled = false;
  }

  void release() {

  }

  public synchronized Object externalGetBuffer() {
    return frameData;
  }

  public synchronized int externalGetFormat() {
    return frameFormat;
  }

  public synchronized int externalGetFrameWidth() {
    return frameWidth;
  }

  public synchronized int externalGetFrameStride() {
    return frameStride;
  }

  public synchronized int externalGetFrameHeight() {
    return frameHeight;
  }

  public void externalSetCallQuality(int qualityLevel) {

    scale.SetLevel(qualityLevel);
  }

  public void externalSetViewText(String[] statusMessage) {
    videoStat.SetText(statusMessage, mDisplayMetrics);
  }

  void externalUpdateRemoteFrame() {
    // This means static image has been changed
    // We must redraw it on the next render
    needRedraw = true;
  }

  /**
   * Reads one pending GL error flag and returns true only for GL_NO_ERROR.
   */
  private boolean checkGlError(GL11 gl) {
    int error;
    boolean ok = false;
    error = gl.glGetError();
    if (error != GL11.GL_NO_ERROR)
      Logging.LogDebugPrint(isDebug, "R:OGLES error %d", error);
    else
      ok = true;
    return ok;
  }

  /**
   * rl must be non-null; it is called at once with the view's current right and bottom edges.
   */
  void SetListener(VPListener rl) {
    listener = rl;
    listener.updateSize(viewX + viewWidth, viewY + viewHeight);
  }
}
