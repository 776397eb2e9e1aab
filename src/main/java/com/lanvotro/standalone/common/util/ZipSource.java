/*
 * Describes one zip entry: its name inside the archive, plus either a file or a caller's stream to
 * read its bytes from. ZipArchiver.putEntry reads it through openStream.
 */
package com.lanvotro.standalone.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ZipSource
{

	final String path;
	/**
	 * Stays -1 for stream sources and unreadable files, so putEntry leaves the entry time unset.
	 */
	long lastModified = -1;
	private final File file;
	private final InputStream stream;

	public ZipSource(String path, File file)
	{
		assert !StringHelper.isEmpty(path);
		assert file != null;

		// Only this constructor turns backslashes into slashes; the stream constructor keeps the
		// path as given.
		this.path = path.replace('\\', '/');

		if (file.exists() && file.isFile() && file.canRead())
		{
			this.file = file;
			lastModified = file.lastModified();
		}
		else
		{
			// A missing or unreadable file is stored as null, which makes openStream return null.
			this.file = null;
		}
		stream = null;
	}

	public ZipSource(String path, InputStream stream)
	{
		assert !StringHelper.isEmpty(path);
		assert stream != null;

		this.path = path;
		this.file = null;
		this.stream = stream;
	}

	InputStream openStream()
	{
		if (stream != null)
		{
			// Returns the same stream on every call, so after putEntry closes it the source cannot
			// be read again.
			return stream;
		}
		else if (file != null)
		{
			try
			{
				return new BufferedInputStream(new FileInputStream(file));
			}
			catch (FileNotFoundException e)
			{
				return null;
			}
		}
		return null;
	}

	public int hashCode()
	{
		return path.hashCode();
	}

	/**
	 * Equality and hashing use only the path, the same value that names the zip entry.
	 */
	public boolean equals(Object obj)
	{
		if ((obj == null) || !(obj instanceof ZipSource))
		{
			return false;
		}
		ZipSource that = (ZipSource)obj;
		return path.equals(that.path);
	}

}
