/*
 * When the Firebase instance ID token is refreshed, it fetches the new token, logs it and passes
 * it to a method whose body is empty.
 */
package com.callarex.hoggy2;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
{
    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The whole token goes to the verbose log after a fixed label.
        Log.v(IDS.LOG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }
    
    // Does nothing; the token is not sent anywhere.
    private void sendRegistrationToServer(String refreshedToken)
    {
	}
}
