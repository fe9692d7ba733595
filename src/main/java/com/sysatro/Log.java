package com.sysatro;

/**
 * The runtime's log: forwards to android.util.Log while logging is switched on (page script
 * switches it through IWidgetService.setLoggingFlag).
 */
public class Log
{
	private static boolean s_logging = false;

	public static void setLoggingFlag(boolean isLogging)
	{
		s_logging = isLogging;
	}

	public static void d(String tag, String message)
	{
		if (s_logging)
			android.util.Log.d(tag, message);
	}

	public static void e(String tag, String message)
	{
		if (s_logging)
			android.util.Log.e(tag, message);
	}
}
