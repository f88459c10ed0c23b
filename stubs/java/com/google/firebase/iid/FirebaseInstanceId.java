/* Stand-in for Firebase's FirebaseInstanceId (not available here), under its shrunk names: a() is the instance, d() its token, made here. */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
	private final String mToken = UUID.randomUUID().toString();

	public static FirebaseInstanceId a() { return sInstance; }

	public String d() { return mToken; }
}
