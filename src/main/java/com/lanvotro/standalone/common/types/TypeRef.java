/*
 * Models Java type names (classes, arrays, primitives and parameterized names) as cached value
 * objects that never need the type to be loadable. Every name passes through the static factory
 * of(), which looks it up in a synchronized static map and constructs a GenericType on a miss;
 * ofClass and ofDescriptor first turn a Class or a JVM descriptor into a dotted name. The
 * constructor parses the name once into qualified, package, leaf, internal and descriptor forms,
 * plus array dimensions and primitive and nested flags, which the accessors then return.
 * resolveClass loads and caches the Class through the current context loader on demand.
 * clearCache, driven by a listener registered with ContextClassLoaders, drops those cached classes
 * but keeps the instances.
 */
package com.lanvotro.standalone.common.types;

import com.lanvotro.InternalException;
import com.lanvotro.standalone.common.logging.CustomLevel;
import com.lanvotro.standalone.common.logging.LoggingConfig;
import com.lanvotro.standalone.common.util.Clearable;
import com.lanvotro.standalone.common.util.ContextClassLoaders;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents <code>class</code>, array, or primitive types. A
 * <code>TypeRef</code> instance is like a <code>java.lang.Class</code> object
 * with the notable difference that it does not need to represent a real type
 * that is present in the current classpath.
 * <p>
 *
 * Be sure to call <code>hashCode()</code> and <code>equals()</code> as needed
 * rather than using the <code>==</code> operator.
 * <p>
 *
 * <b>Clearing the Class Cache</b>
 *
 * All <code>TypeRef</code> instances created through <code>of()</code> are
 * kept in a <code>static</code> <code>Map</code>, keyed by name. Each instance
 * caches the <code>Class</code> it resolves to; <code>clearCache()</code>
 * drops the cached <code>Class</code> of every instance in that map.
 * <p>
 *
 * Type parameters of generic types are kept in the internal name and stripped
 * from the qualified name.
 */
public class TypeRef implements Comparable, Serializable, Clearable {

    //~ Static fields/initializers -------------------------------------------------------

    private static String[] STRING_TABLE = new String[ 36 ];

    static {
        // Literal table shared by the whole class; other code reads entries by fixed index (for
        // example 33 is the "class " prefix stripped in ofClass and 25 is " extends "), so
        // reordering or renumbering entries means updating every use.
        STRING_TABLE[0] = "byte";
        STRING_TABLE[1] = "int";
        STRING_TABLE[2] = "long";
        STRING_TABLE[3] = "short";
        STRING_TABLE[4] = "java.lang.Byte";
        STRING_TABLE[5] = "java.lang.Integer";
        STRING_TABLE[6] = "java.lang.Short";
        STRING_TABLE[7] = "java.lang.Long";
        STRING_TABLE[8] = "double";
        STRING_TABLE[9] = "boolean";
        STRING_TABLE[10] = "java.lang.Boolean";
        STRING_TABLE[11] = "? super ";
        STRING_TABLE[12] = "? extends ";
        STRING_TABLE[13] = ",";
        STRING_TABLE[14] = "java.lang.Character";
        STRING_TABLE[15] = "char";
        STRING_TABLE[16] = "Invalid type name: \"";
        STRING_TABLE[17] = "[]";
        STRING_TABLE[18] = "...";
        STRING_TABLE[19] = "Type name must not be null";
        STRING_TABLE[20] = "java.lang.Double";
        STRING_TABLE[21] = "java.lang.Void";
        STRING_TABLE[22] = "java.lang.Float";
        STRING_TABLE[23] = "Not a primitive type: ";
        STRING_TABLE[24] = "float";
        STRING_TABLE[25] = " extends ";
        STRING_TABLE[26] = "java.lang.TypeNotPresentException";
        STRING_TABLE[27] = "getBounds";
        STRING_TABLE[28] = "class java.lang.Object";
        STRING_TABLE[29] = "Missing type in bounds of type parameters of ";
        STRING_TABLE[30] = "types";
        STRING_TABLE[31] = "getName";
        STRING_TABLE[32] = "Cannot read type parameters of ";
        STRING_TABLE[33] = "class ";
        STRING_TABLE[34] = "void";
        STRING_TABLE[35] = "Not a wrapper type: ";
    } // end static

    /**
     * Used as the package name of default-package types and as the empty wildcard prefix in
     * parseTypeArguments.
     */
    public static final String EMPTY = "";

    public static final String CLASS_SUFFIX = ".class";

    public static final String FILE_SUFFIX = ".java";

    /**
     * When assertions are off for this class, the default branches of descriptorChar, isInstance
     * and primitiveClass do not throw; they fall back to 'V', false and Void.TYPE.
     */
    static final boolean ASSERTIONS_DISABLED = !TypeRef.class.desiredAssertionStatus();

    /**
     * The nine primitive keywords, void included; the constructor sets primitive only for a
     * stripped name found in this set.
     */
    public static final Set PRIMITIVE_NAMES = new HashSet(Arrays.asList(new String[] {
            STRING_TABLE[1],
            STRING_TABLE[2],
            STRING_TABLE[3],
            STRING_TABLE[0],
            STRING_TABLE[9],
            STRING_TABLE[24],
            STRING_TABLE[8],
            STRING_TABLE[15],
            STRING_TABLE[34]
    }));

    /**
     * The nine java.lang wrapper names, Void included; wrapperPrimitiveClass depends on each one
     * being "java.lang." followed by a capital letter at index 10.
     */
    public static final Set WRAPPER_NAMES = new HashSet(Arrays.asList(new String[] {
            STRING_TABLE[5],
            STRING_TABLE[7],
            STRING_TABLE[6],
            STRING_TABLE[4],
            STRING_TABLE[10],
            STRING_TABLE[22],
            STRING_TABLE[20],
            STRING_TABLE[14],
            STRING_TABLE[21]
    }));

    /**
     * Maps the exact string passed to of() to its instance. It also serves as the lock for lookups
     * in of(), for the sweep in clearCache and for the membership check in resolveClass.
     */
    private static final Map TYPE_CACHE;
    /**
     * True when Class.getTypeParameters was found reflectively; when false, ofClass caches every
     * class under its raw name.
     */
    private static boolean GENERIC_SUPPORTED;
    private static Method typeParamsMethod;
    
