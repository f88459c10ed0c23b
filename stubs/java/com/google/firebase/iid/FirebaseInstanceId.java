/* Stand-in for Firebase's FirebaseInstanceId (not available here): getInstance() is the instance, getToken() its token, made here. */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
	private final String mToken = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() { return sInstance; }

	public String getToken() { return mToken; }
}
