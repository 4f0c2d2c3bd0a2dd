package in.bravebex.common.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import in.bravebex.common.framework.Utilities;
import in.bravebex.common.utils.HLog;

public final class GLUtils {
    private static final String TAG = "GLUtils";

    private GLUtils() {
    }

    /** Logs, and clears, the GL error left by op; never throws. */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            HLog.error(TAG, op + ": glError " + error);
        }
    }

    public static void clearGlErrors() {
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            // drained
        }
    }

    public static int compileShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            HLog.error(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** A new 2D texture holding the bitmap, which stays the caller's. */
    public static int createTexture(Bitmap bitmap) {
        final int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError("createTexture");
        return ids[0];
    }

    /** A new external (video) texture, left bound for the caller's parameters. */
    public static int genTexture() {
        final int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0]);
        return ids[0];
    }

    /**
     * The step that brings current towards target (radians) so that it lags by at most damping:
     * zero while the two are within damping of each other.
     */
    public static float dampAngle(float current, float target, float damping) {
        final float delta = Utilities.nearestAngle(current, target);
        if (Math.abs(delta) <= damping) {
            return 0f;
        }
        return delta - Math.signum(delta) * damping;
    }
}
