package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;
import org.objectweb.asm.attrs.Attributes;
import org.objectweb.asm.attrs.EnclosingMethodAttribute;
import org.objectweb.asm.attrs.SignatureAttribute;
import com.lanvotro.standalone.common.types.TypeRegistry;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Utilities for bytecode rewriting.
 */
public class BytecodeUtil {

    private BytecodeUtil() {
    }

    private static final String OBJECT_INTERNAL_NAME = "java/lang/Object";

    private static String[] strings = new String[15];
    static {
        strings[0] = "$";
        strings[1] = "java/";
        strings[2] = "java.lang.Object";
        strings[3] = "com/lanvotro/";
        strings[4] = "Test";
        strings[5] = "access$";
        strings[6] = "class$";
        strings[7] = "Value";
        strings[8] = "()";
        strings[9] = ")V";
        strings[10] = "unexpected type sort";
        strings[11] = "invoke";
        strings[12] = "java.lang.Throwable";
        strings[13] = "lookup";
        strings[14] = "()V";
    }
    /**
     * The name of the static holder field added to instrumented classes.
     */
    public final static String HOLDER_FIELD_NAME = "$lanvotro_holder";
    /**
     * The constructor method name.
     */
    public final static String CONSTRUCTOR_NAME = "<init>";
    /**
     * The static initializer method name.
     */
    public final static String STATIC_INIT_NAME = "<clinit>";

    /**
     * True when assertions are disabled for this class.
     */
    static final boolean ASSERTIONS_DISABLED =
            !BytecodeUtil.class.desiredAssertionStatus();

    private final static String[] BOX_CLASS_NAMES = new String[]
            {
                    "java/lang/Void", "java/lang/Boolean",
                    "java/lang/Character", "java/lang/Byte",
                    "java/lang/Short", "java/lang/Integer",
                    "java/lang/Float", "java/lang/Long",
                    "java/lang/Double"
            };

    public final static Type CLASS_CONSTANT_TYPE =
            Type.getType(Class.class);

    public final static Type RUNTIME_TYPE =
            Type.getType(Object.class);

    public final static Type FIELD_TYPE =
            Type.getType(Object.class);

    /**
     * A set of prototype instances used for attribute recognition.
     */
    public final static Attribute[] ATTRIBUTE_PROTOTYPES =
            new Attribute[]
                    {
                            new SignatureAttribute(),
                            new EnclosingMethodAttribute()
                    };

    private static final String LOOKUP_DESCRIPTOR =
            Descriptors.methodDescriptor(
                    new Class[]{
                            String.class
                    },
                    Object.class);

    private static final String INVOKE_DESCRIPTOR =
            Descriptors.methodDescriptor(
                    new Class[0],
                    Object.class);

    /**
     * Gets the default attribute set, which includes the attribute
     * prototypes from this class as well as those defined in
     * {@link Attributes#getDefaultAttributes}.
     */
    public static Attribute[] defaultAttributes() {
        Set attrs = new HashSet();
        attrs.addAll(Arrays.asList(BytecodeUtil.ATTRIBUTE_PROTOTYPES));
        attrs.addAll(Arrays.asList(Attributes.getDefaultAttributes()));

        Attribute[] result = new Attribute[attrs.size()];
        return (Attribute[]) attrs.toArray(result);
    }

    /**
     * Pushes an integer value onto the operand stack.  The method will
     * use the most efficient representation possible.
     */
    public static void pushInt(CodeVisitor visitor, int value) {
        if (value >= 0 && value <= 5)
            visitor.visitInsn(Constants.ICONST_0 + value);     // iconst
        else if (value <= Byte.MAX_VALUE)
            visitor.visitIntInsn(Constants.BIPUSH, value);     // bipush
        else if (value <= Short.MAX_VALUE)
            visitor.visitIntInsn(Constants.SIPUSH, value);     // sipush
        else {
            // Builds the value from two 15-bit halves.
            visitor.visitIntInsn(Constants.SIPUSH, value & 0x7FFF);   // sipush
            visitor.visitIntInsn(Constants.SIPUSH, (value >> 15) & 0x7FFF);
            visitor.visitIntInsn(Constants.BIPUSH, 15);               // bipush
            visitor.visitInsn(Constants.ISHL);                        // ishl
            visitor.visitInsn(Constants.IOR);                         // ior
        }
    }

