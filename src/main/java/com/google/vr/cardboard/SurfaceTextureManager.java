package com.google.vr.cardboard;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.google.vr.ndk.base.GvrLayout;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds a list of id-indexed {@link SurfaceTexture}-{@link Surface}-{@link Handler} bundles, and
 * interacts with their internal OpenGL resources.
 *
 * <p>{@link SurfaceTextureBundle} instances contained in this class abide by the following
 * invariants:
 *
 * <ul>
 * <li> The {@link SurfaceTexture} is attached to the current GL context upon construction.
 * <li> A new OpenGL ES texture name is generated for the bundle and is bound to the
 * {@link SurfaceTexture} whenever the {@link SurfaceTexture} becomes attached to the current GL
 * context.
 * </ul>
 */
public class SurfaceTextureManager {

  private static final String TAG = SurfaceTextureManager.class.getSimpleName();

  /**
   * Holds a list of objects necessary to use a {@link SurfaceTexture}, as well as metadata from
   * the {@link SurfaceTexture} itself including timestamp and transformation information.
   */
  private static class SurfaceTextureBundle {
    private final int id;
    private boolean hasNewFrameUnsafe;
    private final Object hasNewFrameLock = new Object();
    private long timestamp;
    private float[] transformMatrix;
    private SurfaceTexture surfaceTexture;
    private int glTextureHandle;
    private ExternalSurfaceCallback surfaceTextureListener;
    private final Object appListenerLock = new Object();
    private volatile boolean isAttachedToGLContext;

