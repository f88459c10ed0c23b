/* Stand-in for the device's EGL context (no GPU here; Android's own one needs the GL native library): it has no GL to hand out. */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext
{
	long mEGLContext;

	public EGLContextImpl(long context) { mEGLContext = context; }

	@Override
	public GL getGL() { return null; }
}