    /**
     * Pushes a default value onto the operand stack based on the
     * specified type.  For primitives, this is number zero (or the
     * character {@code '\0'}); for references, it is {@code null}.
     */
    public static void pushDefaultValue(CodeVisitor visitor, Type type) {
        switch (type.getSort()) {
        case Type.VOID:
            break;
        case Type.BOOLEAN:
        case Type.BYTE:
        case Type.CHAR:
        case Type.SHORT:
        case Type.INT:
            visitor.visitInsn(Constants.ICONST_0);         // iconst_0
            break;
        case Type.LONG:
            visitor.visitInsn(Constants.LCONST_0);         // lconst_0
            break;
        case Type.FLOAT:
            visitor.visitInsn(Constants.FCONST_0);         // fconst_0
            break;
        case Type.DOUBLE:
            visitor.visitInsn(Constants.DCONST_0);         // dconst_0
            break;
        case Type.ARRAY:
        case Type.OBJECT:
            visitor.visitInsn(Constants.ACONST_NULL);      // aconst_null
            break;
        default:
            if (!ASSERTIONS_DISABLED) {
                throw new AssertionError(strings[10]);
            }
            break;
        }
    }

    /**
     * Casts an {@link Object} reference to a more specific type and
     * unboxes it if necessary.
     * <p/>
     * <p>Stack transition:
     * <ul>
     * <li>..., objectref &rarr; ... (void)</li>
     * <li>..., objectref &rarr; ..., value</li>
     * </ul>
     *
     * @param visitor A code visitor.
     * @param type    The type to cast and unbox.
     */
    public static void castAndUnbox(CodeVisitor visitor, Type type) {
        switch (type.getSort()) {
        case Type.VOID:
            visitor.visitInsn(Constants.POP);
            break;
        case Type.ARRAY:
            visitor.visitTypeInsn(Constants.CHECKCAST, type.getDescriptor());
            break;
        case Type.OBJECT:
            if (!OBJECT_INTERNAL_NAME.equals(type.getInternalName()))
                visitor.visitTypeInsn(Constants.CHECKCAST, type.getInternalName());
            break;
        default:
            String boxedName = BOX_CLASS_NAMES[type.getSort()];
            visitor.visitTypeInsn(Constants.CHECKCAST, boxedName);

            visitor.visitMethodInsn(Constants.INVOKEVIRTUAL,
                    boxedName,
                    type.getClassName() + strings[7],
                    strings[8] + type.getDescriptor());
            break;
        }
    }

    /**
     * Creates an array of {@link Object} holding the method arguments
     * stored in consecutive local variable slots, boxing primitives.
     * <p/>
     * <p>Stack transition:
     * <ul>
     * <li>... &rarr; ..., arrayref</li>
     * </ul>
     *
     * @param visitor         A code visitor.
     * @param methodSignature The target method's signature.
     * @param baseVar         The local slot used to store the first argument.
     */
    public static void packArguments(CodeVisitor visitor, String methodSignature, int baseVar) {
        Type[] args = Type.getArgumentTypes(methodSignature);

        pushInt(visitor, args.length);                                    // iconst_<n>
        visitor.visitTypeInsn(Constants.ANEWARRAY, OBJECT_INTERNAL_NAME);     // anewarray
        for (int localVar = baseVar, index = 0;
             index < args.length;
             index++) {

            Type type = args[index];

            // Create a reference to the array.
            visitor.visitInsn(Constants.DUP);                                // dup
            pushInt(visitor, index);                                  // iconst_<index>

            loadAndBox(visitor, type, localVar);                      // [ box the value ]

            visitor.visitInsn(Constants.AASTORE);                            // aastore
            localVar += type.getSize();
        }
    }

