/*
 * Reads GL_MAX_TEXTURE_SIZE once per process and caches it in a static field. To do so it creates
 * a temporary EGL14 display, an ES2 context and a 1x1 pbuffer, makes them current, queries the
 * limit and tears them down. Any failure along the way, including a thrown error, falls back to
 * 2048.
 */
package com.obvilor.noodlenews.common;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

public class Utils {
    /**
     * Used where the GL limit can't be read, for instance with no GL driver.
     */
    public static final int DEFAULT_MAX_TEXTURE_SIZE = 2048;

    /**
     * 0 means not read yet. readMaxTextureSize never returns 0 or less, so the read happens at
     * most once.
     */
    private static int maxTextureSize = 0;

    /**
     * The device's largest GL texture size, read once through a throwaway EGL context.
     */
    public static synchronized int getMaxTextureSize() {
        if (maxTextureSize <= 0) {
            maxTextureSize = readMaxTextureSize();
        }
        return maxTextureSize;
    }

    private static int readMaxTextureSize() {
        int[] size = new int[1];
        try {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // Config and context calls need an initialized display; eglInitialize writes the major
            // and minor version into version[0] and version[1].
            if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                return DEFAULT_MAX_TEXTURE_SIZE;
            }
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            int[] configAttributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            // Asks for one config that can render ES2; if none is found, no context is made and
            // size stays 0.
            if (EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
                int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
                int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
                EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttributes, 0);
                // glGetIntegerv needs a current context, and the pbuffer exists only so that one
                // can be made current; the context is released before it is destroyed.
                if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
                    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                }
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
            }
            EGL14.eglTerminate(display);
        } catch (Throwable e) {
            // no GL here
        }
        // A query that left 0, for instance after eglMakeCurrent failed, also gives the default.
        return size[0] > 0 ? size[0] : DEFAULT_MAX_TEXTURE_SIZE;
    }
}
