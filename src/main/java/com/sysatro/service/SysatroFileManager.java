package com.sysatro.service;

/**
 * The file manager handed to page script as "ISysatroFileManager". No caller names what it
 * offers, so it offers nothing yet.
 */
public class SysatroFileManager
{
	private static SysatroFileManager s_fileManager = null;

	public static synchronized SysatroFileManager getFileManager()
	{
		if (s_fileManager == null)
			s_fileManager = new SysatroFileManager();

		return s_fileManager;
	}
}