    /**
     * Loads the argument at the specified variable slot index and
     * boxes it accordingly.
     * <p/>
     * <p>Stack transition:
     * <ul>
     * <li>... &rarr; ..., value</li>
     * </ul>
     *
     * @param visitor A code visitor.
     * @param type    The argument type.
     * @param index   The local variable slot of the argument.
     */
    public static void loadAndBox(CodeVisitor visitor, Type type, int index) {
        if (type.getSort() != Type.OBJECT && type.getSort() != Type.ARRAY)
            // Primitives are loaded and boxed.
        {
            String boxedName = BOX_CLASS_NAMES[type.getSort()];

            visitor.visitTypeInsn(Constants.NEW, boxedName);  // new
            visitor.visitInsn(Constants.DUP);                  // dup
            visitor.visitVarInsn(type.getOpcode(Constants.ILOAD),     // load_<type> <index>
                    index);
            visitor.visitMethodInsn(Constants.INVOKESPECIAL,   // invokespecial
                    boxedName,
                    CONSTRUCTOR_NAME,
                    "(" + type.getDescriptor() + strings[9]);
        } else
            // References are loaded.
            visitor.visitVarInsn(Constants.ALOAD, index);        // aload <index>
    }

    /**
     * Duplicates an operand stack value and boxes it accordingly.
     * <p/>
     * <p>Stack transition:
     * <ul>
     * <li>..., value &rarr; ..., value, boxedvalue</li>
     * </ul>
     */
    public static void dupAndBox(CodeVisitor visitor, Type type) {
        int sort = type.getSort();
        switch (sort) {
        case Type.VOID:
            // Push null, then duplicate it below.
            visitor.visitInsn(Constants.ACONST_NULL);
            // fall through

        case Type.ARRAY:
        case Type.OBJECT:
            //                                ..., objectref
            visitor.visitInsn(Constants.DUP);  // ..., objectref, objectref
            break;

        case Type.LONG:
        case Type.DOUBLE:
            //                                    ..., value
            visitor.visitInsn(Constants.DUP2);   // ..., value, value
            visitor.visitTypeInsn(Constants.NEW, BOX_CLASS_NAMES[sort]);
            // ..., value, value, objectref
            visitor.visitInsn(Constants.DUP);    // ..., value, value, objectref, objectref
            visitor.visitInsn(Constants.DUP2_X2); // ..., value, objectref, objectref, value, objectref, objectref
            visitor.visitInsn(Constants.POP2);   // ..., value, objectref, objectref, value
            visitor.visitMethodInsn(Constants.INVOKESPECIAL, // ..., value, objectref
                    BOX_CLASS_NAMES[sort],
                    CONSTRUCTOR_NAME,
                    "(" + type.getDescriptor() + strings[9]);
            break;

        default:
            //                                         ..., value
            visitor.visitInsn(Constants.DUP);           // ..., value, value
            visitor.visitTypeInsn(Constants.NEW, BOX_CLASS_NAMES[sort]);
            // ..., value, value, objectref
            visitor.visitInsn(Constants.DUP);           // ..., value, value, objectref, objectref
            visitor.visitInsn(Constants.DUP2_X1);       // ..., value, objectref, objectref, value, objectref, objectref
            visitor.visitInsn(Constants.POP2);          // ..., value, objectref, objectref, value
            visitor.visitMethodInsn(Constants.INVOKESPECIAL, // ..., value, objectref
                    BOX_CLASS_NAMES[sort],
                    CONSTRUCTOR_NAME,
                    "(" + type.getDescriptor() + strings[9]);
            break;
        }
    }

