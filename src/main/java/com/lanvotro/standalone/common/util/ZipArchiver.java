/*
 * Writes files into a zip archive through a ZipOutputStream, naming each entry by its canonical
 * path with forward slashes, optionally trimmed by a root prefix. The static zipFile helpers open
 * the output file, walk the directory tree recursively through addDirectory and addFile, and close
 * the archive even when a step throws. The instance methods can also be called on an archiver
 * built over a caller's stream, with close called last to finish the archive.
 */
package com.lanvotro.standalone.common.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipArchiver
{
	public static void zipFile(File zipFile, File directoryTree, int compressLevel, boolean ignoreDirRoot)
			throws IOException
	{
		assert zipFile != null;
		assert directoryTree != null;

		zipInto(new ZipArchiver(new FileOutputStream(zipFile), compressLevel), directoryTree, null, ignoreDirRoot);
	}

	public static void zipFile(File zipFile, File directoryTree, int compressLevel, FileFilter filter,
			boolean ignoreDirRoot) throws IOException
	{
		assert zipFile != null;
		assert directoryTree != null;

		zipInto(new ZipArchiver(new FileOutputStream(zipFile), compressLevel), directoryTree, filter, ignoreDirRoot);
	}

	public static void zipFile(File zipFile, File directoryTree, boolean ignoreDirRoot) throws IOException
	{
		zipFile(zipFile, directoryTree, null, ignoreDirRoot);
	}

	public static void zipFile(File zipFile, File directoryTree, FileFilter filter, boolean ignoreDirRoot)
			throws IOException
	{
		assert zipFile != null;
		assert directoryTree != null;

		zipInto(new ZipArchiver(new FileOutputStream(zipFile)), directoryTree, filter, ignoreDirRoot);
	}

	private static void zipInto(ZipArchiver zipper, File dir, FileFilter filter, boolean ignoreDirRoot)
			throws IOException
	{
		try
		{
			// relativePath is null when ignoreDirRoot is set, so entries then carry the full
			// canonical path.
			zipper.addDirectory(dir, relativePath(ignoreDirRoot, dir), filter);
		}
		finally
		{
			zipper.close();
		}
	}

	private static String relativePath(boolean ignoreDirRoot, File dir)
	{
		String rootPath = null;
		if (!ignoreDirRoot)
		{
			// For example, directory C:\data\out becomes the prefix "C:/data/out/", so file
			// C:\data\out\a\b.txt is stored as "a/b.txt".
			rootPath = FileUtils.canonicalPath(dir).replace('\\', '/');
			if (!rootPath.endsWith("/"))
			{
				rootPath += ("/");
			}
		}
		return rootPath;
	}

	public void addDirectory(File dir, String relativePath) throws IOException
	{
		addDirectory(dir, relativePath, null);
	}

	public void addDirectory(File dir, String relativePath, FileFilter filter) throws IOException
	{
		if (!dir.exists() || !dir.isDirectory() || !dir.canRead())
		{
			throw new IOException(strings[0] + dir.getAbsolutePath());
		}

		if (relativePath != null)
		{
			final File relFile = new File(relativePath);
			// The prefix must pass FileUtils.isWithin against the directory; otherwise the walk
			// stops with an IOException.
			if (!FileUtils.isWithin(relFile, dir))
			{
				throw new IOException(dir.getAbsolutePath() + strings[1] + relativePath);
			}
		}

		// The filter also applies to subdirectories, so rejecting a directory skips its whole
		// subtree. Directories add no entries of their own, so empty ones vanish.
		File[] files = filter == null ? dir.listFiles() : dir.listFiles(filter);

		for (int i = 0; i < files.length; i++)
		{
			File file = files[i];
			if (!file.exists())
			{
				continue;
			}
			else if (file.isFile())
			{
				addFile(file, relativePath);
			}
			else if (file.isDirectory())
			{
				// The same prefix is passed down, so nested files keep their subfolder path inside
				// the archive.
				addDirectory(file, relativePath, filter);
			}
		}
	}

	public void addFile(File file, String relativePath) throws IOException
	{
		String path = FileUtils.canonicalPath(file).replace('\\', '/');
		if (relativePath != null)
		{
			// Drops as many leading characters as the prefix has, which presumes the canonical
			// path begins with it.
			path = path.substring(relativePath.length());
		}
		addFile(path, file);
	}

	public ZipArchiver(OutputStream out)
	{
		assert (out != null);
		zip = new ZipOutputStream(out);
	}

	public ZipArchiver(OutputStream out, int compressLevel)
	{
		this(out);
		// Takes Deflater levels 0 to 9, or -1 for the default.
		zip.setLevel(compressLevel);
	}

	public void addFile(String path, File file) throws IOException
	{
		putEntry(new ZipSource(path, file));
	}

	public void addStream(String path, InputStream in) throws IOException
	{
		putEntry(new ZipSource(path, in));
	}

	/**
	 * A source that yields no stream, such as an unreadable file, is skipped with no entry
	 * written. The input is closed here even for addStream, so the caller gives up that stream.
	 * The entry is closed only after a full copy.
	 */
	public void putEntry(ZipSource entry) throws IOException
	{
		InputStream is = entry.openStream();
		if (is != null)
		{
			ZipEntry ze = new ZipEntry(entry.path);
			if (entry.lastModified > 0)
			{
				ze.setTime(entry.lastModified);
			}
			try
			{
				zip.putNextEntry(ze);
				FileUtils.copy(is, zip);
			}
			finally
			{
				is.close();
			}
			zip.closeEntry();
		}
	}

	/**
	 * Closing the ZipOutputStream also closes the output stream passed to the constructor.
	 */
	public void close() throws IOException
	{
		zip.close();
	}

	private final ZipOutputStream zip;

	private static char[] xorChars(String str)
	{
		char[] chars = str.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 1;
		return chars;
	}

	// XOR-decodes the characters with a five-value repeating key.
	private static String xorDecode(final char[] chars)
	{
		for (int i = 0, s = chars.length; i < s; i++)
			chars[i] ^= (i % 5) == 0 ? 105 : (i % 5) == 1 ? 47 : (i % 5) == 2 ? 87 : (i % 5) == 3 ? 80 : (i % 5) == 4 ? 1 : 1;
		
		return new String(chars).intern();
	}

	private static final String[] strings = new String[] {
		"Cannot read directory: ",
		" is not within " 
	};
}
