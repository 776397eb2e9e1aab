package com.lanvotro.standalone.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Whole-file text reading.
 */
public class FileHelper
{
	/** Returns the trimmed text of the file, or null if it cannot be read. */
	public static String readText( File file )
	{
		try
		{
			return new String(Files.readAllBytes(file.toPath())).trim();
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