    /**
     * Returns the runtime class name that corresponds to the specified
     * type.  For primitives, this is the corresponding primitive wrapper
     * class name.
     *
     * @param type The class type.
     */
    public static String boxedClassName(Type type) {
        if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)
            return (type.getSort() == Type.ARRAY ? type.getDescriptor() : type.getInternalName()).replace('/', '.');
        else {
            return BOX_CLASS_NAMES[type.getSort()].replace('/', '.');
        }
    }

    /**
     * Adds the static, final, synthetic holder field, public or private
     * depending on {@code isPublic}.
     *
     * @param visitor  The internal visitor target.
     * @param isPublic Whether the field is public rather than private.
     */
    public static void addFlagField(ClassVisitor visitor, boolean isPublic) {
        visitor.visitField((isPublic ? Constants.ACC_PUBLIC : Constants.ACC_PRIVATE) | Constants.ACC_STATIC |
                Constants.ACC_SYNTHETIC | Constants.ACC_FINAL,
                HOLDER_FIELD_NAME,
                FIELD_TYPE.getDescriptor(),
                null,
                null);
    }

    /**
     * Emits code that clears the holder field of the given class and then
     * assigns it from a runtime lookup; an exception thrown by the lookup
     * is caught and stored in local variable 0.
     */
    public static void emitClassLookup(CodeVisitor visitor, String className) {
        visitor.visitInsn(Constants.ACONST_NULL);
        visitor.visitFieldInsn(Constants.PUTSTATIC, className, HOLDER_FIELD_NAME,
                FIELD_TYPE.getDescriptor());

        Label startTry = new Label();
        visitor.visitLabel(startTry);

        visitor.visitLdcInsn(className.replace('/', '.'));

        visitor.visitMethodInsn(Constants.INVOKESTATIC,
                RUNTIME_TYPE.getInternalName(),
                strings[13],
                LOOKUP_DESCRIPTOR);

        visitor.visitMethodInsn(Constants.INVOKEVIRTUAL,
                RUNTIME_TYPE.getInternalName(),
                strings[11],
                INVOKE_DESCRIPTOR);
        visitor.visitFieldInsn(Constants.PUTSTATIC, className, HOLDER_FIELD_NAME,
                FIELD_TYPE.getDescriptor());

        Label endTry = new Label();
        visitor.visitJumpInsn(Constants.GOTO, endTry);

        Label errorLabel = new Label();
        visitor.visitLabel(errorLabel);
        visitor.visitVarInsn(Constants.ASTORE, 0);

        visitor.visitLabel(endTry);
        visitor.visitTryCatchBlock(startTry, errorLabel, errorLabel,
                Type.getType(Throwable.class).getInternalName());
    }

    /**
     * Adds a static initializer that fills the holder field of the
     * given class.
     */
    public static void addStaticInitializer(ClassVisitor visitor, String className) {
        CodeVisitor init = visitor.visitMethod(Constants.ACC_STATIC,
                STATIC_INIT_NAME,
                strings[14],
                null, null);

        // Wrap the entire block in a try-catch.
        BytecodeUtil.emitClassLookup(init, className);

        // Return void.
        init.visitInsn(Constants.RETURN);

        init.visitMaxs(0, 0);
    }

    /**
     * Determines whether a member of the given class should be processed.
     * Returns false for excluded classes and members.
     */
    public static boolean shouldInstrument(
            String className,
            String memberName,
            String methodSig) {

        if ((memberName != null && (memberName.startsWith(strings[6])
                || memberName.startsWith(strings[5])))
                || (memberName != null && memberName.equals(STATIC_INIT_NAME))) {
            return false;
        }
        if (className == null) {
            return true;
        }
        if (className.startsWith(strings[3])
                || className.equals(
                OBJECT_INTERNAL_NAME)) {
            return false;
        }

        if (memberName != null && className.endsWith(strings[0])) {
            return false;
        }

        if (className.startsWith(strings[1])) {
            return false;
        }

        if (className.endsWith(strings[4])) {
            return false;
        }

        if (TypeRegistry.EXCLUDED_CLASS_NAMES.contains(
                className.replace('/', '.'))
                && (memberName == null || memberName.equals(CONSTRUCTOR_NAME))) {
            return false;
        }

        return true;
    }

    private static char[] toChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x0040;
        return chars;
    }

    private static String decode(char[] chars) {
        for (int idx = 0, len = chars.length; idx < len; idx++) {
            final int key;
            switch(idx % 5) {
                case 0: key = 0x0019; break;
                case 1: key = 0x006f; break;
                case 2: key = 0x0035; break;
                case 3: key = 0x004e; break;
                default: key = 0x0040; break;
            }
            chars[idx] ^= key;
        }
        return new String(chars).intern();
    }

}
