/*
 * Runs the native AppThread routine on this Runnable's thread and, once it returns, marks the
 * thread done and ends the whole process.
 */
package com.callarex.hoggy2;

import android.util.Log;

class GameThread implements Runnable
{
    public void run()
    {
        AppThread("The thread is doing this.");
        Log.v(IDS.LOG, "Got out of app thread!");

        m_DoneRunning=true;
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    private native void AppThread(String myString2DP);

    public boolean m_DoneRunning = false;
}