    static {
        // This block must stay above the TypeRef constants: static initializers run in textual
        // order, and ofClass needs the map and the reflective method already set, or it would lock
        // on a null map.
        TYPE_CACHE = new HashMap(503);
        // Registers one listener whose clear() calls clearCache, so every cached instance loses
        // its Class whenever ContextClassLoaders notifies its listeners.
        ContextClassLoaders.addListener(new ClassListener());
        try {
            // Looked up reflectively and not called directly; any Exception during lookup leaves
            // the method null and GENERIC_SUPPORTED false.
            TypeRef.typeParamsMethod = 
                Class.class.getDeclaredMethod(
                    "getTypeParameters", (Class[]) null);
            GENERIC_SUPPORTED = true;
        } catch (Exception nsme) {        
            TypeRef.typeParamsMethod = null;
            GENERIC_SUPPORTED = false;
        }
    }

    /**
     * Each constant goes through ofClass and so is the instance stored in TYPE_CACHE for its name;
     * for example of("java.lang.String") returns STRING itself.
     */
    public static final TypeRef OBJECT = ofClass(Object.class);

    public static final TypeRef STRING = ofClass(String.class);

    /**
     * Class declares a type parameter, so with reflection support this constant is cached under
     * "java.lang.Class<T>"; of("java.lang.Class") then yields a different instance that is still
     * equal to it.
     */
    public static final TypeRef CLASS = ofClass(Class.class);

    public static final TypeRef BOOLEAN = ofClass(Boolean.class);

    public static final TypeRef BYTE = ofClass(Byte.class);

    public static final TypeRef CHARACTER = ofClass(Character.class);

    public static final TypeRef SHORT = ofClass(Short.class);

    public static final TypeRef INTEGER = ofClass(Integer.class);

    public static final TypeRef LONG = ofClass(Long.class);

    public static final TypeRef FLOAT = ofClass(Float.class);

    public static final TypeRef DOUBLE = ofClass(Double.class);

    public static final TypeRef NUMBER = ofClass(Number.class);

    public static final TypeRef VOID_WRAPPER = ofClass(Void.class);

    /**
     * Primitive Class objects report names such as "boolean" and have no type parameters, so these
     * constants are cached under the keyword itself.
     */
    public static final TypeRef BOOLEAN_PRIMITIVE = ofClass(Boolean.TYPE);

    public static final TypeRef BYTE_PRIMITIVE = ofClass(Byte.TYPE);

    public static final TypeRef CHAR_PRIMITIVE = ofClass(Character.TYPE);

    public static final TypeRef SHORT_PRIMITIVE = ofClass(Short.TYPE);

    public static final TypeRef INT_PRIMITIVE = ofClass(Integer.TYPE);

    public static final TypeRef LONG_PRIMITIVE = ofClass(Long.TYPE);

    public static final TypeRef FLOAT_PRIMITIVE = ofClass(Float.TYPE);

    public static final TypeRef DOUBLE_PRIMITIVE = ofClass(Double.TYPE);

    public static final TypeRef VOID_PRIMITIVE = ofClass(Void.TYPE);

    /**
     * These comparators are non-final, and compareTo reads NATURAL_ORDER at each call, so
     * reassigning it changes the ordering of every instance.
     */
    public static Comparator NAME_ORDER = new SimpleNameComparator();

    public static Comparator PACKAGE_ORDER = new PackageNameComparator();

    public static Comparator NATURAL_ORDER = new NaturalOrderComparator();

    //~ Member Variables -----------------------------------------------------------------

    private final String className;

    /**
     * The simple name after the last '$' or '+' in the part past the package. For example
     * "java.util.Map$Entry" gives "Entry", and arrays keep their brackets, so "java.lang.String[]"
     * gives "String[]".
     */
    private final String leafName;

    /**
     * Everything before the last dot of the stripped name, or EMPTY when there is no dot.
     */
    private final String packageName;

    /**
     * The trimmed input with '/' replaced by '.', before varargs conversion and stripping, so it
     * keeps "..." and type parameters, e.g. "java.util.List<E>".
     */
    private final String internalName;

    /**
     * The JVM descriptor computed at construction. For arrays it is built recursively from the
     * component type, so "int[][]" gives "[" + "[" + "I".
     */
    private final String descriptor;

    public final boolean primitive;

    /**
     * Number of trailing "[]" pairs in the stripped name, as counted by countDimensions.
     */
    private final int arrayDimensions;

    /**
     * True only when a '$' or '+' separator lies strictly inside the simple-name part, neither at
     * its first nor at its last character.
     */
    private final boolean nested;

    /**
     * Set lazily by resolveClass and reset by clearClassCache, with no synchronization; null means
     * not yet resolved or cleared.
     */
    Class cachedClass;

    //~ Methods --------------------------------------------------------------------------

    public String getGenericName() {
        // Returns the qualified name with type parameters already removed, the same value as
        // getQualifiedName; only internalName keeps the parameters.
        return this.className;
    }

    /** alias for {@link #getLeafName()} */
    public String getShortName() {
        return getLeafName();
    }

    /**
     * Returns the <code>TypeRef</code> for the dotted format
     * <code>String</code> <code>name</code>, which must not be null. Reuses
     * the previously-cached instance, or creates and caches a new one.
     *
     */
    public static TypeRef of(String name) {
        // The key is the string exactly as given, so "java.util.List<E>" and "java.util.List", or
        // padded and unpadded spellings, get separate instances that are nevertheless equal and
        // share a hashCode.
        if (name == null) {
            throw new IllegalArgumentException();
        }

        TypeRef result = null;
        // Lookup and insertion happen under one lock, so concurrent callers for the same name
        // receive one instance. Construction runs inside the lock, so a constructor exception
        // leaves nothing cached and propagates to the caller.
        synchronized (TYPE_CACHE) {
            result = (TypeRef) TYPE_CACHE.get(name);
            if (result == null) {
                result = new GenericType(name);
                TYPE_CACHE.put(name, result);
            }
        }
        return result;
    }

    /**
     * Short-cut method for converting all elements of <code>types</code>.
     */
    public static TypeRef[] ofClasses(Class[] types) {
        // A null element makes ofClass throw NullPointerException at its isArray call, and the
        // partly filled array is lost.
        TypeRef[] refs = new TypeRef[types.length];
        for (int i = 0; i < types.length; i++) {
            refs[i] = ofClass(types[i]);
        }
        return refs;
    }

