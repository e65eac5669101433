/*
 * Implements every EGL10 call in plain Java with no native library behind it. Initialisation,
 * termination, waits and thread release report success. Choosing configurations, creating and
 * binding contexts or surfaces, and swapping buffers fail or return the EGL_NO_CONTEXT,
 * EGL_NO_SURFACE and EGL_NO_DISPLAY constants. GL setup code run in tests therefore gets through
 * its setup and teardown calls but never obtains a usable configuration, context or surface.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL driver in tests. Robolectric loads javax.microedition.khronos.egl
 * outside its sandbox, so the framework's EGLImpl there would call its native library, which the
 * JVM lacks. This one answers as a display with no configurations and no surfaces.
 */
public class EGLImpl implements EGL10 {
    /**
     * Choosing fails outright, so a caller gets no matching configuration and its configs array is
     * left as it was.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] num) { return false; }
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return false; }
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) { return EGL_NO_CONTEXT; }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) { return EGL_NO_SURFACE; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) { return EGL_NO_SURFACE; }
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) { return EGL_NO_SURFACE; }
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return false; }
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return false; }
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return false; }
    /**
     * The only query that hands back data: it reports a count of zero through num[0]. This agrees
     * with eglChooseConfig finding nothing. A null num is skipped rather than written.
     */
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] num) {
        if (num != null) num[0] = 0;
        return true;
    }
    public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
    public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
    public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
    public EGLDisplay eglGetDisplay(Object display) { return EGL_NO_DISPLAY; }
    /**
     * Reports success for every call, so a caller that checks the error after a false result still
     * reads EGL_SUCCESS.
     */
    public int eglGetError() { return EGL_SUCCESS; }
    /**
     * Succeeds without touching the version array, so its entries keep whatever values the caller
     * put there.
     */
    public boolean eglInitialize(EGLDisplay display, int[] version) { return true; }
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return false; }
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
    /**
     * An empty string for every name, so vendor, version or extension lookups find nothing to
     * match.
     */
    public String eglQueryString(EGLDisplay display, int name) { return ""; }
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return false; }
    public boolean eglTerminate(EGLDisplay display) { return true; }
    public boolean eglWaitGL() { return true; }
    public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
    public boolean eglReleaseThread() { return true; }
}
