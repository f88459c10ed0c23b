/* Stand-in for Play services' AdvertisingIdClient (not available here): an id made for this device from its ANDROID_ID. */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AdvertisingIdClient
{
	public static Info getAdvertisingIdInfo(Context context)
		throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new Info(UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString());
	}

	/**
	 * Only an id is kept, while Play services' Info also reports isLimitAdTrackingEnabled.
	 */
	public static class Info
	{
		private final String mId;

		Info(String id) { mId = id; }

		public String getId() { return mId; }
	}
}
