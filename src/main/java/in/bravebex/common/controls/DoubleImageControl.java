/*
 * Draws a textured quad that shows two images split at a movable texture x coordinate. Textures
 * come either from two SharedTexture objects, which take precedence, or from two bitmaps uploaded
 * by setBitmaps. Each frame, draw resolves the two ids, skips the frame if either is -1, and binds
 * them to texture units 0 and 1. The fragment shader compares each fragment's texture x with
 * u_Progress to choose which image to sample, so setProgress moves the split without rebuilding
 * anything. The GL calls in setBitmaps, draw and release need the GL context to be current on the
 * calling thread.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.opengl.GLUtils;

public class DoubleImageControl extends Control {

        private int positionHandle = -1;

        private int tintHandle = -1;
        private int texCoordHandle = -1;
        private int textureHandle = -1;
        private int texture2Handle = -1;
        private int progressHandle = -1;

        private int mvpHandle = -1;

        private int[] textureIds = null;
        private SharedTexture[] sharedTextures = null;

        private float[] tintColor = {1f, 1f, 1f, 1f};

        /**
         * The split in texture x. At 0 every fragment samples the first image, while 0.3 shows the
         * second image over x below 0.3 and the first over the rest.
         */
        private float progress = 0;
        /**
         * Set once setBitmaps has run, or, with shared textures, whenever the first shared texture
         * returns an id other than -1.
         */
        private boolean texturesReady = false;

    public void setProgress(float progress) {
        this.progress = progress;
    }

        public void setBitmaps(Bitmap original, Bitmap selected) {
            // Deletes the earlier textures before making new ones, so repeated calls do not keep
            // the old GL textures alive.
            if(this.textureIds!=null)
            {
                GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
                textureIds = null;
            }
            textureIds = new int[2];
            // A null or recycled bitmap leaves its slot at 0, while texturesReady is still set
            // below.
            if (original != null && !original.isRecycled())
                textureIds[0] = GLUtils.createTexture(original);
            if (selected != null && !selected.isRecycled())
                textureIds[1] = GLUtils.createTexture(selected);
            texturesReady = true;
        }

        public void setSharedTextures(SharedTexture texture, SharedTexture texture2) {
            // Only references are stored here; release drops them without deleting their GL
            // textures.
            this.sharedTextures = new SharedTexture[2];
            sharedTextures[0] = texture;
            sharedTextures[1] = texture2;
        }

        @Override
        public void draw(float[] parentMatrix, float[] projectionMatrix, float[] viewMatrix) {
            super.draw(parentMatrix, projectionMatrix, viewMatrix);

            int texId2 = -1;
            int texId = -1;
            // uploadTexture is called on every draw and its result is used directly as the texture
            // id.
            if (sharedTextures != null) {
                texId = sharedTextures[0].uploadTexture();
                texId2 = sharedTextures[1].uploadTexture();
                this.texturesReady = texId != -1;
            }
            else if(this.texturesReady){
                texId = textureIds[0];
                texId2 = textureIds[1];
            }

            if (!isShown() || getAlpha() < 0.01f || shaderProgram == -1 || texId2 == -1 || texId == -1)
                return;


            GLES20.glUseProgram(shaderProgram);
            GLUtils.checkGlError("glUseProgram, mShaderId: " + shaderProgram);

            GLES20.glEnableVertexAttribArray(positionHandle);
            GLUtils.checkGlError("mPositionParam");

            // Texture coordinates are two floats per vertex, which gives a stride of 8 bytes.
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(texCoordHandle);

            Matrix.multiplyMM(modelMatrix, 0, parentMatrix, 0, getMatrix(), 0);
            Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);

            GLES20.glVertexAttribPointer(positionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    0, vertexBuffer);


            GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

            tintColor[3] = getAlpha();
            GLES20.glUniform4fv(this.tintHandle, 1, tintColor, 0);
            // The progress is sent every frame, so the latest setProgress value shows on the next
            // draw.
            GLES20.glUniform1f(this.progressHandle, this.progress);

            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);

            // Unit 0 carries the first image and unit 1 the second; each sampler uniform receives
            // its unit number, not a texture id.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
            GLES20.glUniform1i(textureHandle, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId2);
            GLES20.glUniform1i(texture2Handle, 1);
            // Four vertices in a strip form the quad as two triangles.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // The texture-coordinate array is disabled after drawing so it is not left enabled
            // when other controls draw.
            GLES20.glDisableVertexAttribArray(texCoordHandle);


            GLUtils.checkGlError("drawing image");
        }

        @Override
        public void initialize() {
            super.initialize();

            // In the fragment shader, texture x at or above u_Progress samples u_Texture, and x
            // below it samples u_Texture2.
            this.createProgram("uniform mat4 u_MVP;\n"
                                    + "uniform vec4 u_Tint;\n"
                                    + "attribute vec4 a_Position;\n"
                                    + "attribute vec2 a_Texture;\n"
                                    + "varying vec4 v_Color;\n"
                                    + "varying vec2 texCoord;\n"
                                    + "void main() {\n"
                                    + "    v_Color = u_Tint;\n"
                                    + "    texCoord = a_Texture;\n"
                                    + "    gl_Position = u_MVP * a_Position;\n"
                                    + "}",
                            "precision mediump float;\n"
                                    + "varying vec4 v_Color;\n"
                                    + "uniform sampler2D u_Texture, u_Texture2;\n"
                                    + "uniform float u_Progress;\n"
                                    + "varying vec2 texCoord;\n"
                                    + "void main() {\n"
                                    + "   if(texCoord.x >= u_Progress)\n"
                                    + "       gl_FragColor = v_Color*texture2D(u_Texture, texCoord);\n"
                                    + "   else\n"
                                    + "       gl_FragColor = v_Color*texture2D(u_Texture2, texCoord);\n"
                                    + "}");
            this.positionHandle = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
            this.texCoordHandle = GLES20.glGetAttribLocation(shaderProgram, "a_Texture");
            this.textureHandle = GLES20.glGetUniformLocation(shaderProgram, "u_Texture");
            this.texture2Handle = GLES20.glGetUniformLocation(shaderProgram, "u_Texture2");
            this.progressHandle = GLES20.glGetUniformLocation(shaderProgram, "u_Progress");
            this.mvpHandle = GLES20.glGetUniformLocation(shaderProgram, "u_MVP");
            tintHandle = GLES20.glGetUniformLocation(shaderProgram, "u_Tint");
            GLUtils.checkGlError("init");
        }

        @Override
        public void release() {
            // Shared textures are only dereferenced, while this control's own textures are deleted
            // before the base class releases the rest.
            sharedTextures = null;
            if (textureIds != null) {
                GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
            }
            textureIds = null;


            super.release();
        }
}