    /**
     * Constructs a <code>TypeRef</code> from the specified <code>type</code>,
     * including its type parameters where reflection supports them.
     * This version does not throw any checked exceptions.
     *
     */
    public static TypeRef ofClass(Class type) {
        // Array classes report names such as "[Ljava.lang.String;" and carry no type parameters,
        // so they are converted through the descriptor path.
        if (type.isArray()) {
            return ofDescriptor(type.getName());
        }
        if (GENERIC_SUPPORTED) {
            try {
                // Invoked reflectively on the given class; the result holds TypeVariable objects,
                // one per declared parameter.
                Object[] params = (Object[]) (typeParamsMethod == null? null : 
                    typeParamsMethod.invoke(type, (Object[]) null));
                if (params == null || params.length == 0) {
                    return TypeRef.of(type.getName());
                } else {
                    StringBuffer buffer = new StringBuffer(50);
                    buffer.append(type.getName()).append('<');
                    for (int i = 0; i < params.length; i++) {
                        // Only the first bound is used. A Class bound is rendered as "class " plus
                        // its name so the checks below can spot Object and strip the prefix; any
                        // other bound uses its toString. For example, Enum gives "java.lang.Enum<E
                        // extends java.lang.Enum<E>>".
                        java.lang.reflect.TypeVariable param = (java.lang.reflect.TypeVariable) params[i];
                        String paramName = param.getName();
                        Object[] bounds = param.getBounds();
                        String boundName = bounds[0] instanceof Class ? STRING_TABLE[33] + ((Class) bounds[0]).getName() : bounds[0].toString();
                        if (i > 0) {
                            buffer.append(',');
                        }
                        // An Object bound is implicit, so only the variable name is written, e.g.
                        // "T".
                        if (STRING_TABLE[28].equals(boundName)) {
                            buffer.append(paramName);
                        } else if (boundName.startsWith(STRING_TABLE[33])) {
                            buffer.append(paramName).append(STRING_TABLE[25]).append(
                                boundName.substring(6));
                        } else {
                            buffer.append(paramName).append(STRING_TABLE[25]).append(boundName);
                        }
                    }
                    buffer.append('>');
                    return TypeRef.of(buffer.toString());
                }
            } catch (Error e) {
                // an error thrown by the reflected methods falls back to the raw name
                LoggingConfig.getLogger(STRING_TABLE[30]).log(
                    CustomLevel.WARNING, STRING_TABLE[32] + type.getName(), e);
                return TypeRef.of(type.getName());
            } catch (RuntimeException e) {
                // Runtime failures while reading parameters or bounds are logged with the
                // missing-bound message, and the raw name is cached in place of the parameterized
                // one.
                LoggingConfig.getLogger(STRING_TABLE[30]).log(
                    CustomLevel.WARNING, STRING_TABLE[29] + type.getName(), e);
                return TypeRef.of(type.getName());
            } catch (IllegalAccessException unexpected) {
                // getTypeParameters is public, so an access failure is not expected to be
                // recoverable and is rethrown unchecked.
                throw new RuntimeException(unexpected);
            } catch (InvocationTargetException wrappedExc) {
                // The cause is matched by class name and not by instanceof. A
                // TypeNotPresentException falls back to the raw name; any other cause is rethrown
                // wrapped.
                if (STRING_TABLE[26].equals(wrappedExc.getTargetException()
                    .getClass().getName())) {
                    LoggingConfig.getLogger(STRING_TABLE[30])
                        .log(CustomLevel.WARNING, STRING_TABLE[29] + type
                            .getName(), wrappedExc);
                    return TypeRef.of(type.getName());
                }
                throw new RuntimeException(wrappedExc);
            }
        } else {
            // Without reflective support, generic classes are cached under their raw name, e.g.
            // "java.util.List".
            return TypeRef.of(type.getName());
        }
    }   

    /**
     * Only instances stored in TYPE_CACHE are reached here. Instances built directly by the
     * constructor, or stored under a different key than their qualified name, rely on the weak
     * listener that resolveClass registers.
     */
    public static void clearCache() {
        synchronized (TYPE_CACHE) {
            // keep the cached instances, only drop their loaded classes
            for (Iterator iter = TYPE_CACHE.values().iterator(); iter.hasNext();) {
                TypeRef element = (TypeRef) iter.next();
                element.cachedClass = null;
            }
        }
    }

    /**
     * Clears the loaded class data of this <code>TypeRef</code> instance. The
     * <code>TypeRef</code> instance will still be cached here, and reloads its
     * class on the next request.
     */
    public void clearClassCache() {
        // A plain unsynchronized write; a concurrent resolveClass may set the field again right
        // away.
        cachedClass = null;
    }

    /** Clears the loaded class of this instance; see {@link #clearClassCache()}. */
    public void clear() {
        clearClassCache();
    }

    /**
     * Constructs a <code>TypeRef</code> from the specified <code>String</code>
     * descriptor, which is converted to a Java name first.
     *
     * @see #getDescriptor()
     */
    public static TypeRef ofDescriptor(String name) {
        // toJavaName accepts slashed or dotted forms; for example "[[I" becomes "int[][]" and
        // "Ljava/lang/String;" becomes "java.lang.String".
        return TypeRef.of(toJavaName(name));
    }

