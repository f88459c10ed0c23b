package com.callarex.hoggy2;

/**
 * Shared identifiers; LOG is the log tag of the app and its services.
 */
public class IDS
{
	public static final String LOG = "::CALLAREX";
}
