/*
 * Looks up resources through a given class loader and then falls back to another loader. The
 * getSystem* methods try the supplied loader with a slash-prefixed name, then the system class
 * loader with the name unchanged. The methods that take a current loader consult the application
 * loader first only when the current loader is the system class loader.
 */
package com.lanvotro.standalone.common.asm;

import com.lanvotro.lib.NoObfuscation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

public class ClassLoaderResources implements NoObfuscation {
	// Gives the resource name a leading slash; "." is mapped to the root "/".
	private static String checkResource(String resource) {
		String checkedResource = null;
		
		// For example, "/a.txt" is kept, "." becomes "/", and "a/b.txt" becomes "/a/b.txt". A null
		// resource throws NullPointerException at this call.
		if (resource.startsWith("/"))
		{
			checkedResource = resource;
		}
		else if (resource.equals("."))
		{
			checkedResource = "/";
		}
		else 
		{
			checkedResource = "/" + resource;
		}
		
		return checkedResource;
	}
	
	
	public static final URL getSystemResource(String resource, ClassLoader loader) {
		URL url = null;
		
		url = loader.getResource(checkResource(resource));
		if (url != null) { 
			return url;
		}
		
		// The fallback uses the raw name, without the added leading slash.
		return ClassLoader.getSystemResource(resource);
	}

	
	public static final InputStream getSystemResourceAsStream(String resource, ClassLoader loader) {
		InputStream is = null;
		
		is = loader.getResourceAsStream(checkResource(resource));
		if (is != null) {
			return is;
		}
		
		return ClassLoader.getSystemResourceAsStream(resource);	
	}

	
	public static final Enumeration getSystemResources(String resource, ClassLoader loader) throws IOException {
		Enumeration e = null;
		
		// The fallback happens only when the loader throws IOException, and an empty enumeration
		// from the loader is returned as is.
		try {
			e = loader.getResources(checkResource(resource));
		}
		catch (IOException ioe) {
			return ClassLoader.getSystemResources(resource);	
		}
		
		return e;
	}

	
	public static final URL getResource(ClassLoader currentLoader, String resource, ClassLoader appCL) {
		URL url = null;
		// This is an identity comparison, so for any other current loader appCL is never consulted
		// and the name is passed without a slash prefix.
		if (currentLoader == ClassLoader.getSystemClassLoader()) {
			// Check in application classloader first
			url = appCL.getResource(checkResource(resource));
			if (url != null) { 
				return url;
			}
		}			
		return currentLoader.getResource(resource);
	}

	
	public static final InputStream getResourceAsStream(ClassLoader currentLoader, String resource, ClassLoader appCL) {
		InputStream is = null;
		if (currentLoader == ClassLoader.getSystemClassLoader()) {
			// Check in application classloader first
			is = appCL.getResourceAsStream(checkResource(resource));
			if (is != null) { 
				return is;
			}
		}			
		return currentLoader.getResourceAsStream(resource);
	}

	
	public static final Enumeration getResources(ClassLoader currentLoader, String resource, ClassLoader appCL) throws IOException {
		if (currentLoader == ClassLoader.getSystemClassLoader()) {
			// Check in application classloader first
			try {
				// An IOException from appCL is swallowed so the lookup continues in currentLoader,
				// and an empty result is returned without any fallback.
				return appCL.getResources(checkResource(resource));
			}
			catch (IOException ioe) {
				// Fall out to check in the system classloader
			}
		}			
		return currentLoader.getResources(resource);
	}

}
