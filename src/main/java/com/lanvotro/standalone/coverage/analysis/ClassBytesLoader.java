/*
 * Finds a class's .class file as a resource through the current context class loader and reads its
 * full contents into a byte array. A missing resource is logged at info level and any failure
 * while opening or reading is logged at severe level; both give null to the caller instead of an
 * exception.
 */
package com.lanvotro.standalone.coverage.analysis;

import com.lanvotro.standalone.common.logging.LoggingConfig;
import com.lanvotro.standalone.common.util.ContextClassLoaders;
import com.lanvotro.standalone.common.util.FileUtils;
import com.lanvotro.standalone.common.util.ThrowableUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ClassBytesLoader {
	public final static String classSuffix = ".class";
	/**
	 * Index 0 is both the logger name and the prefix of the error message; indexes 1 to 3 make up
	 * the not-found message.
	 */
	private static String[] strings = new String[]{
	"com.lanvotro.standalone.coverage.analysis",
	" on the class path",
	"Class ",
	" not found"
	};

    /**
     * Returns null when the class resource is not found or when anything is thrown while opening
     * or reading it.
     */
    public static byte[] loadClassBytes(String className, boolean isBoot) {
        try {
            URLConnection clsCon = openClassConnection(className, isBoot);
            if (clsCon == null) {
                return null;
            }
            return readStream(clsCon);
        } catch (Throwable e) {
            LoggingConfig.getErrorLogger().severe(strings[0] + ThrowableUtils.toStackTraceString(e));
            return null;
        }
    }

    /**
     * Reads the connection's stream in 1024-byte chunks until the end of the stream and returns
     * everything read.
     */
    public static byte[] readStream(URLConnection clsCon) throws IOException {
        InputStream instr = null;
        try {
            instr = clsCon.getInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int c = 0;
            while ((c = instr.read(buf)) > 0) {
                os.write(buf, 0, c);
            }
            return os.toByteArray();
        } finally {
            // Runs whether or not the read fails, so the stream is closed even when an IOException
            // reaches the caller.
            FileUtils.closeQuietly(instr, false);
        }
    }

    public static URLConnection openClassConnection(String className, boolean isBoot)
            throws IOException, ClassNotFoundException {
        // java.lang.String becomes the resource name java/lang/String.class.
        String resource = className.replace('.', '/') + classSuffix;
        URL url = null;
        if (isBoot) {
            url = ContextClassLoaders.currentLoader().getResource(resource);
        } else {
            url = ContextClassLoaders.currentLoader().getResource(resource);
        }
        // A missing resource is not an error here: it is logged and null is returned.
        if (url == null) {
            LoggingConfig.getLoggerOrConsole(strings[0]).info(strings[2] + className + strings[3] + strings[1] + "");
            return null;
        }
        return url.openConnection();
    }
    
    private static char[] xorChars(String in){
		char[] c = in.toCharArray();
		if (c.length<2){int h=4;c[0]=(char)(c[0]^h);}
		return c;
	}

	private static String decodeString(char[]in){
		int i=0;
		int d;
		char[] c =in;
		for (d=c.length;i<d;++i){
			switch(i%5){
			case 3:{
				c[i]=(char)(c[i]^25);
				break;
			}

			case 0:{
				c[i]=(char)(c[i]^40);
				break;
			}

			case 2:{
				c[i]=(char)(c[i]^86);
				break;
			}

			case 1:{
				c[i]=(char)(c[i]^25);
				break;
			}

			case 4:{
				c[i]=(char)(c[i]^4);
				break;
			}

			}
		}
		return new String(c).intern();
		
	}
}
