package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stands in for the device's GPU behind an EGL context (see EGLImpl here): the platform's class
 * binds a GL natively to each context, EGL10.EGL_NO_CONTEXT among them; here a context has no GL.
 */
public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        return null;
    }
}
