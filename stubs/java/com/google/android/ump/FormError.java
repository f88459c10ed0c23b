/* Stand-in for the User Messaging Platform's FormError (not available here). */
package com.google.android.ump;

public class FormError
{
	private final String mMessage;

	FormError(String message) { mMessage = message; }

	public String getMessage() { return mMessage; }
}
