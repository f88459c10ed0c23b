/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds (not available here): keeps the request
 * configuration, and initialize calls its listener on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds
{
	private static RequestConfiguration sRequestConfiguration = new RequestConfiguration.Builder().build();

	public static RequestConfiguration getRequestConfiguration() { return sRequestConfiguration; }
	public static void setRequestConfiguration(RequestConfiguration configuration) { sRequestConfiguration = configuration; }

	public static void initialize(Context context, final OnInitializationCompleteListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
	}
}
