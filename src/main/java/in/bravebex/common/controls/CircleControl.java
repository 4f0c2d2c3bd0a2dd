/*
 * Draws a solid, tinted ellipse that fills the control's width and height, and hit-tests against a
 * circle. updateVertexBuffer builds a triangle fan from a center point plus a ring of edge points.
 * draw sends that fan with a flat color whose alpha follows the control. initialize compiles the
 * single-color shader and stores the locations that draw uses.
 */
package in.bravebex.common.controls;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.components.Ray;
import in.bravebex.common.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CircleControl extends Control
{
	private int mPositionParam = -1;
	private int mMVPParam = -1;
	private int mTintParam = -1;

	private float[] color = new float[] { 0.0f, 0.3398f, 0.9023f, 1.0f };

	/**
	 * Checks a point against a circle of radius 0.5 centered at (0.5, 0.5) by comparing the
	 * squared distance with 0.25. For example, (0.9, 0.5) gives 0.16 and passes, while (0.9, 0.9)
	 * gives 0.32 and fails.
	 */
	private static boolean isInsideCircle(double x, double y) {
		double dx = 0.5 - x;
		double dy = 0.5 - y;
		return (dx * dx) + (dy * dy) <= 0.25;
	}

	public void setColor(float r, float g, float b) {
		color[0] = r;
		color[1] = g; 
		color[2] = b;
	}

	@Override
	public void updateVertexBuffer() {
		int count = 100;
		// One center vertex plus 100 ring vertices, 3 floats each, make 303 floats.
		float[] vertices = new float[(3 * count + 1) + 2];

		float w = getWidth() / 2.0f;
		float h = getHeight() / 2.0f;

		// center point of the triangle fan
		int pos = 0;
		vertices[pos++] = w;
		vertices[pos++] = h;
		vertices[pos++] = 0.0f;

		for (int i = 0; i < count; i++) {
			// Dividing by count - 1 makes the last angle exactly 2π, which repeats the first ring
			// point so the fan closes.
			double x = ((double)i / (count-1)) * 2 * Math.PI;	// from 0 to 2 * pi

			// The radii are half the width and half the height, offset so the shape spans 0 to the
			// width and 0 to the height.
			vertices[pos++] = (float)(w * Math.cos(x)) + w;
			vertices[pos++] = (float)(h * Math.sin(x)) + h;
			vertices[pos++] = 0;
		}

		if (vertexBuffer == null) {
			vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		} else {
			vertexBuffer.clear();
		}
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}

	@Override
	public void draw(float[] parentTransformMatrix, float[] viewMatrix, float[] projectionMatrix) {
		super.draw(parentTransformMatrix, viewMatrix, projectionMatrix);

		if (!isShown() || getAlpha() < 0.01f || shaderProgram == -1) {
			return;
		}

		GLES20.glUseProgram(shaderProgram);
		GLUtils.checkGlError("glUseProgram");

		GLES20.glEnableVertexAttribArray(mPositionParam);
		GLUtils.checkGlError("mPositionParam");

		Matrix.multiplyMM(modelMatrix, 0, parentTransformMatrix, 0, getMatrix(), 0);
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);

		GLES20.glVertexAttribPointer(mPositionParam, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

		GLES20.glUniformMatrix4fv(mMVPParam, 1, false, mvpMatrix, 0);

		// The color's alpha follows the control's alpha on every frame.
		color[3] = getAlpha();
		GLES20.glUniform4fv(mTintParam, 1, color, 0);

		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_BLEND);

		// The vertex count comes from the buffer size: 303 / 3 = 101.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexBuffer.capacity() / 3);
		GLUtils.checkGlError("drawing rectangle");
	}

	@Override
	public boolean hitTest(float[] transformMatrix, Ray ray) {
		if (isEnabled() && isShown() && transformMatrix != null) {
			Vector3d intersectPoint = intersect(transformMatrix, ray);
			// A hit needs a non-negative z at the intersection as well as a point inside the
			// circle.
			return intersectPoint.z >= 0 && isInsideCircle(intersectPoint.x, intersectPoint.y);
		}
		return false;
	}

	@Override
	public void initialize() {
		super.initialize();

		String vertexShaderCode =
			"uniform mat4 u_MVP;\n" +
			"uniform vec4 u_Tint;\n" +
			"attribute vec4 a_Position;\n" +
			"varying vec4 v_Color;\n" +
			"void main() {\n" +
			"    v_Color = u_Tint;\n" +
			"    gl_Position = u_MVP * a_Position;\n" +
			"}";

		String fragmentShaderCode =
			"precision mediump float;\n" +
			"varying vec4 v_Color;\n" +
			"void main() {\n" +
			"   gl_FragColor = v_Color;\n" +
			"}";

		createProgram(vertexShaderCode, fragmentShaderCode);

		mMVPParam = GLES20.glGetUniformLocation(shaderProgram, "u_MVP");
		mPositionParam = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
		mTintParam = GLES20.glGetUniformLocation(shaderProgram, "u_Tint");

		needsLayout = false;
	}

	@Override
	public void release() {
		super.release();
	}
}
