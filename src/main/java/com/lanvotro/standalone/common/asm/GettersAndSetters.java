/*
 * Answers whether a method, identified by its owning class plus its name and descriptor, was
 * recorded as a getter or a setter, keeping one set of name-plus-descriptor strings per class for
 * each kind. The sets can be preloaded from a serialized resource chosen by the java.version
 * property. Otherwise a class is scanned from its own .class bytes the first time it is asked
 * about, by a GetterSetterAdapter that is handed this instance to record what it finds. main
 * builds such a resource by scanning the java/ and javax/ classes of a zip file.
 */
package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.TreeClassAdapter;
import com.lanvotro.standalone.common.types.MethodSignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A cache, keyed by class name, of the methods that are likely to be
 * getters and setters.
 */
public class GettersAndSetters {
	
	private static GettersAndSetters instance;
	
	/**
	 * The instance is created and configured on the first call; later calls return the same
	 * instance.
	 */
	public static GettersAndSetters getInstance() {
		if (instance == null) {
			instance = new GettersAndSetters();
			instance.loadConfig();
		}
		return instance;
	}
	
	/**
	 * Any failure while reading is ignored, which leaves the maps as the constructor set them up,
	 * with only java.lang.Object registered.
	 */
	private void loadConfig() {
		InputStream stream = 
			openConfigStream(
					System.getProperty(strings[0]));
		if (stream != null) {
			try {
				ResourceMaps maps = readState(stream);
				getters = maps.getFirstMap();
				setters = maps.getSecondMap();
			}
			catch (Throwable t) {
			}
		}		
	}

	InputStream openConfigStream(String propertyValue) {
		// Only the first three characters of the value name the resource, and a value of three
		// characters or fewer names none; for example, "x.y.z" gives
		// /com/lanvotro/standalone/common/asm/accessors-x.y.
		if (propertyValue != null && propertyValue.length() > 3) {
			String separator = strings[7];
			String path = 
				'/' + getClass().getPackage().getName().replace('.', '/') + separator + propertyValue.substring(0, 3);
			return getClass().getResourceAsStream(path);
		} else {
			return null;
		}
	}

	void addGetter(String actualOwner, String name) {
		addEntry(getters, actualOwner, name);
	}

	private void addEntry(Map map, String actualOwner, String name) {
		Set entry = (Set)map.get(actualOwner);
		if (entry == null) {
			entry = new HashSet();
			map.put(actualOwner, entry);
		}
		entry.add(name);
	}

	void addSetter(String actualOwner, String name) {
		addEntry(setters, actualOwner, name);
	}

	public boolean hasGetter(String actualOwner, 
			String getterNameAndDescriptor) {
		return containsEntry(getters, actualOwner, getterNameAndDescriptor);
	}

	public boolean isGetter(String actualOwner, Method m) {
		MethodSignature method = MethodSignature.fromMethod(m);
		return containsEntry(getters, actualOwner,
				method.getName() + method.getDescriptor());
	}

	/**
	 * A miss on the owner triggers a single scan through ensureLoaded, and afterwards the owner
	 * always has a set because ensureLoaded registers it first.
	 */
	private boolean containsEntry(Map map, String actualOwner, String name) {
		Set entry = (Set)map.get(actualOwner);
		if (entry == null) {
			ensureLoaded(actualOwner);
			entry = (Set)map.get(actualOwner);
		}
		return entry != null && entry.contains(name);
	}

	private void ensureLoaded(String actualOwner) {
		// a no-op if actualOwner is already registered
		registerClass(actualOwner);
		Class clazz = null;
		try {
			// actualOwner must be a name that Class.forName accepts, such as java.lang.String,
			// whose bytes are then read from /java/lang/String.class; any exception ends the scan
			// silently.
			clazz = Class.forName(actualOwner);
			String suffix = strings[13];
			String resource =
				'/' + clazz.getName().replace('.', '/') + suffix;
			scanClass(clazz.getResourceAsStream(resource));
		}
		catch (Exception e) {}
	}
	
	private void scanClass(InputStream in) throws IOException {
		final ClassReader r;
		try {
			r = new ClassReader(in);
		} finally {
			// ClassReader reads the whole stream in its constructor, so the stream can be closed
			// before accept runs.
			in.close();
		}
		TreeClassAdapter visitor = new TreeClassAdapter(null);
		r.accept(new GetterSetterAdapter(visitor, this), false);
	}

	public boolean hasSetter(String actualOwner, 
			String setterNameAndDescriptor) {
		return containsEntry(setters, actualOwner, setterNameAndDescriptor);
	}

