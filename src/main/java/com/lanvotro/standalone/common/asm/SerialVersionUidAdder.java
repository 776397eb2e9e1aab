/*
 * Adds a serialVersionUID to a visited class by hashing the class name, modifiers, interfaces,
 * fields, static initializer, constructors and methods as they stream past, while forwarding every
 * event unchanged. visit must come first, because it resets the flags and creates the three member
 * lists that visitField and visitMethod fill with masked modifiers, names and descriptors. At
 * visitEnd, if no field named serialVersionUID was seen and the class is not an interface, the
 * collected data is serialized in a fixed order and SHA-hashed. The first eight digest bytes then
 * become a private static final long, emitted to the delegate before the end event is forwarded.
 */
package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import com.lanvotro.standalone.common.logging.LoggingConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Adds a computed serial version UID field to a non-interface class
 * that does not already declare one.
 */
public class SerialVersionUidAdder extends ForwardingClassVisitor {
    /**
     * Raw access flags from visit; visitEnd uses them for the interface test and
     * writeClassModifiers masks them before hashing.
     */
    private int accessFlags;
    /**
     * Dotted interface names; when there are none this is an empty array, so writeInterfaces can
     * sort it without a null check.
     */
    private String[] interfaceNames;
    private String className;

    /**
     * A static initializer is never stored in the member lists; this flag alone makes it add its
     * fixed entry to the hash.
     */
    private boolean hasStaticInit;
    /**
     * Set by any field named serialVersionUID, whatever its type or modifiers, and it suppresses
     * adding one.
     */
    private boolean hasSerialVersionUid;

    /**
     * These lists are sorted in place with Collections.sort while the UID is computed, so they
     * rely on MemberInfo's natural ordering, and their visit order is lost afterwards.
     */
    private List fieldInfos;      // all fields
    private List constructorInfos;  // all constructors
    private List methodInfos;     // all other methods, except the static initializer

    /**
     * Index 0 is the digest algorithm, 1 the initializer descriptor, 2 and 3 the special method
     * names, 4 the logger name, 5 the warning and 6 the field name.
     */
    private static String[] strings = {"SHA", "()V", "<clinit>", "<init>", "com.lanvotro.standalone.common.asm", "SHA digest unavailable; serialVersionUID set to 0", "serialVersionUID"};

    protected static final int PRIME_A = 1553;
    private static final int PRIME_B = 31;
    protected static final int PRIME_C = 3391;
    protected static final int PRIME_D = 223;

    public void visit(int version, int access, String name, String superName,
                      String[] interfaces, String sourceFile) {
        // The event is forwarded before the state is reset; the reset lets one instance handle a
        // new class on each visit call.
        super.visit(version, access, name, superName, interfaces, sourceFile);
        this.accessFlags = access;

        className = name.replace('/', '.');

        if (interfaces != null) {
            interfaceNames = new String[interfaces.length];
            for (int index = 0; index < interfaces.length; index++)
                interfaceNames[index] = interfaces[index].replace('/', '.');
        }
        else interfaceNames = new String[0];

        hasSerialVersionUid = false;
        hasStaticInit = false;
        fieldInfos = new ArrayList();
        constructorInfos = new ArrayList();
        methodInfos = new ArrayList();
    }

    public void visitField(int access, String name, String desc,
                           Object value, Attribute attrs) {
        super.visitField(access, name, desc, value, attrs);

        // Only these modifier bits enter the hash, so a synthetic field hashes the same as the
        // same field without that flag.
        final int mask = Constants.ACC_PUBLIC | Constants.ACC_PRIVATE |
                Constants.ACC_PROTECTED | Constants.ACC_STATIC |
                Constants.ACC_FINAL | Constants.ACC_VOLATILE |
                Constants.ACC_TRANSIENT;
        fieldInfos.add(new MemberInfo(access & mask, name, desc));
        if (strings[6].equals(name)) hasSerialVersionUid = true;
    }

    public CodeVisitor visitMethod(final int access, final String name,
                                   final String desc, final String[] exceptions,
                                   final Attribute attrs) {
        // Constructors and other methods go to separate lists, so all constructors are hashed
        // before all methods whatever order they are visited in.
        if (strings[2].equals(name))
            hasStaticInit = true;
        else if (strings[3].equals(name)) {
            int mask = Constants.ACC_PUBLIC | Constants.ACC_PRIVATE |
                    Constants.ACC_PROTECTED | Constants.ACC_STATIC |
                    Constants.ACC_FINAL | Constants.ACC_SYNCHRONIZED |
                    Constants.ACC_NATIVE | Constants.ACC_ABSTRACT |
                    Constants.ACC_STRICT;
            constructorInfos.add(new MemberInfo(access & mask, name, desc));
        }
        else {
            final int mask = Constants.ACC_PUBLIC | Constants.ACC_PRIVATE |
                    Constants.ACC_PROTECTED | Constants.ACC_STATIC |
                    Constants.ACC_FINAL | Constants.ACC_SYNCHRONIZED |
                    Constants.ACC_NATIVE | Constants.ACC_ABSTRACT |
                    Constants.ACC_STRICT;
            methodInfos.add(new MemberInfo(access & mask, name, desc));
        }

        // Every method is forwarded whether or not it was recorded.
        return super.visitMethod(access, name, desc, exceptions, attrs);
    }

