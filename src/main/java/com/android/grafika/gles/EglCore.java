/*
 * Sets up EGL once in the constructor and keeps the display, the chosen config and the context
 * until release(). WindowSurface reaches the package-private methods to create, bind, swap,
 * time-stamp and destroy surfaces, each with this display and context. Every setup failure throws
 * a RuntimeException, so a constructed object always holds a live context.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL display with one OpenGL ES 2 context (RGBA8888), optionally shared with another context
 * and, with FLAG_RECORDABLE, able to draw into a MediaCodec input surface. Window surfaces made
 * from it draw with that context.
 */
public final class EglCore {
    public static final int FLAG_RECORDABLE = 0x01;

    // EGL_ANDROID_recordable
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;

    public EglCore(EGLContext sharedContext, int flags) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        final int[] version = new int[2];
        // eglInitialize writes the EGL major version into version[0] and the minor into
        // version[1]; a missing display or a failed start throws at once.
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("EGL 初始化失败");
        }
        final boolean recordable = (flags & FLAG_RECORDABLE) != 0;
        // EGL reads attributes in pairs up to the first EGL_NONE, so when not recordable the pair
        // becomes EGL_NONE, 1 and ends the list there, leaving the RGBA8888 and ES2 pairs only.
        final int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        // Only one config is asked for, and configs[0] stays null when nothing matches, which the
        // check below catches.
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || configs[0] == null) {
            throw new RuntimeException("没有合适的 EGL 配置");
        }
        config = configs[0];
        // The client version 2 matches EGL_OPENGL_ES2_BIT in the config; passing a shared context
        // lets both contexts see the same textures.
        context = EGL14.eglCreateContext(display, config, sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // eglGetError reports only the latest EGL call, so check() has to run straight after the
        // call it covers.
        check("eglCreateContext");
    }

    EGLSurface createWindowSurface(Object surface) {
        final EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, new int[]{EGL14.EGL_NONE}, 0);
        check("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("eglCreateWindowSurface 失败");
        }
        return eglSurface;
    }

    void makeCurrent(EGLSurface surface) {
        // The same surface is bound for drawing and reading.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent 失败");
        }
    }

    boolean swapBuffers(EGLSurface surface) {
        // Returns false on failure instead of throwing, leaving the choice to the caller.
        return EGL14.eglSwapBuffers(display, surface);
    }

    void setPresentationTime(EGLSurface surface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
    }

    void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    /**
     * Unbinds first so the context is no longer current when destroyed; afterwards display is
     * EGL_NO_DISPLAY, so a second call skips the EGL calls. Window surfaces are not destroyed
     * here; releaseSurface does that.
     */
    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }

    private static void check(String call) {
        final int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(call + ": EGL 错误 0x" + Integer.toHexString(error));
        }
    }
}
