/*
 * Runs the Icons helper without a display and checks four things. Every public static iconFor
 * method must return a 16x16 ImageIcon, and a second call must return the same instance. Cache
 * lookups by file name, by key field or by prefixed name must agree with those methods. A numbered
 * icon must paint pixels where the blank icon paints none. copyResource must copy the resource
 * bytes exactly and must throw FileNotFoundException when the target directory is missing.
 */
package com.lanvotro.icon;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import junit.framework.TestCase;

public class IconsTest extends TestCase {

	static {
		// This is set in a static initializer so image code can run with no screen; AWT reads the
		// property when it first starts, so setting it later has no effect.
		System.setProperty("java.awt.headless", "true");
	}

	public void testEveryIconMethodReturnsACachedPlaceholder() throws Exception {
		Method[] methods = Icons.class.getMethods();
		int count = 0;
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (m.getName().startsWith("iconFor") && Modifier.isStatic(m.getModifiers())) {
				ImageIcon icon = (ImageIcon) m.invoke(null);
				assertEquals(m.getName(), 16, icon.getIconWidth());
				assertEquals(m.getName(), 16, icon.getIconHeight());
				// assertSame checks object identity, so the second invocation must be served from
				// the cache rather than build a new icon.
				assertSame(m.getName(), icon, m.invoke(null));
				count++;
			}
		}
		// 103 matching methods are expected in all, so adding or removing an iconFor method means
		// updating this sum.
		assertEquals(30 + 73, count);
		assertSame(Icons.loadCachedIcon("iconKeys5.png"), Icons.iconForIndex5());
		assertEquals(16, Icons.loadCachedIcon(Icons.iconKey31).getIconHeight());
		assertEquals(16, Icons.loadCachedIcon(Icons.withPrefix("iconKey3.png")).getIconWidth());
	}

	public void testIconWithNumberPaintsTheNumber() {
		Icon blank = Icons.blankIcon();
		Icon numbered = Icons.iconWithNumber(42);
		assertEquals(16, numbered.getIconWidth());
		assertEquals(16, numbered.getIconHeight());
		assertEquals(0, paintedPixels(blank));
		assertTrue(paintedPixels(numbered) > 0);
	}

	private static int paintedPixels(Icon icon) {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		int count = 0;
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				// A new TYPE_INT_ARGB image starts with every pixel zero (transparent), so any
				// nonzero pixel was drawn by paintIcon.
				if (image.getRGB(x, y) != 0) {
					count++;
				}
			}
		}
		return count;
	}

	public void testCopyResourceCopiesTheIconFile() throws Exception {
		File dir = Files.createTempDirectory("icons").toFile();
		File copy = new File(dir, "iconKey7.png");
		try {
			Icons.copyResource("iconKey7.png", dir.getPath());
			InputStream in = Icons.class.getResourceAsStream("iconKey7.png");
			byte[] original = in.readAllBytes();
			in.close();
			assertTrue(Arrays.equals(original, Files.readAllBytes(copy.toPath())));
			try {
				// Copying into a directory that does not exist must throw; fail() catches the case
				// where the copy succeeds silently.
				Icons.copyResource("iconKey7.png", new File(dir, "missing").getPath());
				fail();
			} catch (FileNotFoundException expected) {
			}
		} finally {
			// The copy is deleted before its directory because File.delete will not remove a
			// directory that still has files in it.
			copy.delete();
			dir.delete();
		}
	}
}
