package com.android.grafika.gles;

import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface over an Android Surface, drawn with the EglCore's context.
 */
public class WindowSurface {
    private final EglCore eglCore;
    private final Surface surface;
    private final boolean releaseSurface;
    private EGLSurface eglSurface;

    /**
     * @param releaseSurface whether release() also releases the Surface
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        this.eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    // 下一帧的时间戳（纳秒），在 swapBuffers 之前设置
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public void release() {
        if (eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = null;
        }
        if (releaseSurface && surface != null) {
            surface.release();
        }
    }
}
