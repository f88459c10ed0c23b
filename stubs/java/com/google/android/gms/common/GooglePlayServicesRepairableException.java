/* Stand-in for Play services' GooglePlayServicesRepairableException (not available here). */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception
{
}
