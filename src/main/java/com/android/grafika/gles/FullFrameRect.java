package com.android.grafika.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a {@link Texture2dProgram}.
 */
public class FullFrameRect {
    // corners in strip order: bottom left, bottom right, top left, top right
    private static final FloatBuffer POSITIONS = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer TEX_COORDS = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    private static FloatBuffer floats(float... values) {
        final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public int createTextureObject() {
        return program.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        program.draw(textureId, texMatrix, POSITIONS, TEX_COORDS);
    }

    /**
     * @param doEglCleanup whether to delete the GL program too (needs its EGL context current)
     */
    public void release(boolean doEglCleanup) {
        if (program != null) {
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }
}
