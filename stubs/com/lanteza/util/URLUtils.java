package com.lanteza.util;

import java.nio.file.Paths;

/**
 * Stand-in for the media server's URL helpers.
 */
public class URLUtils
{
	/**
	 * The file: URL of a folder, with no trailing slash.
	 */
	public static String pathToFileURL(String path)
	{
		return "file:" + Paths.get(path).toAbsolutePath().normalize();
	}
}
