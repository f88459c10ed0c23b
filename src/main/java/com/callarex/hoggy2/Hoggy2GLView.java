/*
 * A SurfaceView that sets up and manages its own EGL display, config, context and window surface,
 * and turns soft-keyboard input into character and key events posted to Hoggy2Activity. The
 * surface callbacks only record state: creation is forwarded to the activity, size changes are
 * stored, and destruction sets a flag. InitGLES must run before MakeContextCurrent and SwapBuffers
 * do anything, because both check m_bIsInit. RestartDisplay rebuilds the window surface after a
 * destruction, and UninitGLES releases everything. onPause and onResume only decide whether
 * SwapBuffers swaps.
 */
package com.callarex.hoggy2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class Hoggy2GLView extends SurfaceView implements SurfaceHolder.Callback
{
	Hoggy2Activity mActivity;
	
	/**
	 * EGL entry point plus the handles created in InitGLES; UninitGLES nulls the surface, context
	 * and display.
	 */
	EGL10 m_GL;
	EGLContext m_GLContext;
	EGLDisplay m_GLDisplay = null;
	EGLSurface m_GLSurface = null;
	EGLConfig m_GLConfig = null;

	/**
	 * Set at the end of InitGLES and cleared by UninitGLES; MakeContextCurrent and SwapBuffers
	 * return early while it is false.
	 */
	private boolean m_bIsInit = false;
	/**
	 * Toggled by onPause and onResume; only SwapBuffers reads it.
	 */
	private boolean m_bPaused = false;

	public Hoggy2GLView(Context context)
	{
		super(context);
		
		// Registers this view so surfaceCreated, surfaceChanged and surfaceDestroyed below are
		// called.
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		
        // The cast throws ClassCastException unless the view is built with a Hoggy2Activity as its
        // context.
        mActivity = (Hoggy2Activity)context;
	}
	
	/**
	 * Steps run in order: get display, initialize, choose config, create context, create window
	 * surface, make current. A failed step is only logged, and the later steps still run.
	 */
	public void InitGLES()
	{
		m_GL = (EGL10)EGLContext.getEGL();

        m_GLDisplay = m_GL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        if (!m_GL.eglInitialize(m_GLDisplay, null))
        	Log.v(IDS.LOG, "RAPT> eglInitialize Failed");
        
        // Request a config with alpha, depth and stencil buffers.
        int[] ARR_ATTRIBS_INT = 
        {
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_STENCIL_SIZE, 8,
                EGL10.EGL_NONE
        };
        
        // eglChooseConfig writes at most one matching config into eglConfigs and the match count
        // into iNumCfgs; only the first slot is used.
        int[] iNumCfgs = new int[1];
        EGLConfig[] eglConfigs = new EGLConfig[1];

        if (!m_GL.eglChooseConfig(m_GLDisplay, ARR_ATTRIBS_INT, eglConfigs, 1, iNumCfgs))
        	Log.v(IDS.LOG, "RAPT> ERROR : Unable to choose GL config!");
        
        m_GLConfig = eglConfigs[0];
        
        // EGL_NO_CONTEXT as the share argument means the new context shares objects with no other
        // context.
        m_GLContext = m_GL.eglCreateContext(m_GLDisplay, m_GLConfig, EGL10.EGL_NO_CONTEXT, null);
		
        // eglGetError returns and resets the calling thread's last error, so it is read straight
        // after the call it checks.
        int iCreateErr = m_GL.eglGetError();
        if (iCreateErr != EGL10.EGL_SUCCESS)
        	PrintGLError(iCreateErr);
        
        // Any exception from creating the surface is logged, and initialisation goes on to
        // eglMakeCurrent.
        try
        {
            SurfaceHolder holder = getHolder();
            
            m_GLSurface = m_GL.eglCreateWindowSurface(m_GLDisplay, m_GLConfig, holder, null);
                        
            int iWinErr = m_GL.eglGetError();
            if (iWinErr != EGL10.EGL_SUCCESS)
            	PrintGLError(iWinErr);
            
        }
        catch (Exception e)
        {
            Log.v(IDS.LOG, e.toString());
        }
        
        if (!m_GL.eglMakeCurrent(m_GLDisplay, m_GLSurface, m_GLSurface, m_GLContext))
        	Log.v(IDS.LOG, "RAPT> Unable to make context current");
        
        // Recast gl			
        m_GL = (EGL10)EGLContext.getEGL();

        // Set whatever the logged results above were.
        m_bIsInit = true;
	}
	
	/**
	 * EGL contexts are current per thread, so a thread other than the one that ran InitGLES calls
	 * this before drawing.
	 */
	public void MakeContextCurrent()
	{
		if (!m_bIsInit)
			return;
		
		if (!m_GL.eglMakeCurrent(m_GLDisplay, m_GLSurface, m_GLSurface, m_GLContext))
        	Log.v(IDS.LOG, "RAPT> Unable to make context current");	
	}
	
	public void PauseDisplay()
	{
	}
	
	/**
	 * Each check is a separate if, but the codes differ, so at most one message is logged; codes
	 * not listed log nothing.
	 */
	public void PrintGLError(int iError)
	{
    	if (iError == EGL10.EGL_BAD_DISPLAY)
    		Log.v(IDS.LOG, "RAPT> Not an EGL display connection.");
    	if (iError == EGL10.EGL_NOT_INITIALIZED)
    		Log.v(IDS.LOG, "RAPT> Display has not been initialized.");
    	if (iError == EGL10.EGL_BAD_CONFIG)
    		Log.v(IDS.LOG, "RAPT> Config is not an EGL frame buffer configuration.");
    	if (iError == EGL10.EGL_BAD_NATIVE_WINDOW)
    		Log.v(IDS.LOG, "RAPT> Native_window is not a valid native window.");
    	if (iError == EGL10.EGL_BAD_ATTRIBUTE)
    		Log.v(IDS.LOG, "attrib_list contains an invalid window attribute or if an attribute value is not recognized or is out of range.");
    	if (iError == EGL10.EGL_BAD_ALLOC)
    		Log.v(IDS.LOG, "RAPT> Not enough resources to allocate the new surface.");
    	if (iError == EGL10.EGL_BAD_MATCH)
    		Log.v(IDS.LOG, "Attributes of native_window do not correspond to config or if config does not support rendering to windows (the EGL_SURFACE_TYPE attribute does not contain EGL_WINDOW_BIT).");	        		       	
	}

	/**
	 * Set by surfaceDestroyed and cleared by RestartDisplay once it has tried to create a new
	 * surface.
	 */
	public boolean mSurfaceWasDestroyed = false;
	
	/**
	 * Uses m_GL, the display, config and context without checking m_bIsInit, so InitGLES must have
	 * run first.
	 */
	public void RestartDisplay()
	{
		// Only recreate the window surface if it has been destroyed.
		if (mSurfaceWasDestroyed)
		{
			try
			{
	            SurfaceHolder holder = getHolder();

	            // The old window surface is released before its replacement is made.
	            if (m_GLSurface != null)
	            	m_GL.eglDestroySurface(m_GLDisplay, m_GLSurface);
	            m_GLSurface = m_GL.eglCreateWindowSurface(m_GLDisplay, m_GLConfig, holder, null);
	                        
	            int iWinErr = m_GL.eglGetError();
	            if (iWinErr != EGL10.EGL_SUCCESS)
	            	PrintGLError(iWinErr);
			}
			catch (Exception e)
			{
	            Log.v(IDS.LOG, e.toString());
	        }
			// Cleared even when surface creation threw, so a later call does not try again.
			mSurfaceWasDestroyed = false;
		}
		
		// Runs whether or not the surface was recreated, so it also rebinds the context after a
		// plain resume.
		if (!m_GL.eglMakeCurrent(m_GLDisplay, m_GLSurface, m_GLSurface, m_GLContext))
        	Log.v(IDS.LOG, "Unable to make context current");	
      
        // Recast gl         
        m_GL = (EGL10)EGLContext.getEGL();
	}
	
	/**
	 * An iControl of 1 shows the soft keyboard and takes focus so its input comes to this view;
	 * any other value hides it. It returns null in every case.
	 */
	public String ShowKeyboard(int iControl)
	{
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null)
		{
			if (iControl == 1)
			{
				imm.showSoftInput(this, 0);
				requestFocus();
			}
			else
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
			
		return null;
	}
	
	/**
	 * Last size from surfaceChanged; both stay 0 until the first call.
	 */
	int mViewWidth = 0;
	int mViewHeight = 0;
	
	/**
	 * Does nothing before InitGLES, after UninitGLES, or between onPause and onResume.
	 */
	public void SwapBuffers()
	{
		if (m_bIsInit && !m_bPaused)
			m_GL.eglSwapBuffers(m_GLDisplay, m_GLSurface);
	}
	
	/**
	 * Unbinds the context and surface first, then destroys the surface and context and terminates
	 * the display. Each handle is null-checked and nulled, so a second call only clears m_bIsInit.
	 */
	public void UninitGLES()
	{
		if (m_GLSurface != null)
		{
			m_GL.eglMakeCurrent(m_GLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			m_GL.eglDestroySurface(m_GLDisplay, m_GLSurface);
			m_GLSurface = null;
		}

		if (m_GLContext != null)
		{
			m_GL.eglDestroyContext(m_GLDisplay, m_GLContext);
			m_GLContext = null;
		}

		if (m_GLDisplay != null)
		{
			m_GL.eglTerminate(m_GLDisplay);
			m_GLDisplay = null;
		}
		
		m_bIsInit = false;
	}


	/**
	 * reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower 16;
	 * for example, 0x00020000 means 2.0.
	 */
	public int getGLVersion()
	{	
		ActivityManager ac = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = ac.getDeviceConfigurationInfo();
		return info.reqGlEsVersion; 
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// EGL setup is left to the activity; this callback does not touch EGL itself.
		mActivity.SurfaceCreated();
		return;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Store the new width & height values!
		mViewWidth = width;
		mViewHeight = height;

		return;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{

		// Only flags the loss; the new surface is made later, in RestartDisplay.
		mSurfaceWasDestroyed = true;
		return;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Returning false marks the event unhandled, so hardware keys go on to other handlers.
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		return false;
	}
	
	public void onResume()
	{
		m_bPaused = false;
	}
	
	public void onPause()
	{
		m_bPaused = true;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// Selection start and end of -1 mean no selection is known. The input type joins plain
		// text with the password variation and no suggestions. IME_FLAG_NO_EXTRACT_UI keeps the
		// full-screen extract editor from opening.
		outAttrs.initialCapsMode = 0;
		outAttrs.initialSelEnd = -1;
		outAttrs.initialSelStart = -1;
		outAttrs.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return onLoadInputConnection();
	}


	protected InputConnection onLoadInputConnection()
	{
		return new TextInputConnection(this);
	}

		private class TextInputConnection extends BaseInputConnection
		{

			public TextInputConnection(Hoggy2GLView targetView)
			{
	            // The false argument is BaseInputConnection's fullEditor flag.
	            super(targetView, false);
			}
			
			// Maps Android key codes to the engine's key codes (0 when unmapped).
			private int GetOSKeyCode(int iAndroidKeyCode)
			{
				// For example, KEYCODE_5 gives 53, DEL gives 3 and ENTER gives 13; sendKeyEvent
				// treats a result of 0 as no key.
				int iRapturKeyCode = 0;
				
				switch (iAndroidKeyCode)
				{
					case KeyEvent.KEYCODE_0: iRapturKeyCode = 48; break;
					case KeyEvent.KEYCODE_1: iRapturKeyCode = 49; break;
					case KeyEvent.KEYCODE_2: iRapturKeyCode = 50; break;
					case KeyEvent.KEYCODE_3: iRapturKeyCode = 51; break;
					case KeyEvent.KEYCODE_4: iRapturKeyCode = 52; break;
					case KeyEvent.KEYCODE_5: iRapturKeyCode = 53; break;
					case KeyEvent.KEYCODE_6: iRapturKeyCode = 54; break;
					case KeyEvent.KEYCODE_7: iRapturKeyCode = 55; break;
					case KeyEvent.KEYCODE_8: iRapturKeyCode = 56; break;
					case KeyEvent.KEYCODE_9: iRapturKeyCode = 57; break;
					case KeyEvent.KEYCODE_DEL: iRapturKeyCode = 3; break;
					case KeyEvent.KEYCODE_ENTER: iRapturKeyCode = 13; break;
				}
				
				return iRapturKeyCode;
			}

			@Override
			public boolean commitText(CharSequence text, int newCursorPosition)
			{
				// Each committed character is posted as a character, then as a key down and a key
				// up using the character's value; for example, "ab" makes six posts.
				for (int iChar=0; iChar < text.length(); iChar++)
				{
					char cRead = text.charAt(iChar);
					mActivity.PostChar(cRead);
					mActivity.PostKeyDown(cRead);
					mActivity.PostKeyUp(cRead);
				}
				return false;
			}
			
			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength)
			{
				// Posts one backspace whatever the count; a beforeLength of 3 still posts only
				// one.
				if (beforeLength > 0)
					mActivity.PostChar(8);
				
				return super.deleteSurroundingText(beforeLength, afterLength);
			}
			
			@Override
			public ExtractedText getExtractedText(ExtractedTextRequest request, int flags)
			{	
				// The input method is always shown an empty field, so it has no earlier text to
				// edit.
				ExtractedText Text = new ExtractedText();
				Text.text = "";
				
				return Text;
			}
			
			@Override
			public boolean performEditorAction(int ActionCode)
			{
				return super.performEditorAction(ActionCode);
			}
			
			@Override
			public boolean sendKeyEvent(KeyEvent event)
			{
				// Traced: a KEYCODE_7 down posts PostKeyDown(55). Its up posts PostKeyUp(55) and
				// PostChar(55). An ENTER up posts only PostKeyUp(13). Every event still goes on to
				// the base class.
				int iCode = GetOSKeyCode(event.getKeyCode());
				
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (iCode != 0)
						mActivity.PostKeyDown(iCode);
				}
				
				
				if (event.getAction() == KeyEvent.ACTION_UP)
				{					
					
					if (iCode != 0)
						mActivity.PostKeyUp(iCode);
					
					// Backspace key also posts a backspace character.
					if (iCode == 3)
						mActivity.PostChar(8);
					
					// A digit key's release also posts the digit as a character, using the mapped
					// code as the character value.
					if (iCode >= 48 && iCode <= 57)
						mActivity.PostChar(iCode);
				}
				
				return super.sendKeyEvent(event);
			}
			
			@Override
			public boolean setComposingText(CharSequence text, int newCursorPosition)
			{
				// Composing text is dropped without being posted; only commitText forwards text to
				// the activity.
				return false;
			}
			
		}
}
