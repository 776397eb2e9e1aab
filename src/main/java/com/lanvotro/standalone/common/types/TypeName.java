/*
 * Parses Java type names written with dots for packages, '$' for nested types, trailing "[]" or
 * "..." for arrays and angle brackets for type arguments, and renders them under combinations of
 * the bit flags below. Instances come from get, which caches one per exact input string in a
 * synchronized map. The constructor calls get again for the outer type and the array component,
 * and through TypeArgument for each argument's bound, so one name builds its chain of related
 * instances. fromClass and fromDescriptor turn reflection names and JVM descriptors into this text
 * before calling get, and toClass goes the other way.
 */
package com.lanvotro.standalone.common.types;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A parsed Java type name with support for packages, nested types, arrays and type arguments.
 * Instances are cached and obtained through {@link #get(String)}.
 */
public class TypeName {
    public static final String EMPTY = "";

    public static final String SOURCE_SUFFIX;

    public static final String CLASS_SUFFIX;

    /**
     * format returns a stored string for exactly FULL_NAME, CLASS_NAME, SIMPLE_NAME and
     * ARGUMENTS_FORMAT. Any other combination of these bits is assembled piece by piece.
     */
    public static final int INCLUDE_PACKAGE = 1;

    public static final int INCLUDE_OUTER = 2;

    public static final int ARRAY_BRACKETS_FLAG = 4;

    public static final int TYPE_ARGUMENTS_FLAG = 8;

    public static final int FULL_NAME = INCLUDE_PACKAGE | INCLUDE_OUTER
            | ARRAY_BRACKETS_FLAG | TYPE_ARGUMENTS_FLAG;

    public static final int WITHOUT_PACKAGE = INCLUDE_OUTER
            | ARRAY_BRACKETS_FLAG | TYPE_ARGUMENTS_FLAG;

    public static final int ARGUMENTS_FORMAT = TypeName.ARRAY_BRACKETS_FLAG
            | TypeName.TYPE_ARGUMENTS_FLAG;

    public static final int CLASS_NAME = ARRAY_BRACKETS_FLAG
            | TypeName.INCLUDE_OUTER | TypeName.INCLUDE_PACKAGE;

    public static final int SIMPLE_NAME = ARRAY_BRACKETS_FLAG;

    public static final int PACKAGE_AND_OUTER = INCLUDE_PACKAGE | INCLUDE_OUTER;

    /**
     * Everything before the last dot of className, or EMPTY itself when className has no dot.
     */
    private final String packageName;

    /**
     * Text after the last dot and the last '$', still carrying any "[]" pairs, e.g. "C[]" for
     * "a.B$C[]".
     */
    private final String simpleName;

    /**
     * Name without type arguments but with array brackets, e.g. "java.util.List[]" for
     * "java.util.List<String>[]". equals, hashCode and the comparators rely on it.
     */
    private final String className;

    /**
     * Simple name with arguments in ARGUMENTS_FORMAT and array brackets, e.g. "List<String>[]".
     * For a name without arguments it is simpleName.
     */
    private final String typeArgumentsText;

    /**
     * The normalized input when it has type arguments, otherwise className.
     */
    private final String canonicalText;

    private final int arrayDepth;

    private final TypeArgument[] typeArguments;

    /**
     * Enclosing type parsed from the text before the last top-level '$', or null.
     */
    private final TypeName outerType;

    private final String descriptor;

    private final boolean primitive;

    private static final Set PRIMITIVE_NAMES;

    /**
     * Maps the string passed to get to its instance. Entries are never removed.
     */
    private static final Map TYPE_CACHE;

    public static final TypeName OBJECT_TYPE;

    public static final TypeName STRING_TYPE;

    public static final TypeName CLASS_TYPE;

    public static final TypeName THROWABLE_TYPE;

    public static final TypeName VOID_TYPE;

    public static Comparator NAME_COMPARATOR;

    public static Comparator SIGNATURE_COMPARATOR;

    public static Comparator NUMBERED_COMPARATOR;

    /**
     * Shared text looked up by position: index 0 is "[]" and indexes 1 to 9 are the primitive
     * names.
     */
    private static String[] stringTable;

    private TypeName(final String name) {
        final String actualName = normalize(name);

        int length = actualName.length();

        int depth = 0;
        // Counts trailing "[]" pairs while keeping at least one character before them, e.g.
        // "int[][]" gives depth 2. The brackets stay in className.
        while (length > 2 && actualName.charAt(length - 1) == ']'
                && actualName.charAt(length - 2) == '[') {
            depth++;
            length -= 2;
        }

        this.arrayDepth = depth;

        // Type arguments are removed first so that dots inside them, as in
        // "List<java.lang.String>", do not move the package split.
        this.className = stripTypeArguments(actualName).trim();
        final int lastDot = className.lastIndexOf('.');
        this.packageName = (lastDot < 0) ? EMPTY : className.substring(0,
                lastDot);
        final String outerAndName = className.substring(lastDot + 1);
        this.simpleName = outerAndName.substring(lastDollarIndex(outerAndName) + 1);

        // The lowercase test is a quick filter. Since className keeps array brackets, "int[]" is
        // never primitive.
        this.primitive = Character.isLowerCase(className.charAt(0))
                && PRIMITIVE_NAMES.contains(className);

        // Array descriptors recurse through the cached component type, so "int[][]" becomes "[[I".
        // Reference types use slashes, e.g. "Ljava/lang/String;".
        if (isArray()) {
            this.descriptor = "[" + this.getComponentType().getDescriptor();
        } else if (primitive) {
            this.descriptor = String.valueOf(getPrimitiveCode(className));
        } else {
            this.descriptor = 'L' + className.replace('.', '/')
                    + ';';
        }

        if (actualName.indexOf('<') >= 0) {
            canonicalText = actualName;
            // outerType and typeArguments are not yet assigned here, so this call yields only the
            // simple name with its brackets removed. The arguments and brackets are appended next.
            final StringBuffer buf = new StringBuffer(format(INCLUDE_OUTER));
            // Example: "a.Outer<T>$Inner<U>" gives the segment "Inner<U>" and the outer type
            // "a.Outer<T>". Without a top-level '$' the segment is the whole name and there is no
            // outer type.
            final String finalStep = lastTopLevelSegment(actualName);
            outerType = finalStep.equals(actualName) ? null : TypeName
                    .get(actualName.substring(0,
                            actualName.length() - finalStep.length() - 1));
            typeArguments = appendTypeArguments(finalStep, buf, depth);
            typeArgumentsText = buf.toString();
        } else {
            this.canonicalText = className;
            this.typeArgumentsText = simpleName;

            this.typeArguments = new TypeArgument[0];
            final int lastDollar = lastDollarIndex(className);
            // A '$' marks nesting only after the first character of the part following the last
            // dot. So "a.B$C" has outer "a.B", while "a.$Proxy" has none.
            this.outerType = lastDollar <= className.lastIndexOf('.') + 1 ? null
                    : TypeName.get(className.substring(0, lastDollar));
        }
    }

    /**
     * Takes the text between the first '<' and the last '>' of the final segment and splits it at
     * top-level commas. Each argument is appended in ARGUMENTS_FORMAT, with a bare comma between
     * arguments, and then one "[]" is re-added per array level. Example: "Map<K,List<V>>" yields
     * the arguments "K" and "List<V>".
     */
    private static TypeArgument[] appendTypeArguments(final String finalStep,
            final StringBuffer buf, final int depth) {
        buf.append('<');

        final String[] typeArgs = splitTypeArguments(finalStep.substring(
                finalStep.indexOf('<') + 1, finalStep.lastIndexOf('>')));
        final TypeArgument[] args = new TypeArgument[typeArgs.length];

        for (int i = 0; i < typeArgs.length; i++) {
            if (i > 0) {
                buf.append(',');
            }

            args[i] = new TypeArgument(typeArgs[i]);
            buf.append(args[i].format(ARGUMENTS_FORMAT));
        }

        buf.append('>');

        for (int i = 0; i < depth; i++) {
            buf.append(stringTable[0]);
        }

        return args;
    }

    /**
     * Throws IllegalArgumentException for null. After cleaning, it also throws for empty text, a
     * leading '<', a trailing dot or a NUL character.
     */
    private static String normalize(final String name) {
        if (name == null) {
            throw new IllegalArgumentException(stringTable[12]);
        }

        String result = name;

        // Runs only when a space occurs. Each '$' directly after another '$' is dropped, as are
        // leading and trailing spaces, repeated spaces and spaces beside commas. A single space
        // between words survives, which the " extends " and " super " search needs. The i == 0 and
        // end-of-array tests come before the neighbour reads so no index goes out of range.
        // Example: "Map<K , V>" becomes "Map<K,V>".
        if (result.indexOf(' ') >= 0) {
            final StringBuffer buf = new StringBuffer(result.length());
            final char[] chars = result.toCharArray();

            for (int i = 0; i < chars.length; i++) {
                final char ch = chars[i];

                if (ch == '$' && i > 0 && chars[i - 1] == '$') {
                    continue;
                } else if (ch == ' '
                        && (i == 0 || i + 1 == chars.length
                                || chars[i - 1] == ' ' || chars[i - 1] == ',' || chars[i + 1] == ',')) {
                    continue;
                } else {
                    buf.append(ch);
                }
            }

            result = buf.toString();
        }

        // A varargs suffix becomes one array level, so "String..." turns into "String[]".
        if (result.endsWith(stringTable[10])) {
            result = result.substring(0, result.length() - 3) + stringTable[0];
        }

        if (result.length() == 0 || result.charAt(0) == '<'
                || result.endsWith(".") || result.indexOf(0) >= 0) {
            throw new IllegalArgumentException(stringTable[11] + result
                    + "\"");
        }

        return result;
    }

    /**
     * Drops every character between matching angle brackets at any depth, the brackets included.
     * Example: "java.util.Map<K,List<V>>[]" gives "java.util.Map[]".
     */
    private static String stripTypeArguments(final String name) {
        if (name.indexOf('<') < 0) {
            return name;
        }

        final char[] chars = name.toCharArray();

        int nested = 0;

        final StringBuffer buf = new StringBuffer();

        for (int i = 0; i < chars.length; i++) {
            final char ch = chars[i];

            switch (ch) {
            case '<':
                nested++;
                break;
            case '>':
                nested--;
                break;
            default:
                if (nested == 0) {
                    buf.append(ch);
                }

                break;
            }
        }

        return buf.toString();
    }

    /**
     * The key is the string as given, not its normalized form, so "String..." and "String[]" get
     * separate but equal instances. The constructor runs inside the lock and calls get again for
     * related names; Java monitors are reentrant, so the nested calls do not block.
     */
    public static TypeName get(final String name) {
        TypeName result;

        // TODO Do we want to use weak references here?
        synchronized (TYPE_CACHE) {
            result = (TypeName) TYPE_CACHE.get(name);

            if (result == null) {
                result = new TypeName(name);
                TYPE_CACHE.put(name, result);
            }
        }

        return result;
    }

    /**
     * Class.getName gives array names in descriptor form. So the element class is found by walking
     * component types, and "[]" is appended per level: String[][] becomes "java.lang.String[][]".
     */
    public static TypeName fromClass(final Class clazz) {
        if (clazz.isArray()) {
            int depth = 0;
            Class componentClass = clazz;
            while (componentClass.isArray()) {
                depth++;
                componentClass = componentClass.getComponentType();
            }

            final StringBuffer name = new StringBuffer(
                    componentClass.getName());

            for (int i = 0; i < depth; i++) {
                name.append(stringTable[0]);
            }

            return TypeName.get(name.toString());
        } else {
            return TypeName.get(clazz.getName());
        }
    }

    /**
     * Each leading '[' adds an array level, and nothing left after them throws. For 'L' and 'Q'
     * the first and last characters are cut and slashes become dots, so "[[Ljava/lang/String;"
     * gives "java.lang.String[][]". A single-letter code maps to its primitive name, e.g. "[I" to
     * "int[]".
     */
    public static TypeName fromDescriptor(final String input) {
        int depth = 0;
        String descriptor = input;

        while (descriptor.startsWith("[")) {
            depth++;
            descriptor = descriptor.substring(1);
        }

        if (descriptor.length() == 0) {
            throw new IllegalArgumentException(descriptor);
        }

        final StringBuffer buf = new StringBuffer(descriptor.length() + 10);

        switch (descriptor.charAt(0)) {
        case 'L':
        case 'Q':
            buf.append(descriptor.substring(1, descriptor.length() - 1)
                    .replace('/', '.'));
            break;
        case 'B':
            buf.append(stringTable[5]);
            break;
        case 'C':
            buf.append(stringTable[8]);
            break;
        case 'D':
            buf.append(stringTable[3]);
            break;
        case 'F':
            buf.append(stringTable[9]);
            break;
        case 'I':
            buf.append(stringTable[2]);
            break;
        case 'J':
            buf.append(stringTable[1]);
            break;
        case 'S':
            buf.append(stringTable[7]);
            break;
        case 'Z':
            buf.append(stringTable[6]);
            break;
        case 'V':
            buf.append(stringTable[4]);
            break;
        default:
            throw new IllegalArgumentException(descriptor);
        }

        for (int i = 0; i < depth; i++) {
            buf.append('[').append(']');
        }

        return get(buf.toString());
    }

    /**
     * The first character must start an identifier, and each later one must be an identifier part
     * or a dot not directly after another dot. Array names fail because className keeps the
     * brackets.
     */
    public boolean isJavaIdentifier() {
        final char[] chars = className.toCharArray();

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

    public boolean isArray() {
        return arrayDepth > 0;
    }

    public int getArrayDepth() {
        return arrayDepth;
    }

    /**
     * Removes one "[]" from className, so the component loses any type arguments:
     * "List<String>[][]" gives "java.util.List[]".
     */
    public TypeName getComponentType() {
        return arrayDepth <= 0 ? null : TypeName.get(className.substring(0,
                className.length() - 2));
    }

    /**
     * Removes every bracket pair from className, so generic names map to their raw type. Other
     * plain names return this.
     */
    public TypeName getBaseType() {
        if (isArray() || hasTypeArguments()) {
            return TypeName.get(className.substring(0, className.length() - 2
                    * arrayDepth));
        } else {
            return this;
        }
    }

    public boolean isNested() {
        return outerType != null;
    }

    /**
     * A name is anonymous when its simple name is empty or starts with a digit, or when any
     * enclosing type is. For example, "a.B$1$C" is anonymous through its outer type "a.B$1".
     */
    public boolean isAnonymous() {
        final boolean anonymous = simpleName.length() == 0
                || Character.isDigit(simpleName.charAt(0));
        final TypeName outer = this.getOuterType();

        return anonymous
                || (outer != null && outer.isAnonymous());
    }

    public TypeName getOuterType() {
        return outerType;
    }

    private static int lastDollarIndex(final String input) {
        return input.lastIndexOf('$');
    }

    public TypeName getOutermost() {
        TypeName name = this;

        while (name != null && name.isNested()) {
            name = name.getOuterType();
        }

        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * An included outer type is rendered recursively with the same flags and joined by '$', which
     * already brings in the package. So the package is added directly only for a type with no
     * outer type. Example: "a.B$C" with PACKAGE_AND_OUTER gives "a.B$C", and with INCLUDE_OUTER
     * alone gives "B$C".
     */
    public String format(final int flags) {
        switch (flags) {
        case CLASS_NAME:
            return className;
        case SIMPLE_NAME:
            return simpleName;
        case FULL_NAME:
            return canonicalText;
        case ARGUMENTS_FORMAT:
            return typeArgumentsText;
        default:
            break;
        }

        final StringBuffer buf = new StringBuffer(canonicalText.length());

        if ((flags & INCLUDE_OUTER) != 0 && outerType != null) {
            buf.append(outerType.format(flags)).append('$');
        } else if ((flags & INCLUDE_PACKAGE) != 0 && packageName != EMPTY) {
            buf.append(packageName).append('.');
        }

        if (isArray()) {
            // simpleName keeps its "[]" pairs, so they are cut here and added back only under
            // ARRAY_BRACKETS_FLAG.
            buf.append(simpleName.substring(0,
                    simpleName.length() - arrayDepth * 2));
        } else {
            buf.append(simpleName);
        }

        if ((flags & TYPE_ARGUMENTS_FLAG) != 0 && typeArguments.length > 0) {
            buf.append('<').append(typeArguments[0].format(flags));

            for (int i = 1; i < typeArguments.length; i++) {
                buf.append(',').append(typeArguments[i].format(flags));
            }

            buf.append('>');
        }

        if ((flags & ARRAY_BRACKETS_FLAG) != 0) {
            for (int i = 0; i < arrayDepth; i++) {
                buf.append(stringTable[0]);
            }
        }

        return buf.toString();
    }

    /*
     * B byte signed byte C char character D double double-precision float F
     * float single-precision float I int integer J long long integer S short
     * signed short Z boolean true or false L<classname>; reference an instance
     * of class <classname> [ reference one array dimension
     */
    public String getDescriptor() {
        return descriptor;
    }

    /**
     * Picks the descriptor letter from the first character. 'b' is split by the second character
     * between boolean and byte, and "long" maps to 'J'.
     */
    private static char getPrimitiveCode(final String name) {
        switch (name.charAt(0)) {
        case 'v':
            return 'V';
        case 'f':
            return 'F';
        case 'l':
            return 'J';
        case 'd':
            return 'D';
        case 'i':
            return 'I';
        case 's':
            return 'S';
        case 'c':
            return 'C';
        case 'b':
            return name.charAt(1) == 'o' ? 'Z' : 'B';
        default:
            assert false : name;
            return 'V';
        }
    }

    /**
     * Example: "a.B$C" gives "a/B$C.class". Type arguments and array brackets are left out by the
     * flags.
     */
    public String getResourceName() {
        return format(PACKAGE_AND_OUTER).replace('.', '/') + CLASS_SUFFIX;
    }

    public String getDefaultSourcePath() {
        return getSourcePath(null);
    }

    /**
     * With null, the outermost type gives the path, so "a.B$C" maps to "a/B.java". Otherwise only
     * the last path element of the argument is kept and placed under the package directory:
     * "src/Foo.java" for a type in "a.b" gives "a/b/Foo.java".
     */
    public String getSourcePath(final String packageConstraint) {
        if (packageConstraint == null) {
            TypeName unnested = this;

            while (unnested.isNested()) {
                unnested = unnested.getOuterType();
            }

            return unnested.format(PACKAGE_AND_OUTER).replace('.', '/')
                    + SOURCE_SUFFIX;
        } else {
            final String name = new File(packageConstraint).getName();

            if (packageName.length() > 0) {
                return packageName.replace('.', '/') + '/' + name;
            }

            return name;
        }
    }

    public boolean isPrimitive() {
        return primitive;
    }

    /**
     * For a primitive, the object must be an instance of the matching wrapper class, so null gives
     * false. Other types are loaded through toClass, which can throw ClassNotFoundException.
     */
    public boolean isInstance(final Object obj) throws ClassNotFoundException {
        if (primitive) {
            boolean result = false;

            switch (getPrimitiveCode(className)) {
            case 'V':
                result = obj instanceof Void;
                break;
            case 'B':
                result = obj instanceof Byte;
                break;
            case 'C':
                result = obj instanceof Character;
                break;
            case 'D':
                result = obj instanceof Double;
                break;
            case 'F':
                result = obj instanceof Float;
                break;
            case 'I':
                result = obj instanceof Integer;
                break;
            case 'J':
                result = obj instanceof Long;
                break;
            case 'Z':
                result = obj instanceof Boolean;
                break;
            case 'S':
                result = obj instanceof Short;
                break;
            default:
                assert false;
            }

            return result;
        }

        return toClass().isInstance(obj);
    }

    /**
     * Synonym for {@link #format(int)} with {@link #FULL_NAME}.
     *
     * @return A minimal but precise well-formed string representation
     *
     * @see #format(int)
     */
    public String toString() {
        return canonicalText;
    }

    /**
     * Arrays are resolved by creating a zero-length array of the recursively resolved component
     * class and taking its class. Other names are loaded and initialized by className through the
     * context class loader.
     */
    public Class toClass() throws ClassNotFoundException {
        if (isPrimitive()) {
            switch (getPrimitiveCode(className)) {
            case 'V':
                return void.class;
            case 'B':
                return byte.class;
            case 'C':
                return char.class;
            case 'D':
                return double.class;
            case 'F':
                return float.class;
            case 'I':
                return int.class;
            case 'J':
                return long.class;
            case 'Z':
                return boolean.class;
            case 'S':
                return short.class;
            default:
                assert false;
                return void.class;
            }
        }

        if (isArray()) {
            return java.lang.reflect.Array.newInstance(
                    getComponentType().toClass(), 0).getClass();
        }

        return Class.forName(className, true, Thread.currentThread()
                .getContextClassLoader());
    }

    /**
     * Compares className only, so "List<String>" equals "List<Integer>". equalsType is the check
     * that also includes the arguments.
     */
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // TODO what about TypeVariable types?
        if (obj instanceof TypeName) {
            final TypeName name = (TypeName) obj;

            return className.equals(name.className);
        }

        return false;
    }

    /**
     * True if this type is the "same" class on replacing each type argument with a wildcard
     */
    public boolean isSameClass(final TypeName other) {
        // When either side has no package, only simple names are compared, so "String" matches
        // "java.lang.String".
        if ("".equals(packageName) || "".equals(other.packageName)) {
            return simpleName.equals(other.simpleName);
        }

        return className.equals(other.className);
    }

    public int hashCode() {
        return className.hashCode();
    }

    public boolean equalsType(TypeName other) {
        return canonicalText.equals(other.canonicalText);
    }

    /**
     * Returns true if this TypeName has type arguments and either its full text contains no
     * package qualifier or one of its unbounded type arguments has no package.
     *
     * @return true if this TypeName has an unqualified generic type argument
     */
    public boolean hasUnqualifiedGenericArg() {
        if (hasTypeArguments()) {
            final TypeArgument[] args = getTypeArguments();

            // A text with no dot anywhere counts as unqualified. Otherwise only unbounded
            // arguments are checked, and bounded ones never make the result true.
            if (canonicalText.indexOf('.') >= 0) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i].getKind() == TypeArgument.UNBOUNDED) {
                        if (args[i].getBound().getPackageName() == EMPTY) {
                            return true;
                        }
                    }
                }
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Invokes {@link #NUMBERED_COMPARATOR}'s compare method.
     *
     * @see #NUMBERED_COMPARATOR
     */
    public int compareTo(final Object o) {
        return NUMBERED_COMPARATOR.compare(this, o);
    }

    /**
     * Orders names that share the same prefix up to their last '$' and end in digits by the
     * numeric value of their suffix, so that "$2" comes before "$10"; otherwise compares the
     * strings.
     */
    static private int compareNumbered(final String a, final String b) {
        final int aDollar = lastDollarIndex(a);
        final int bDollar = lastDollarIndex(b);

        // Both names need their last '$' at the same index, the same prefix and a final digit;
        // names without '$' use plain string order. Example: "A$2" sorts before "A$10". A suffix
        // that does not parse, such as "x1", falls back to string order.
        if (aDollar == bDollar && aDollar > -1 && a.substring(0, aDollar).equals(b.substring(0, bDollar))
                && Character.isDigit(a.charAt(a.length() - 1))
                && Character.isDigit(b.charAt(b.length() - 1))) {
            final String aSuffix = a.substring(aDollar + 1);
            final String bSuffix = b.substring(aDollar + 1);

            try {
                return Integer.parseInt(aSuffix) - Integer.parseInt(bSuffix);
            } catch( NumberFormatException nfe ) {
                return a.compareTo(b);
            }
        }

        return a.compareTo(b);
    }

    /**
     * Scans backwards. nested is non-zero between a '>' and its matching '<', so only a '$'
     * outside all brackets ends the scan.
     */
    private static String lastTopLevelSegment(final String name) {
        int nested = 0;

        for (int i = name.length() - 1; i >= 0; i--) {
            final char ch = name.charAt(i);

            switch (ch) {
            case '$':
                if (nested == 0) {
                    return name.substring(i + 1);
                }

                break;
            case '<':
                nested++;
                break;
            case '>':
                nested--;
                break;
            default:
                break;
            }
        }

        return name;
    }

    /**
     * Splits at commas outside angle brackets, e.g. "K,Map<A,B>" gives "K" and "Map<A,B>". Empty
     * text gives no elements, and an empty piece after a final comma is dropped.
     */
    private static String[] splitTypeArguments(final String text) {
        final ArrayList parameters = new ArrayList();
        int nested = 0;
        int lastBreak = 0;

        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);

            switch (ch) {
            case '<':
                nested++;
                break;
            case '>':
                nested--;
                break;
            case ',':
                if (nested == 0) {
                    parameters.add(text.substring(lastBreak, i));
                    lastBreak = i + 1;
                }

                break;
            default:
                break;
            }
        }

        if (text.length() > lastBreak) {
            parameters.add(text.substring(lastBreak));
        }

        return (String[]) parameters.toArray(new String[parameters.size()]);
    }

    public TypeArgument[] getTypeArguments() {
        return typeArguments;
    }

    public boolean hasTypeArguments() {
        return typeArguments.length > 0;
    }

    static {
        // Must run first: the primitive set reads this table, and the constructor reads the set.
        // The cache must also exist before the shared constants below are built through get.
        stringTable = new String[]{
            "[]", "long",
            "int", "double",
            "void", "byte",
            "boolean", "short",
            "char", "float",
            "...", "Invalid type name: \"",
            "Type name must not be null"
        };

        SOURCE_SUFFIX = ".java";
        CLASS_SUFFIX = ".class";
        PRIMITIVE_NAMES = new HashSet(Arrays.asList(new String[] {
                stringTable[2],
                stringTable[1],
                stringTable[7],
                stringTable[5],
                stringTable[6],
                stringTable[9],
                stringTable[3],
                stringTable[8],
                stringTable[4]
        }));

        TYPE_CACHE = new HashMap(503);

        OBJECT_TYPE = TypeName.get("java.lang.Object");
        STRING_TYPE = TypeName.get("java.lang.String");
        CLASS_TYPE = TypeName.get("java.lang.Class");
        THROWABLE_TYPE = TypeName.get("java.lang.Throwable");
        VOID_TYPE = TypeName.get(stringTable[4]);

        // compareTo uses NUMBERED_COMPARATOR, so it works only once this assignment has run.
        NAME_COMPARATOR = new NameOrderComparator();
        SIGNATURE_COMPARATOR = new SignatureOrderComparator();
        NUMBERED_COMPARATOR = new NumberedComparator();
    }

    static int compareStrings(final String a, final String b) {
        return compareNumbered(a, b);
    }

    /** Orders by simple name, then by class name. */
    static class NameOrderComparator implements Comparator {
        public int compare(final Object o1, final Object o2) {
            final TypeName left = (TypeName) o1;
            final TypeName right = (TypeName) o2;
            final int result = compareStrings(left.format(SIMPLE_NAME), right.format(SIMPLE_NAME));
            // Ties on simple name, as with "a.List" and "b.List", fall back to the class name.
            return result != 0 ? result : compareStrings(left.format(CLASS_NAME), right.format(CLASS_NAME));
        }
    }

    /** Orders by the full name, type arguments included. */
    static class SignatureOrderComparator implements Comparator {
        public int compare(final Object o1, final Object o2) {
            return compareStrings(((TypeName) o1).format(FULL_NAME), ((TypeName) o2).format(FULL_NAME));
        }
    }

    /** Orders by class name, numbered nested types by number. */
    static class NumberedComparator implements Comparator {
        public int compare(final Object o1, final Object o2) {
            // Class names exclude type arguments, so this ordering treats as equal exactly the
            // names that equals does.
            return compareStrings(((TypeName) o1).format(CLASS_NAME), ((TypeName) o2).format(CLASS_NAME));
        }
    }

    private static char[] toXorChars(final String input) {
        final char[] arr = input.toCharArray();

        if (arr.length < 2) {
            arr[0] = (char) (arr[0] ^ 65);
        }

        return arr;
    }

    // Decodes an encoded string constant.
    private static String decodeChars(char[] word) {
        for (int i = 0, typestates = word.length; i < typestates; i++) {
            char value = word[i];
            int cipher;
            switch( i % 5 ) {
                case 0:
                    cipher = 65;
                    break;
                case 1:
                    cipher = 61;
                    break;
                case 2:
                    cipher = 97;
                    break;
                case 3:
                    cipher = 40;
                    break;
                default:
                    cipher = 65;
            }
            word[i] = (char) (value ^ cipher);
        }
        return new String(word).intern();
    }
}