    /**
     * Creates a new TypeRef representing <code>className</code>, which must
     * not be null. Type parameters are stripped from the qualified name but
     * kept in the internal name.
     *
     */
    protected TypeRef(String className) {
        if (className == null) {
            throw new IllegalArgumentException(STRING_TABLE[19]);
        }
        // Rejects names that are empty after trimming, that start with '<', that end with '.' but
        // not with "...", or that contain a NUL character.
        String simpleClassName = className.trim();
        if (simpleClassName.length() == 0 || simpleClassName.charAt(0) == '<'
            || simpleClassName.endsWith(".") && !simpleClassName.endsWith(STRING_TABLE[18])
            || simpleClassName.indexOf(0) >= 0) {
            throw new IllegalArgumentException(STRING_TABLE[16] + simpleClassName + "\"");
        }

        // A leading '[' marks a descriptor, so "[I" is turned into "int[]" before any other
        // parsing.
        if (simpleClassName.indexOf('[') == 0) {
            simpleClassName = toJavaName(simpleClassName);
        }

        // Slashes become dots first, so "java/util/Map$Entry" and "java.util.Map$Entry" produce
        // the same fields. internalName is fixed at this point, before varargs and type parameters
        // are rewritten.
        String internalNameBuf = simpleClassName.replace('/', '.');
        internalName = internalNameBuf;
        simpleClassName = internalNameBuf;
        // Varargs are treated as one array dimension, so "String..." becomes "String[]" for the
        // qualified name, the dimension count and the descriptor.
        if (simpleClassName.endsWith(STRING_TABLE[18])) {
            simpleClassName = simpleClassName.substring(0, simpleClassName.length() - 3)
                    + STRING_TABLE[17];
        }
        // Removes parameter lists innermost first, since the last '<' always pairs with the next
        // '>'. For example "java.lang.Enum<E extends java.lang.Enum<E>>" drops "<E>", then the
        // outer list, leaving "java.lang.Enum". A '<' with no later '>' throws.
        int typeParamsStart = simpleClassName.lastIndexOf('<');
        while(typeParamsStart >= 0) {
            int typeParamsEnd = simpleClassName.indexOf('>', typeParamsStart);
            if (typeParamsEnd < 0) {
                throw new IllegalArgumentException(simpleClassName);
            }
            simpleClassName = simpleClassName.substring(0, typeParamsStart)
                + simpleClassName.substring(typeParamsEnd + 1);
            typeParamsStart = simpleClassName.lastIndexOf('<');
        }

        // Trimmed again because stripping can leave a trailing space, e.g. "java.util.List <E>"
        // becomes "java.util.List".
        this.className = simpleClassName.trim();
        arrayDimensions = countDimensions(simpleClassName, simpleClassName.indexOf('['));

        // For "java.util.Map$Entry", the last dot is at 9, giving package "java.util", path
        // "Map$Entry" and leaf "Entry".
        int lastDotIndex = this.className.lastIndexOf('.');
        packageName = lastDotIndex < 0 ? EMPTY : this.className.substring(0, lastDotIndex);
        String pathWithinPackage = this.className.substring(lastDotIndex + 1);
        leafName = pathWithinPackage.substring(lastNestedSeparator(pathWithinPackage) + 1);

        primitive = PRIMITIVE_NAMES.contains(simpleClassName) & Character
            .isLowerCase(simpleClassName.charAt(0));

        // getComponentType goes through of(), so this recursion caches every array level. It runs
        // inside the synchronized block of of(), and Java monitors are reentrant, so the nested
        // of() call does not deadlock.
        if (isArray()) {
            descriptor = "[" + getComponentType().getDescriptor();
        } else {
            if (primitive) {
                descriptor = String.valueOf(descriptorChar(simpleClassName));
            } else {
                // Parameters are already stripped, so generic types get the raw descriptor, e.g.
                // "Ljava/util/Map$Entry;".
                descriptor = 'L' + simpleClassName.replace('.', '/') + ';';
            }
        }
        // For "java.util.Map$Entry", the prefix length is 10 and '$' is at 13, which is past the
        // prefix and before the last character, so the type is nested. For "com.x.$Proxy1", the
        // '$' sits at the prefix length 6, so it is not nested.
        int namePrefixLength = simpleClassName.lastIndexOf('.') + 1;
        int lastNestedSeparator = lastNestedSeparator(simpleClassName);
        nested = (lastNestedSeparator > namePrefixLength)
            && (lastNestedSeparator < simpleClassName.length() - 1);
    }

    /**
     * Walks from the first '[' in steps of two and requires each pair to be exactly "[]".
     * "int[][]" gives (7 - 3) / 2 = 2, while "int[]x" and "int[" throw.
     */
    private static int countDimensions(String fqName, int arrayIndex) {
        int arrayDims = 0;
        if (arrayIndex > 0) {
            for (int i = arrayIndex; i < fqName.length(); i += 2) {
                char char1 = fqName.charAt(i);
                char char2 = (i + 1 < fqName.length()) ? fqName.charAt(i + 1) : (char) 0;
                if (char1 != '[' || char2 != ']') {
                    throw new IllegalArgumentException(fqName);
                }
            }
            arrayDims = (fqName.length() - arrayIndex) / 2;
        }
        validateDimensions(fqName, arrayDims);
        return arrayDims;
    }

    /**
     * Rejects any bracket before the trailing dimension pairs. Both indexes are first occurrences,
     * so with zero dimensions any bracket at all, as in "a]b", throws.
     */
    private static void validateDimensions(String name, int arrayDimensions) {
        int endComponentClass = name.length() - 2 * arrayDimensions;
        int firstBraceIndex = name.indexOf('[');
        int lastBraceIndex = name.indexOf(']');
        if ((firstBraceIndex < endComponentClass && firstBraceIndex >= 0)
            || (lastBraceIndex < endComponentClass && lastBraceIndex >= 0)) {
            throw new IllegalArgumentException(name);
        }
    }