    public void visitEnd() {
        if (!hasSerialVersionUid && !Modifier.isInterface(accessFlags)) {
            final long uid = computeSerialVersionUid();
            // The field goes straight to the delegate rather than through visitField, so it is
            // never recorded or counted in its own hash.
            getDelegate().visitField(Constants.ACC_STATIC | Constants.ACC_PRIVATE |
                    Constants.ACC_FINAL,
                    strings[6],
                    "J",
                    new Long(uid), null);
        }
        super.visitEnd();
    }

    /**
     * The write order here defines the UID, and changing it changes the result for every class;
     * subclasses may override the whole computation.
     */
    protected long computeSerialVersionUid() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);

            out.writeUTF(className);

            writeClassModifiers(out);
            writeInterfaces(out);
            writeFields(out);
            writeStaticInitializer(out);
            writeMethods(out, constructorInfos);
            writeMethods(out, methodInfos);

            out.flush();

            return digestToLong(bytes.toByteArray());
        }
        catch (IOException ex) {
            // Not bloody likely.
            throw new InternalError();
        }
        catch (NoSuchAlgorithmException ex) {
            // If no SHA digest is available, the failure is logged and the class gets a UID of 0
            // instead of the exception spreading.
            LoggingConfig.getLogger(strings[4]).log(Level.WARNING,
                    strings[5], ex);
            return 0;
        }
    }

    private void writeClassModifiers(DataOutputStream out) throws IOException {
        // Only these flags are considered.
        final int mask = Constants.ACC_PUBLIC | Constants.ACC_FINAL |
                Constants.ACC_INTERFACE | Constants.ACC_ABSTRACT;
        int modifiers = accessFlags & mask;

        // If an interface has any methods, the flag ACC_ABSTRACT is set;
        // otherwise it is cleared.
        if ((modifiers & Constants.ACC_INTERFACE) != 0) {
            // methodInfos excludes constructors and the static initializer, so an interface that
            // declares only constants hashes without ACC_ABSTRACT.
            if (methodInfos.size() > 0)
                modifiers |= Constants.ACC_ABSTRACT;
            else
                modifiers &= ~Constants.ACC_ABSTRACT;
        }

        out.writeInt(modifiers);
    }

    private void writeInterfaces(DataOutputStream out) throws IOException {
        // Sorting by dotted name makes the hash independent of the order the interfaces were
        // declared in.
        Arrays.sort(interfaceNames);
        for (int index = 0; index < interfaceNames.length; index++)
            out.writeUTF(interfaceNames[index]);
    }

    private void writeStaticInitializer(DataOutputStream out) throws IOException {
        if (hasStaticInit) {
            out.writeUTF(strings[2]);
            out.writeInt(Constants.ACC_STATIC);
            out.writeUTF(strings[1]);
        }
    }

    private void writeFields(DataOutputStream out) throws IOException {
        Collections.sort(fieldInfos);

        // Private static fields and private transient fields are
        // excluded from the computation.
        final int excludeMask =
                (Constants.ACC_STATIC | Constants.ACC_TRANSIENT);

        final Iterator iter = fieldInfos.iterator();
        while (iter.hasNext()) {
            final MemberInfo field = (MemberInfo) iter.next();
            final int access = field.getAccess();

            // Process a field only if it is "eligible".
            if ((access & Constants.ACC_PRIVATE) == 0 ||
                    (access & excludeMask) == 0) {

                out.writeUTF(field.getName());
                out.writeInt(access);
                // Field descriptors keep their slashes, unlike method descriptors in writeMethods.
                out.writeUTF(field.getDescriptor());
            }
        }
    }

    private void writeMethods(DataOutputStream out, List list) throws IOException {
        Collections.sort(list);

        // Private methods are excluded.
        final int excludeMask =
                Constants.ACC_PRIVATE;

        for (Iterator iter = list.iterator(); iter.hasNext();) {
            final MemberInfo info = (MemberInfo) iter.next();
            int access = info.getAccess();

            if ((access & excludeMask) == 0) {
                out.writeUTF(info.getName());
                out.writeInt(access);
                // Method descriptors are written with dots, so (Ljava/lang/String;)V is hashed as
                // (Ljava.lang.String;)V.
                out.writeUTF(info.getDescriptor().replace('/', '.'));
            }
        }
    }

    private long digestToLong(byte[] digest) throws NoSuchAlgorithmException {
        // The parameter holds the serialized class data, not a digest; the SHA digest of that data
        // is computed here.
        final MessageDigest md = MessageDigest.getInstance(strings[0]);

        final byte[] bytes = md.digest(digest);
        long result = 0;

        // Only the first 64 bits of the digest are considered when
        // computing the UID.
        for (int index = Math.min(bytes.length, 8) - 1;
             index >= 0; index--) {
            result = result << 8 | bytes[index] & 255;
        }

        return result;
    }

    private static char[] toChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x003a;
        return chars;
    }

    private static String decode(char[] chars) {
        for (int idx = 0, len = chars.length; idx < len; idx++) {
            final int key;
            switch(idx % 5) {
                case 0: key = 0x0003; break;
                case 1: key = 0x0032; break;
                case 2: key = 0x0016; break;
                case 3: key = 0x0006; break;
                default: key = 0x003a; break;
            }
            chars[idx] ^= key;
        }
        return new String(chars).intern();
    }

}
