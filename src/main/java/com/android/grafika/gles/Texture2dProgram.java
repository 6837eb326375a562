/*
 * Links a program of two shaders, which needs a current GL context, then looks up its attribute
 * and uniform locations once. createTextureObject makes an external texture for a SurfaceTexture
 * to fill, and draw binds that texture and the transform matrix, draws a four-vertex strip and
 * restores GL state. release deletes the program in the same context.
 */
package com.android.grafika.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GL program that draws an external (camera) texture, its coordinates transformed by the
 * SurfaceTexture's matrix.
 */
public class Texture2dProgram {

    /**
     * The constructor builds the same program whatever value is passed.
     */
    public enum ProgramType {
        TEXTURE_EXT
    }

    /**
     * Positions pass through unchanged; texture coordinates arrive as two floats, so GL fills z
     * with 0 and w with 1, which makes the matrix's translation column apply before xy is taken.
     */
    private static final String VERTEX_SHADER = ""
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";

    /**
     * samplerExternalOES needs the extension line, and the texture it reads must be bound to
     * GL_TEXTURE_EXTERNAL_OES, as draw does.
     */
    private static final String FRAGMENT_SHADER_EXT = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Zero after release().
     */
    private int program;
    private final int aPosition, aTexCoord, uTexMatrix;

    public Texture2dProgram(ProgramType type) {
        // Each compile throws with the shader's info log if compiling fails, so link runs only on
        // two compiled shaders.
        final int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        final int fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_EXT);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        final int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Attached shaders stay alive until the program is deleted, so deleting them here just
        // frees them together with the program later.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (status[0] != GLES20.GL_TRUE) {
            final String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("GL 程序链接失败：" + log);
        }
        // glGetAttribLocation and glGetUniformLocation return -1 for a name the linked program
        // lacks.
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    private static int compile(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            final String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("着色器编译失败：" + log);
        }
        return shader;
    }

    /**
     * External textures allow no mipmaps and no repeat wrapping, so the filters are LINEAR and
     * both axes clamp to edge.
     */
    public int createTextureObject() {
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Draws the texture with a four-vertex triangle strip (x, y pairs for position and texture).
     */
    void draw(int textureId, float[] texMatrix, FloatBuffer positions, FloatBuffer texCoords) {
        GLES20.glUseProgram(program);
        // Unit 0 is active, and sTexture is never set, so it keeps its default value of 0 and
        // samples that unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // GLES 2 requires transpose to be false; the array is read as a column-major 4x4 matrix.
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(aPosition);
        // Stride 8 bytes is two 4-byte floats per vertex, matching the x, y pairs.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 8, positions);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        // Four strip vertices form two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the arrays and unbinding the texture and program leaves no state behind for
        // other GL code on this context.
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Needs this program's context current; program becomes 0 so nothing refers to the deleted
     * name.
     */
    public void release() {
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