    /**
     * Returns true if this <code>TypeRef</code> is a valid Java identifier,
     * meaning that each identifier part is a valid Java variable or method
     * identifier.
     */
    public boolean isJavaIdentifier() {
        // Checks the stripped qualified name. '$' passes as an identifier part, while '+' and
        // array brackets fail, and two dots in a row fail.
        char[] chars = className.toCharArray();
        if (!Character.isJavaIdentifierStart(chars[0])) {
            return false;
        }
        for (int i = 1; i < chars.length; i++) {
            if (!Character.isJavaIdentifierPart(chars[i])
                && !(chars[i] == '.' && chars[i - 1] != '.')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Answers whether this <code>TypeRef</code> represents an array or
     * multi-dimensional array type.
     */
    public boolean isArray() {
        return arrayDimensions > 0;
    }

    /**
     * Answers the number of dimensions in this <code>TypeRef</code> array
     * type.
     */
    public int getArrayDimensions() {
        return arrayDimensions;
    }

    /**
     * Returns a <code>TypeRef</code> instance representing the type of
     * component elements in an array-type <code>TypeRef</code>. In the case of
     * a multi-dimensional array type, only the first level of element types
     * are returned. Answers null for a non-array type.
     *
     *
     * @see #getElementType()
     */
    public TypeRef getComponentType() {
        // Removes one "[]" and goes through of(), so the result is the cached instance. Type
        // parameters are not restored, because className is already stripped.
        return arrayDimensions <= 0? null : TypeRef.of(className.substring(0, className
            .length() - 2));
    }

    /**
     * Returns the base element type independent of whether this type is an
     * array of primitives or objects, or an array of arrays, or any such
     * combination.
     */
    public TypeRef getElementType() {
        // Built directly with the constructor and not through of(). Each call creates a fresh,
        // uncached plain TypeRef that is equal to the cached one.
        return arrayDimensions <= 0? this : new TypeRef(className
            .substring(0, className.length() - 2 * arrayDimensions));
    }

    /**
     * Returns the name of this <code>TypeRef</code> without package, array, or
     * inner-class qualifying names.
     *
     */
    public String getLeafName() {
        return leafName;
    }

    /**
     * Like getLeafName(), but computed from the internal name.
     *
     */
    public String getSimpleName() {
        // The separator index is computed on GenericType.erasure of the internal path and then
        // applied to the internal path itself.
        String pathWithinPackage = getPathWithinPackage();
        int lastNestedSeparatorIndex = lastNestedSeparator(GenericType.erasure(pathWithinPackage));
        return pathWithinPackage.substring(lastNestedSeparatorIndex + 1);
    }

    /**
     * Returns the name of this <code>TypeRef</code> relative to its package,
     * including any inner class qualifications.
     *
     */
    public String getRelativeName() {
        // Drops the package and its dot, e.g. "java.util.Map$Entry" gives "Map$Entry".
        return packageName.length() == 0? className : this.className
            .substring(packageName.length() + 1);
    }

    /**
     * Returns the internal name of this type relative to its package.
     * Inner-class qualifications are included.
     *
     */
    public String getPathWithinPackage() {
        // The package is taken from the stripped name, which is a prefix of the internal name, so
        // "java.util.List<java.lang.String>" gives "List<java.lang.String>".
        String relativeName = getInternalName();
        return packageName.length() == 0? relativeName : relativeName
            .substring(packageName.length() + 1);
    }

    /**
     * Answers whether this <code>TypeRef</code> represents a
     * <code>class</code> that is an inner or nested class of an enclosing
     * <code>TypeRef</code>.
     */
    public boolean isNested() {
        return nested;
    }

    public boolean isAnonymous() {
        // Anonymous when the leaf starts with a digit, as in "Outer$1", or when any enclosing type
        // is; for example "Outer$1$Local" recurses to "Outer$1".
        boolean numberedName = leafName.length() > 0 && Character.isDigit(leafName.charAt(0));
        TypeRef enclosingType = getEnclosingType();
        boolean insideAnonymous = (enclosingType != null && enclosingType.isAnonymous());

        return numberedName || insideAnonymous;
    }

    /**
     * Returns a <code>TypeRef</code> representing the nearest outer declaring
     * type that encloses this <code>TypeRef</code>. This method answers null
     * if this type is not a nested class type.
     */
    public TypeRef getEnclosingType() {
        // Backs up over runs of '$', so "Outer$$Inner" gives "Outer". Returns null when no
        // separator lies past the start of the simple name. The result is built directly and is
        // not cached.
        int index = lastNestedSeparator(className);
        while (index > 0 && className.charAt(index - 1) == '$') {
            index--;
        }
        if (index <= this.className.lastIndexOf('.') + 1) {
            return null;
        } else {
            return new TypeRef(this.className.substring(0, index));
        }
    }

    private static int lastNestedSeparator(String text) {
        // Both '$' and '+' count as nested-type separators; -1 means neither occurs.
        return Math.max(text.lastIndexOf('$'), text.lastIndexOf('+'));
    }

    public TypeRef getOutermostType() {
        // Walks outward one level at a time, e.g. "a.A$B$C" to "a.A$B" to "a.A".
        TypeRef current = this;
        while (current != null && current.isNested()) {
            current = current.getEnclosingType();
        }
        return current;
    }

    /**
     * Returns the package name, or an empty string for the default package.
     *
     */
    public String getPackageName() {
        return packageName;
    }

    public String getQualifiedName() {
        return className;
    }

    /**
     * Answers the dotted name this <code>TypeRef</code> was created from,
     * including any type parameters.
     *
     */
    public String getInternalName() {
        return internalName;
    }

    /**
     * Returns a <code>String</code> instance representing this
     * <code>TypeRef</code> in descriptor format, with '/' as package
     * separator.
     *
     */
    public String getDescriptor() {
        return descriptor;
    }

    private static char descriptorChar(String name) {
        // Valid only for names in PRIMITIVE_NAMES. The first letter picks the code, and the second
        // letter separates "boolean" ('Z') from "byte" ('B'); "long" maps to 'J'.
        switch (name.charAt(0)) {
        case 'i':
            return 'I';
        case 'b':
            if (name.charAt(1) == 'o') {
                return 'Z';
            } else {
                return 'B';
            }
        case 'v':
            return 'V';
        case 'c':
            return 'C';
        case 's':
            return 'S';
        case 'l':
            return 'J';
        case 'f':
            return 'F';
        case 'd':
            return 'D';
        default:
            if (!ASSERTIONS_DISABLED) {
                throw new AssertionError(name);
            }
        }
        return 'V';
    }

    /**
     * Returns this <code>TypeRef</code> name in the correct format to be
     * loaded through a ClassLoader. Returns null if this is a primitive type.
     *
     */
    public String getLoadableName() {
        // Arrays use the Class.forName form, e.g. "java.lang.String[]" gives "[Ljava.lang.String;"
        // and "int[]" gives "[I".
        if (primitive) {
            return null;
        }
        if (isArray()) {
            return getDescriptor().replace('/', '.');
        }
        return className;
    }

    /**
     * Returns the package-qualified file name of the element type of this
     * <code>TypeRef</code>.
     *
     */
    public String getClassFileName() {
        // Array brackets are dropped first, so "java.util.Map$Entry[]" gives
        // "java/util/Map$Entry.class".
        return getElementType().getQualifiedName().replace('.', '/') + CLASS_SUFFIX;
    }

    /**
     * This is a convenience form of <code>getResourcePath(null);</code>
     *
     * @see #getResourcePath(String)
     */
    public String getClassFilePath() {
        return getResourcePath(null);
    }

    /**
     * Accepts either a <code>String</code> path whose file name is placed in
     * the package directory of this <code>TypeRef</code>, or
     * <code>null</code>, which answers the file path of the outermost
     * enclosing type.
     *
     *
     * @see #getClassFilePath()
     */
    public String getResourcePath(String destinationPath) {
        // With null, nested types map to the source file of their outermost type, so
        // "a.b.Outer$Inner" gives "a/b/Outer.java".
        if (destinationPath == null) {
            TypeRef outermostType = this;
            while (outermostType.isNested()) {
                outermostType = outermostType.getEnclosingType();
            }
            return outermostType.getElementType().getQualifiedName().replace('.', '/') + FILE_SUFFIX;
        }

        // Only the last path element is kept: "dir/Foo.txt" in package "a.b" gives "a/b/Foo.txt".
        // Separators are interpreted by java.io.File for the platform.
        File file = new File(destinationPath);
        String fileName = file.getName();

        // Unless packageName == "", need to stitch back
        // relative package dirs path
        if (packageName.length() > 0) {
            return packageName.replace('.', '/') + '/' + fileName;
        }

        return fileName;
    }

    public boolean isPrimitive() {
        return primitive;
    }

    /**
     * Answers whether the type represented by <code>object</code> is a
     * subtype of this instance (i.e. whether it may be cast to the type this
     * instance represents). Throws <code>ClassNotFoundException</code> if the
     * corresponding <code>Class</code> referenced by this
     * <code>TypeRef</code> could not be loaded.
     */
    public boolean isInstance(Object object) throws ClassNotFoundException {
        // Primitive types match their boxed wrapper, so int accepts an Integer. A null object
        // gives false here and also from Class.isInstance below.
        if (primitive) {
            switch (descriptorChar(this.className)) {
            case 'B':
                return object instanceof Byte;
            case 'S':
                return object instanceof Short;
            case 'I':
                return object instanceof Integer;
            case 'J':
                return object instanceof Long;
            case 'F':
                return object instanceof Float;
            case 'D':
                return object instanceof Double;
            case 'Z':
                return object instanceof Boolean;
            case 'V':
                return object instanceof Void;
            case 'C':
                return object instanceof Character;
            default:
                if (!ASSERTIONS_DISABLED) {
                    throw new AssertionError();
                }
                return false;
            }
        }
        Class reflectedClass = resolveClass();
        return reflectedClass.isInstance(object);
    }

    public String toString() {
        return className;
    }

    public Class resolveClass() throws ClassNotFoundException {
        // The field is read once into a local, so an already resolved class returns without taking
        // the lock.
        Class resolved = cachedClass;
        if (resolved != null) {
            return resolved;
        }
        // Primitive classes come from the wrapper TYPE constants and are never loaded by name.
        if (isPrimitive()) {
            return cachedClass = primitiveClass();
        }
        synchronized (TYPE_CACHE) {
            // An instance that is not the map entry for its qualified name is not reached by
            // clearCache. Examples are constructor-built instances and generic ones keyed as
            // "java.lang.Class<T>". Such an instance registers itself weakly so its clear() still
            // runs; the check repeats on each uncached resolve.
            if (TYPE_CACHE.get(className) != this) {
                ContextClassLoaders.addWeakListener(this);
            }
        }
        String rClassName = isArray()? descriptor.replace('/', '.') : className;
        ClassLoader oldLoader = null;
        // Loading is retried if the current context loader changed during Class.forName, so the
        // cached Class belongs to the loader that is current on return. Passing true runs the
        // class's static initializers.
        do {
            try {
                oldLoader = ContextClassLoaders.currentLoader();
                cachedClass = resolved = Class.forName(rClassName, true, oldLoader);
            } catch (NoClassDefFoundError e) {
                throw new ClassNotFoundException(className, e);
            }
        } while (oldLoader != ContextClassLoaders.currentLoader());
        return resolved;
    }

    private Class primitiveClass() {
        // Maps the descriptor code back to the wrapper TYPE constant; names outside
        // PRIMITIVE_NAMES reach the default branch.
        switch (descriptorChar(this.className)) {
        case 'B':
            return Byte.TYPE;
        case 'S':
            return Short.TYPE;
        case 'I':
            return Integer.TYPE;
        case 'J':
            return Long.TYPE;
        case 'F':
            return Float.TYPE;
        case 'D':
            return Double.TYPE;
        case 'Z':
            return Boolean.TYPE;
        case 'C':
            return Character.TYPE;
        case 'V':
            return Void.TYPE;
        default:
            if (!ASSERTIONS_DISABLED) {
                throw new AssertionError();
            }
        }
        return Void.TYPE;
    }

    /**
     * Answers whether the object passed as <code>other</code> is a
     * <code>TypeRef</code> with identical <code>className</code> field
     * contents.
     */
    public boolean equals(Object other) {
        // Only stripped qualified names are compared, so "java.util.List<E>" equals
        // "java.util.List" whatever the runtime subclass of either side.
        if (other == this) {
            return true;
        }
        if (other instanceof TypeRef) {
            final TypeRef otherRef = (TypeRef) other;
            return this.className.equals(otherRef.className);

        } else {
            return false;
        }
    }

    /**
     * Answers whether the argument <code>other</code> <code>TypeRef</code> has
     * the same classname, considering package name where available. If either
     * package name is empty, only the leaf names are compared.
     *
     */
    public boolean isSameClass(TypeRef other) {
        // If either side has an empty package, only leaf names are compared, so "Entry" matches
        // "java.util.Map$Entry".
        if ("".equals(this.packageName) || "".equals(other.packageName)) {
            return this.leafName.equals(other.leafName);
        } else {
            return this.className.equals(other.className);
        }
    }

    public int hashCode() {
        // Uses the same field as equals, so instances that are equal but carry different type
        // parameters hash alike.
        return className.hashCode();
    }

    public boolean equalsType(TypeRef other) {
        return equals(other);
    }

    /**
     * The base version is always false, so hasAmbiguousNames here always returns false; its checks
     * run only for an override that returns true.
     */
    public boolean isParameterized() {
        return false;
    }

    /**
     * A type counts as ambiguous when its own name or any type argument has no dot, such as a bare
     * variable "T".
     */
    public boolean hasAmbiguousNames() {
        if (isParameterized()) {
            TypeRef[] typeArgs = getTypeParameters();
            if (getGenericName().indexOf('.') < 0) {
                return true;
            }
            for (int i = 0; i < typeArgs.length; i++) {
                if (typeArgs[i].getQualifiedName().indexOf('.') < 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isVoid() {
        // Matches only the primitive "void", not java.lang.Void.
        return STRING_TABLE[34].equals(getQualifiedName());
    }

    public final boolean isFloatingType() {
        return isDoubleType() || isFloatType();
    }

    public final boolean isDoubleType() {
        // These predicates accept both the primitive keyword and its java.lang wrapper name.
        String qualifiedName = getQualifiedName();
        return STRING_TABLE[8].equals(qualifiedName) || STRING_TABLE[20].equals(qualifiedName);
    }

    public final boolean isFloatType() {
        String qualifiedName = getQualifiedName();
        return STRING_TABLE[24].equals(qualifiedName) || STRING_TABLE[22].equals(qualifiedName);
    }

    public boolean isIntegralType() {
        String qualifiedName = getQualifiedName();
        // The primitive flag chooses between keywords and wrapper names; char and Character count
        // as non-integral.
        if (primitive) {
            return STRING_TABLE[1].equals(qualifiedName) 
                || STRING_TABLE[0].equals(qualifiedName)
                || STRING_TABLE[3].equals(qualifiedName) 
                || STRING_TABLE[2].equals(qualifiedName);
        } else {
            return STRING_TABLE[5].equals(qualifiedName) 
                || STRING_TABLE[4].equals(qualifiedName)
                || STRING_TABLE[7].equals(qualifiedName) 
                || STRING_TABLE[6].equals(qualifiedName);
        }
    }

    public final boolean isBooleanType() {
        String qualifiedName = getQualifiedName();
        return STRING_TABLE[9].equals(qualifiedName) 
            || STRING_TABLE[10].equals(qualifiedName);
    }

    public final boolean isByteType() {
        String qualifiedName = getQualifiedName();
        return STRING_TABLE[0].equals(qualifiedName) || STRING_TABLE[4].equals(qualifiedName);
    }

    public final boolean isCharType() {
        String qualifiedName = getQualifiedName();
        return STRING_TABLE[15].equals(qualifiedName) || STRING_TABLE[14].equals(qualifiedName);
    }

    public final boolean isShortType() {
        String qualifiedName = getQualifiedName();
        return STRING_TABLE[3].equals(qualifiedName) || STRING_TABLE[6].equals(qualifiedName);
    }

    public final boolean isIntType() {
        String qualifiedName = getQualifiedName();
        return STRING_TABLE[1].equals(qualifiedName) || STRING_TABLE[5].equals(qualifiedName);
    }

    public final boolean isLongType() {
        String qualifiedName = getQualifiedName();
        return STRING_TABLE[2].equals(qualifiedName) || STRING_TABLE[7].equals(qualifiedName);
    }

    public boolean isReference() {
        return !isWideDescriptor();
    }

    /**
     * True only for primitive long and double, whose values take two JVM local-variable or stack
     * slots; the wrappers Long and Double are not included.
     */
    public boolean isWideDescriptor() {
        return primitive
            && (STRING_TABLE[2].equals(leafName) || STRING_TABLE[8]
                .equals(leafName));
    }

    public boolean isWrapperType() {
        return WRAPPER_NAMES.contains(getQualifiedName());
    }

    public Class wrapperPrimitiveClass() {
        if (isWrapperType()) {
            // Index 10 is the first letter after "java.lang.", e.g. 'I' in "java.lang.Integer".
            // Index 11 separates "Byte" from "Boolean". Non-wrapper types fall through to the
            // InternalException.
            switch (getQualifiedName().charAt(10)) {
            case 'I':
                return Integer.TYPE;
            case 'L':
                return Long.TYPE;
            case 'B':
                if (getQualifiedName().charAt(11) == 'y') {
                    return Byte.TYPE;
                } else {
                    return Boolean.TYPE;
                }
            case 'S':
                return Short.TYPE;
            case 'F':
                return Float.TYPE;
            case 'D':
                return Double.TYPE;
            case 'C':
                return Character.TYPE;
            case 'V':
                return Void.TYPE;
            default:
                // resume exception logic
            }
        }
        throw new InternalException(STRING_TABLE[35]
            + getQualifiedName());
    }

    public Class getWrapperClass() {
        if (primitive) {
            // Selects by the keyword's first letter, using the second letter for byte versus
            // boolean; non-primitive types throw InternalException.
            switch (getQualifiedName().charAt(0)) {
            case 'i':
                return Integer.class;
            case 'l':
                return Long.class;
            case 'b':
                if (getQualifiedName().charAt(1) == 'y') {
                    return Byte.class;
                } else {
                    return Boolean.class;
                }
            case 's':
                return Short.class;
            case 'f':
                return Float.class;
            case 'd':
                return Double.class;
            case 'c':
                return Character.class;
            case 'v':
                return Void.class;
            default:
                // resume exception logic
            }
        }
        throw new InternalException(STRING_TABLE[23]
            + className);
    }

    public TypeRef[] getTypeParameters() {
        // The base type has no type arguments, so a new empty array is returned on each call.
        return new TypeRef[0];
    }

    public int compareTo(Object other) {
        return NATURAL_ORDER.compare(this, other);
    }

    public static String toJavaName(String descriptor) {
        int dimensions = 0;
        // Each leading '[' adds one dimension, appended as "[]" at the end; input that is empty
        // after the brackets throws.
        while (descriptor.startsWith("[")) {
            dimensions++;
            descriptor = descriptor.substring(1);
        }
        if (descriptor.length() == 0) {
            throw new IllegalArgumentException(descriptor);
        }
        StringBuffer builder = new StringBuffer(descriptor.length() + 10);
        switch (descriptor.charAt(0)) {
        case 'L':
        case 'T':
        case 'Q':
            // Drops the leading kind letter and the last character. A name ending in '>' carries
            // generic arguments, e.g. "Ljava/util/List<Ljava/lang/String;>;" gives
            // "java.util.List<java.lang.String>". Slashes are replaced before the arguments are
            // parsed.
            String cName = descriptor.substring(1, descriptor.length() - 1);
            cName = cName.replace('/', '.');
            if (cName.endsWith(">")) {
                int argumentsStart = cName.indexOf('<');
                builder.append(cName.substring(0, argumentsStart + 1));
                String arguments = parseTypeArguments(
                    cName.substring(argumentsStart + 1, cName.length() - 1));
                builder.append(arguments);
                builder.append('>');
            } else {
                builder.append(cName);
            }
            break;
        case 'B':
            builder.append(STRING_TABLE[0]);
            break;
        case 'C':
            builder.append(STRING_TABLE[15]);
            break;
        case 'D':
            builder.append(STRING_TABLE[8]);
            break;
        case 'F':
            builder.append(STRING_TABLE[24]);
            break;
        case 'I':
            builder.append(STRING_TABLE[1]);
            break;
        case 'J':
            builder.append(STRING_TABLE[2]);
            break;
        case 'S':
            builder.append(STRING_TABLE[3]);
            break;
        case 'Z':
            builder.append(STRING_TABLE[9]);
            break;
        case 'V':
            builder.append(STRING_TABLE[34]);
            break;
        default:
            throw new IllegalArgumentException(descriptor);
        }

        for (int i = 0; i < dimensions; i++) {
            builder.append('[').append(']');
        }
        return builder.toString();
    }

    /**
     * Splits a signature argument list into Java names joined with ",". '+' becomes "? extends ",
     * '-' becomes "? super " and '*' becomes "?". Each argument is converted recursively by
     * toJavaName, so "+Ljava.lang.Number;*" gives "? extends java.lang.Number,?".
     */
    private static String parseTypeArguments(String argsString) {
        List args = new ArrayList();
        char[] argsChars = argsString.toCharArray();
        for (int i = 0; i < argsChars.length; i++) {
            String name;
            StringBuffer dimensionBraces = new StringBuffer(128);
            String kind = EMPTY;
            if (argsChars[i] == '+') {
                kind = STRING_TABLE[12];
                i++;
            } else if (argsChars[i] == '-') {
                kind = STRING_TABLE[11];
                i++;
            } else if (argsChars[i] == '*') {
                args.add("?");
                continue;

            }
            // Leading '[' characters are kept so toJavaName adds the dimensions, e.g. "[I" gives
            // "int[]".
            while (argsChars[i] == '[') {
                dimensionBraces.append('[');
                i++;
            }
            dimensionBraces.append(argsChars[i]);
            int typeParameterSegments;
            if (argsChars[i] == 'L' || argsChars[i] == 'T' || argsChars[i] == 'Q') {
                typeParameterSegments = 0;
                // Copies up to the ';' at depth zero, counting '<' and '>' so that a nested
                // argument list such as "Ljava.util.List<Ljava.lang.String;>;" stays in one piece.
                // Without a closing ';' the index runs past the array and throws
                // ArrayIndexOutOfBoundsException.
                do {
                    i++;
                    if (argsChars[i] == ';' && typeParameterSegments <= 0) {
                        dimensionBraces.append(';');
                        break;
                    } else {
                        if (argsChars[i] == '<') {
                            typeParameterSegments++;
                        }
                        dimensionBraces.append(argsChars[i]);
                        if (argsChars[i] == '>') {
                            typeParameterSegments--;
                        }
                    }
                } while (i >= 0);
            }
            name = kind + TypeRef.toJavaName(dimensionBraces.toString());
            args.add(name);
        }
        StringBuffer translated = new StringBuffer();
        for (Iterator iter = args.iterator(); iter.hasNext();) {
            String arg = (String) iter.next();
            translated.append(arg);
            if (iter.hasNext()) {
                translated.append(STRING_TABLE[13]);
            }
        }
        return translated.toString();
    }

    /**
     * When both names have their last separator at the same index with an equal prefix and both
     * end in a digit, the suffixes are compared as integers, so "Outer$2" sorts before "Outer$10".
     * Otherwise plain String order applies, which puts "Outer$10" first.
     */
    private static int compareNumericSuffix(final String a, final String b) {
        int aDollar = lastNestedSeparator(a);
        int bDollar = lastNestedSeparator(b);

        boolean sameParents = (aDollar == bDollar) && (aDollar > -1);
        if (sameParents) {
            String aParent = a.substring(0, aDollar);
            String bParent = b.substring(0, bDollar);
            sameParents = aParent.equals(bParent);
            if (sameParents) {
                char aLast = a.charAt(a.length() - 1);
                char bLast = b.charAt(b.length() - 1);
                boolean bothDigits = Character.isDigit(aLast)
                    && Character.isDigit(bLast);

                if (bothDigits) {
                    String aSuffix = a.substring(aDollar + 1);
                    String bSuffix = b.substring(bDollar + 1);
                    try {
                        // A suffix that ends in a digit but is not wholly numeric, such as "a1",
                        // fails parsing and falls through to string comparison.
                        return Integer.parseInt(aSuffix)
                            - Integer.parseInt(bSuffix);
                    } catch (NumberFormatException unexpected) {
                        // just drop into default strcmp implementation below
                    }
                }
            }
        }

        return a.compareTo(b);
    }

    /**
     * Shared entry point for the three comparators below.
     */
    static int compareTypeNames(String a, String b) {
        return compareNumericSuffix(a, b);
    }

    private static char[] toXorChars(String clear) {
        char[] chars = clear.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 'V';
        }
        return chars;
    }

    private static String fromXorChars(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
            case 0:
                chars[i] ^= 99;
                break;
            case 1:
                chars[i] ^= 11;
                break;
            case 2:
                chars[i] ^= 53;
                break;
            case 3:
                chars[i] ^= 29;
                break;
            default:
                chars[i] ^= 86;
            }
        }
        return new String(chars).intern();
    }

    /** Drops the cached classes of all cached instances when the context loaders change. */
    static class ClassListener implements Clearable {
        /**
         * The one instance is registered in the static initializer, so each notification clears
         * every instance in TYPE_CACHE.
         */
        public void clear() {
            clearCache();
        }
    }

    /** Orders by relative name, then by qualified name. */
    static class SimpleNameComparator implements Comparator, Serializable {
        public int compare(Object a, Object b) {
            TypeRef left = (TypeRef) a;
            TypeRef right = (TypeRef) b;
            // Relative names decide first, and the qualified name breaks ties, so "a.Foo" sorts
            // before "b.Foo". Arguments that are not TypeRef instances throw ClassCastException.
            int result = compareTypeNames(left.getRelativeName(), right.getRelativeName());
            return result != 0 ? result : compareTypeNames(left.getQualifiedName(), right.getQualifiedName());
        }
    }

    /** Orders by package name, then by relative name. */
    static class PackageNameComparator implements Comparator, Serializable {
        public int compare(Object a, Object b) {
            TypeRef left = (TypeRef) a;
            TypeRef right = (TypeRef) b;
            // Packages are compared as plain strings, so the default package "" sorts before any
            // named package.
            int result = left.getPackageName().compareTo(right.getPackageName());
            return result != 0 ? result : compareTypeNames(left.getRelativeName(), right.getRelativeName());
        }
    }

    /** Orders by qualified name, numbered nested types by number. */
    static class NaturalOrderComparator implements Comparator, Serializable {
        public int compare(Object a, Object b) {
            // compareTo delegates here through NATURAL_ORDER, so comparing with a non-TypeRef
            // throws ClassCastException.
            return compareTypeNames(((TypeRef) a).getQualifiedName(), ((TypeRef) b).getQualifiedName());
        }
    }
} // end TypeRef