    /**
     * Constructs a {@link SurfaceTextureBundle}, and generates an OpenGL ES texture name to which
     * the {@link SurfaceTexture} is attached.
     */
    public SurfaceTextureBundle(int id) {
      this.id = id;
      hasNewFrameUnsafe = false;
      timestamp = 0L;
      transformMatrix = new float[16];
      Matrix.setIdentityM(transformMatrix, 0);
      int[] textures = new int[1];
      GLES20.glGenTextures(textures.length, textures, 0);
      glTextureHandle = textures[0];
      surfaceTexture =
          new SurfaceTexture(glTextureHandle);
      surfaceTexture.setOnFrameAvailableListener(
          new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture frameSurfaceTexture) {
              synchronized (hasNewFrameLock) {
                hasNewFrameUnsafe = true;
              }
              synchronized (appListenerLock) {
                if (surfaceTextureListener != null) {
                  surfaceTextureListener.postOnFrameAvailable();
                }
              }
            }
          });
      isAttachedToGLContext = true;
    }

    /**
     * Attaches the {@link SurfaceTexture} to the current OpenGL ES context by generating a new
     * external texture name and calling {@code attachToGlContext()}.
     */
    public void attachToCurrentGLContext() {
      if (isAttachedToGLContext) {
        Log.e(TAG, "SurfaceTexture with ID " + id + " is already attached to a GL context.");
      } else {
        int[] textures = new int[1];
        GLES20.glGenTextures(textures.length, textures, 0);
        glTextureHandle = textures[0];
        surfaceTexture.attachToGLContext(glTextureHandle);
        synchronized (appListenerLock) {
          isAttachedToGLContext = true;
          if (surfaceTextureListener != null) {
            surfaceTextureListener.postOnAvailable(new Surface(surfaceTexture));
          }
        }
      }
    }

    /**
     * Releases the {@link SurfaceTexture} of this {@link SurfaceTextureBundle}.
     */
    public void destroy() {
      surfaceTexture.release();
    }

    /**
     * Detaches the {@link SurfaceTexture} from the current OpenGL ES context.
     */
    public void detachFromCurrentGLContext() {
      if (!isAttachedToGLContext) {
        Log.e(TAG, "SurfaceTexture with ID " + id + " is already detached from any GL context.");
      } else {
        surfaceTexture.detachFromGLContext();
        glTextureHandle = 0;
        synchronized (appListenerLock) {
          isAttachedToGLContext = false;
        }
      }
    }

    /**
     * Returns the {@link SurfaceTexture}'s OpenGL ES texture handle.
     */
    public int getGlTextureHandle() {
      return glTextureHandle;
    }

    /**
     * Returns this {@link SurfaceTextureBundle}'s {@link SurfaceTexture}.
     */
    public SurfaceTexture getSurfaceTexture() {
      return surfaceTexture;
    }

    /**
     * Returns this bundle's {@link SurfaceTexture} timestamp.
     */
    public long getTimestamp() {
      return timestamp;
    }

    /**
     * Returns this bundle's {@link SurfaceTexture} transformation matrix.
     */
    public float[] getTransformMatrix() {
      return transformMatrix;
    }

    /**
     * Sets a {@link GvrLayout.ExternalSurfaceListener} and a {@link Handler} to be used to signal
     * application listeners.
     */
    public void setExternalSurfaceCallback(ExternalSurfaceCallback surfaceTextureListener) {
      synchronized (appListenerLock) {
        this.surfaceTextureListener = surfaceTextureListener;
        if (isAttachedToGLContext) {
          this.surfaceTextureListener.postOnAvailable(new Surface(surfaceTexture));
        }
      }
    }

    /**
     * Updates the {@link SurfaceTexture} contents with any available new frames, as well as the
     * timestamp and transform matrix.
     *
     * @return {@code true} if a new frame is available and the state was updated, {@code false} if
     * frame state was unchanged.
     */
    public boolean updateSurfaceTexture() {
      // Synchronize updates
      boolean hasNewFrame;
      synchronized (hasNewFrameLock) {
        hasNewFrame = hasNewFrameUnsafe;
        hasNewFrameUnsafe = false;
      }
      if (hasNewFrame) {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transformMatrix);
        timestamp = surfaceTexture.getTimestamp();
      }
      return hasNewFrame;
    }
  }

  /**
   * Holds a list of objects necessary to inform the client application when external Surface
   * availability changes, such as
   *
   * <ul>
   *   <li> A new SurfaceTexture becomes available
   *   <li> A new frame is available
   * </ul>
   */
  private static class ExternalSurfaceCallback {
    // All listener calls are posted to the given handler.
    private final GvrLayout.ExternalSurfaceListener listener;
    private final Handler handler;
    private final Runnable frameAvailableRunnable;

    public ExternalSurfaceCallback(GvrLayout.ExternalSurfaceListener listener,
        Handler eventHandler) {
      this.listener = listener;
      this.handler = eventHandler;
      this.frameAvailableRunnable = new Runnable() {
        @Override
        public void run() {
          listener.onFrameAvailable();
        }
      };
    }

    public void postOnAvailable(final Surface surface) {
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              listener.onSurfaceAvailable(surface);
            }
          });
    }

    public void postOnFrameAvailable() {
      handler.post(frameAvailableRunnable);
    }
  }

  private SurfaceTextureBundle[] surfaceTextureBundleList;
  private ExternalSurfaceCallback[] surfaceTextureCallbacks;
  private AtomicBoolean isInitialized;
  private final Object callbackInitLock = new Object();

  /**
   * Allocates room for a number of {@link SurfaceTextureBundle} objects, which are constructed by
   * {@code initialize()}. Callbacks are stored and delivered when the SurfaceTextures are
   * instantiated.
   *
   * @param surfaceCount The number of {@link SurfaceTextureBundle} objects to manage.
   */
  public SurfaceTextureManager(int surfaceCount) {
    surfaceTextureCallbacks = new ExternalSurfaceCallback[surfaceCount];
    surfaceTextureBundleList = new SurfaceTextureBundle[surfaceCount];
    isInitialized = new AtomicBoolean(false);
  }

  private boolean isValidId(int id) {
    boolean idIsValid = false;
    if (!isInitialized.get()) {
      Log.e(TAG, "Error: external surfaces have not been initialized");
    } else if (id >= surfaceTextureBundleList.length || id < 0) {
      Log.e(TAG, "Error: No Surface with ID: " + id);
    } else {
      idIsValid = true;
    }
    return idIsValid;
  }

  /**
   * Attaches all {@link SurfaceTexture} objects in the list to the current OpenGL ES context.
   */
  public void attachAllToCurrentGLContext() {
    if (isInitialized.get()) {
      for (SurfaceTextureBundle bundle : surfaceTextureBundleList) {
        bundle.attachToCurrentGLContext();
      }
    }
  }

  /**
   * Attaches the {@link SurfaceTextureBundle} corresponding to the given ID to the current OpenGL
   * ES context.
   *
   * @param id ID of the {@link SurfaceTextureBundle} to attach.
   */
  public void attachSurfaceTextureToCurrentGLContext(int id) {
    if (isValidId(id)) {
      surfaceTextureBundleList[id].attachToCurrentGLContext();
    }
  }

  /**
   * Detaches all {@link SurfaceTexture} objects in the control list from the current OpenGL ES
   * context.
   */
  public void detachAllFromCurrentGLContext() {
    if (isInitialized.get()) {
      for (SurfaceTextureBundle bundle : surfaceTextureBundleList) {
        bundle.detachFromCurrentGLContext();
      }
    }
  }

  /**
   * Detaches the {@link SurfaceTextureBundle} corresponding to a given ID from the current OpenGL
   * ES context.
   *
   * @param id ID of the {@link SurfaceTextureBundle} to detach.
   */
  public void detachSurfaceTextureFromCurrentGLContext(int id) {
    if (isValidId(id)) {
      surfaceTextureBundleList[id].detachFromCurrentGLContext();
    }
  }

  /**
   * Returns the {@link SurfaceTexture}'s bound external OpenGL ES texture.
   *
   * @param id ID of the {@link SurfaceTextureBundle} whose texture handle is returned.
   *
   * @return An OpenGL ES external texture handle, or zero on error.
   */
  public int getGLTextureHandle(int id) {
    return isValidId(id) ? surfaceTextureBundleList[id].getGlTextureHandle() : 0;
  }

  /**
   * Returns a {@link Surface} instance corresponding to the ID specified.
   *
   * @param id The ID of the {@link SurfaceTextureBundle} containing the SurfaceTexture corresponding to
   * the {@link Surface} that should be retrieved.
   *
   * @return A {@link Surface} instance, or null if the ID is invalid.
   */
  public Surface getSurface(int id) {
    return isValidId(id) ? new Surface(surfaceTextureBundleList[id].getSurfaceTexture()) : null;
  }

  /**
   * Returns the number of {@link SurfaceTextureBundle} objects being managed.
   */
  public int getSurfaceCount() {
    return surfaceTextureBundleList.length;
  }

  /**
   * Gets the timestamp associated with a {@link SurfaceTexture} instance.
   *
   * @param id ID of the {@link SurfaceTextureBundle} containing the {@link SurfaceTexture} whose
   * timestamp should be retrieved.
   *
   * @return The timestamp of the external {@link SurfaceTexture} frame set using
   * {@code updateSurfaceTexture()}, or zero on error.
   */
  public long getUpdateSurfaceTextureTimestamp(int id) {
    return isValidId(id) ? surfaceTextureBundleList[id].getTimestamp() : 0L;
  }

  /**
   * Gets the transformation matrix associated with the {@link SurfaceTexture} set using
   * {@code updateSurfaceTexture()}.
   *
   * @param id ID of the {@link SurfaceTextureBundle} containing the {@link SurfaceTexture} whose
   * transformation matrix should be retrieved.
   *
   * @return A 16-element float array representing the transformation matrix, or an identity matrix
   * on error.
   */
  public float[] getUpdateSurfaceTextureTransformMatrix(int id) {
    float[] matrix;
    if (isValidId(id)) {
      matrix = surfaceTextureBundleList[id].getTransformMatrix();
    } else {
      matrix = new float[16];
      Matrix.setIdentityM(matrix, 0);
    }
    return matrix;
  }

  /**
   * Initializes the {@link SurfaceTextureBundle} bundles and the {@link Surface} instances.
   */
  public void
  initialize() {
    for (int i = 0; i < surfaceTextureBundleList.length; ++i) {
      surfaceTextureBundleList[i] = new SurfaceTextureBundle(i);
    }
    synchronized (callbackInitLock) {
      isInitialized.set(true);
      for (int i = 0; i < surfaceTextureCallbacks.length; ++i) {
        if (surfaceTextureCallbacks[i] != null) {
          surfaceTextureBundleList[i].setExternalSurfaceCallback(surfaceTextureCallbacks[i]);
        }
      }
    }

  }

  /**
   * Returns whether the managed {@link SurfaceTextureBundle} instances are initialized.
   */
  public boolean isInitialized() {
    return isInitialized.get();
  }

  /**
   * Sets a {@link GvrLayout.ExternalSurfaceListener} to be notified when the {@link SurfaceTexture}
   * is associated with a new external texture or a new frame is available.
   *
   * @param id The ID of the {@link SurfaceTextureBundle} for monitoring.
   * @param listener the {@link GvrLayout.ExternalSurfaceListener} to set; must be non-null.
   * @param listenerHandler the {@link Handler} on which to call the callbacks; must be non-null.
   */
  public void setExternalSurfaceListener(
      int id, GvrLayout.ExternalSurfaceListener listener, Handler listenerHandler) {
    if (id >= surfaceTextureCallbacks.length || id < 0) {
      Log.e(TAG, "Error: Cannot set listener. No Surface with ID: " + id);
    } else {
      if (listener == null || listenerHandler == null) {
        Log.e(
            TAG,
            "Error: Cannot set ExternalSurfaceListener. "
                + "Must provide a non-null ExternalSurfaceListener and Handler.");
      } else {
        ExternalSurfaceCallback callback =
            new ExternalSurfaceCallback(listener, listenerHandler);
        synchronized (callbackInitLock) {
          surfaceTextureCallbacks[id] = callback;
          if (isInitialized.get()) {
            surfaceTextureBundleList[id].setExternalSurfaceCallback(callback);
          }
        }
      }
    }
  }

  /**
   * Shuts down the {@link SurfaceTextureBundle} objects currently being managed.
   */
  public void shutdown() {
    if (isInitialized.getAndSet(false)) {
      for (int i = 0; i < surfaceTextureBundleList.length; ++i) {
        surfaceTextureBundleList[i].destroy();
      }
    }
  }

  /**
   * Updates the {@link SurfaceTexture} contents if stream has any new frames and updates the frame
   * timestamp and transformation matrix.
   *
   * @param id The ID of the {@link SurfaceTextureBundle} for updating.
   *
   * @return {@code true} if a new frame is available and the state was updated, {@code false} if
   * frame state was unchanged, or the ID was invalid.
   */
  public boolean updateSurfaceTexture(int id) {
    return isValidId(id) ? surfaceTextureBundleList[id].updateSurfaceTexture() : false;
  }
}
