/*
 * Checks the GL view and other registered parts of the app under Robolectric. It covers the EGL
 * calls the view makes, seen through a recording proxy, soft keyboard control, and text and key
 * input passed to the engine's Post methods. It also covers the log line for a refreshed Firebase
 * token and a binder transaction against a local binder. logged is shared with the other tests and
 * filters the app's log lines by prefix.
 */
package com.callarex.hoggy2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.internal.appset.zza;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest
{
	ActivityController<Hoggy2Activity> controller;
	Hoggy2Activity activity;
	Hoggy2GLView view;
	List<String> eglCalls = new ArrayList<String>();

	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(Hoggy2Activity.class).setup();
		activity = controller.get();
		view = activity.mView;
	}

	/** The host's EGL, recording the names of the calls the view makes. */
	EGL10 recordingEgl()
	{
		EGL10 egl = (EGL10) EGLContext.getEGL();
		// Records each call's name before passing it on to the host EGL, so the list shows the
		// order and count of calls.
		return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class },
			(proxy, method, args) -> {
				eglCalls.add(method.getName());
				return method.invoke(egl, args);
			});
	}

	/** The app's log lines that start with the given text. */
	static List<String> logged(String start)
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(IDS.LOG))
			if (item.msg.startsWith(start))
				lines.add(item.msg);
		return lines;
	}

	@Test
	public void glCallsRunThroughTheView()
	{
		// These calls come before InitGLES and must not fail. Only calls made after the proxy is
		// installed are recorded.
		view.SwapBuffers();
		view.MakeContextCurrent();
		view.InitGLES();
		view.m_GL = recordingEgl();
		view.MakeContextCurrent();
		view.SwapBuffers();
		assertEquals(List.of("eglMakeCurrent", "eglSwapBuffers"), eglCalls);

		// While paused, SwapBuffers makes no EGL call, so the count stays at two.
		controller.pause();
		view.SwapBuffers();
		assertEquals(2, eglCalls.size());
		controller.resume();
		view.SwapBuffers();

		// RestartDisplay on a live surface only makes the context current. After surfaceDestroyed,
		// the recorded sequence destroys the window surface, creates a new one, checks eglGetError
		// and makes it current.
		view.RestartDisplay();
		view.m_GL = recordingEgl();
		view.surfaceDestroyed(view.getHolder());
		view.RestartDisplay();
		assertEquals(List.of("eglMakeCurrent", "eglSwapBuffers", "eglSwapBuffers", "eglMakeCurrent",
			"eglDestroySurface", "eglCreateWindowSurface", "eglGetError", "eglMakeCurrent"), eglCalls);

		view.m_GL = recordingEgl();
		eglCalls.clear();
		// The second UninitGLES and the SwapBuffers after it add no calls, so teardown happens
		// once.
		view.UninitGLES();
		view.UninitGLES();
		view.SwapBuffers();
		assertEquals(List.of("eglMakeCurrent", "eglDestroySurface", "eglDestroyContext", "eglTerminate"), eglCalls);

		int lines = ShadowLog.getLogsForTag(IDS.LOG).size();
		// Code 1 logs nothing, while EGL_BAD_DISPLAY logs its message.
		view.PrintGLError(1);
		assertEquals(lines, ShadowLog.getLogsForTag(IDS.LOG).size());
		view.PrintGLError(EGL10.EGL_BAD_DISPLAY);
		assertEquals(List.of("RAPT> Not an EGL display connection."), logged("RAPT> Not"));

		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x30002;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		// getGLVersion returns the reqGlEsVersion value of the device configuration unchanged.
		assertEquals(0x30002, view.getGLVersion());
	}

	@Test
	public void keyboardInputReachesTheEngine()
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// ShowKeyboard takes an int flag: 1 shows the soft input and 0 hides it.
		view.ShowKeyboard(1);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		view.ShowKeyboard(0);
		assertFalse(shadowOf(imm).isSoftInputVisible());

		InputConnection input = view.onCreateInputConnection(new EditorInfo());
		input.commitText("a1", 1);
		input.setComposingText("zz", 1);
		input.deleteSurroundingText(3, 0);
		for (int key : new int[] { KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_A })
		{
			input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		// Trace: each committed character posts PostChar, PostKeyDown and PostKeyUp with its code
		// ('a' 97, '1' 49). The composing text and the three-character delete together post one
		// PostChar 8. KEYCODE_7 posts 55 on down and on up, plus a char on release. Delete posts 3
		// and a char 8 on release, enter posts 13 with no char, and KEYCODE_A posts nothing.
		assertEquals(List.of("PostChar 97", "PostKeyDown 97", "PostKeyUp 97", "PostChar 49", "PostKeyDown 49", "PostKeyUp 49",
			"PostChar 8", "PostKeyDown 55", "PostKeyUp 55", "PostChar 55", "PostKeyDown 3", "PostKeyUp 3", "PostChar 8",
			"PostKeyDown 13", "PostKeyUp 13"), logged("Post"));
	}

	@Test
	public void tokenRefreshIsLogged() throws Exception
	{
		// Finds the service registered for the instance-ID event and starts it, expecting one log
		// line with the current token.
		Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(activity.getPackageName());
		ResolveInfo registered = activity.getPackageManager().queryIntentServices(event, 0).get(0);
		Class<? extends Service> service = Class.forName(registered.serviceInfo.name).asSubclass(Service.class);
		Robolectric.buildService(service, event).create().startCommand(0, 1);
		assertEquals(List.of("Refreshed token: " + FirebaseInstanceId.getInstance().getToken()), logged("Refreshed"));
	}

	@Test
	public void appSetCallTransactsWithTheRemoteBinder()
	{
		// Checks the interface token first. It answers with a SecurityException when the first int
		// written is 1 and with no exception otherwise, and the refused reply is expected to come
		// out as a thrown SecurityException.
		Binder remote = new Binder()
		{
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			{
				data.enforceInterface("com.google.android.gms.appset.internal.IAppSetService");
				if (data.readInt() == 1)
					reply.writeException(new SecurityException("refused"));
				else
					reply.writeNoException();
				return true;
			}
		};
		zza service = new zza(remote, "unused");
		assertSame(remote, service.asBinder());
		Parcel accepted = service.a();
		accepted.writeInt(0);
		service.a(3, accepted);
		Parcel refused = service.a();
		refused.writeInt(1);
		assertThrows(SecurityException.class, () -> service.a(3, refused));
	}
}