	public boolean isSetter(String actualOwner, Method m) {
		MethodSignature method = MethodSignature.fromMethod(m);
		return containsEntry(setters, actualOwner,
				method.getName() + method.getDescriptor());
	}

	/**
	 * Ensures that no methods of actualOwner are considered getters
	 * or setters.
	 */
	public void registerClass(String actualOwner) {
		addGetter(actualOwner, ""); // "" will not match any method name
		addSetter(actualOwner, ""); // "" will not match any method name
	}
	
	// class name -> Set of method name plus descriptor
	private Map getters = new HashMap();

	// class name -> Set of method name plus descriptor
	private Map setters = new HashMap();
	
	/**
	 * getters go in as the first map and setters as the second, matching what loadConfig reads
	 * back; closing the object stream also closes out.
	 */
	private void writeState(OutputStream out) throws IOException {
		ObjectOutputStream objectOut = new ObjectOutputStream(out);
		ResourceMaps maps = new ResourceMaps();
		maps.setSecondMap(setters);
		maps.setFirstMap(getters);
		objectOut.writeObject(maps);
		objectOut.close();
	}
	
	static ResourceMaps readState(InputStream in) throws IOException,
			ClassNotFoundException {
		final ObjectInputStream objectIn = new ObjectInputStream(in);
		try {
			return (ResourceMaps)objectIn.readObject();
		} finally {
			objectIn.close();
		}
	}

	public static void main(String[] args) throws IOException, ClassNotFoundException {
		// args[0] is the zip to scan, and args[1] is the suffix of the output file
		// accessors-<suffix>, written to the working directory.
		ZipFile file = new ZipFile(args[0]);
		Enumeration e = file.entries();
		int numClasses = 0;
		long now = System.currentTimeMillis();
		while (e.hasMoreElements()) {
			ZipEntry z = (ZipEntry) e.nextElement();
			String entryName = z.getName();
			if (entryName.endsWith(strings[13]) && 
					(entryName.startsWith(strings[19]) ||
							entryName.startsWith(strings[15]))) {
				numClasses++;
				getInstance().scanClass(file.getInputStream(z));
			}
		}
		
		File f = new File(strings[18] + args[1]);
		getInstance().writeState(new FileOutputStream(f));
		// The clock restarts here, so the printed time covers only reading the file back, and the
		// printed count is the number of classes in the getter map.
		now = System.currentTimeMillis();
		getInstance();
		ResourceMaps maps = readState(new FileInputStream(f));
		System.out.println(maps.getFirstMap().size() + strings[17] + ((System.currentTimeMillis() - now) / 1000F) + strings[16]);
		System.out.println(System.getProperty(strings[0]));
	}

	private void printReport() {
		System.out.println(strings[5]);
		System.out.println(strings[4]);
		printMap(getInstance().getters);
		System.out.println(strings[6]);
		System.out.println(strings[3]);
		printMap(getInstance().setters);
		System.out.println(strings[2]);
		System.out.println(strings[1]);
	}

	private static void printMap(Map map) {
		Iterator i = map.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry)i.next();
			System.out.println(strings[10] + e.getKey() + strings[9]);
			Iterator v = ((Set)e.getValue()).iterator();
			while (v.hasNext()) {
				String name = (String)v.next();
				if (name.length() > 0)
					System.out.println(strings[11] + name + strings[12]);
			}
			System.out.println(strings[8]);
		}
	}
	
	/**
	 * This also drops the java.lang.Object registration and the empty-name markers, so every class
	 * is scanned again on its next lookup.
	 */
	public void clear() {
		getters.clear();
		setters.clear();
	}
	
	private GettersAndSetters() { 
		// Lookups for Object find only the empty-name marker, so its methods are never treated as
		// getters or setters.
		registerClass(Object.class.getName()); 
	}
		
	private static String[] strings = {
"java.version", 
"========================================", 
"----------------------------------------", 
"Setters", 
"Getters", 
"========================================", 
"----------------------------------------", 
"/accessors-", 
"----", 
":", 
"Class ", 
"    ", 
";", 
".class", 
"java.lang.Object", 
"javax/", 
" seconds", 
" classes read back in ", 
"accessors-", 
"java/"};

	private static char[] toChars(String as) {
		char[] cs = as.toCharArray();
		if (cs.length < 2)
			cs[0] ^= 7;
		return cs;
	}
	private static String decode(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			char c = chars[i];
			chars[i] = (char) 
				(c ^ (i % 5 == 0 ? 119 : i % 5 == 1 ? 38 : i % 5 == 2 ? 3 : i % 5 == 3 ? 120 : 7));
		}
		return new String(chars).intern();
	}
}
