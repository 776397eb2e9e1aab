/*
 * Performs a redirected call by reflection. It splits the key into owner, name and descriptor,
 * then loads the owner and parameter classes through the class loader of the calling class. It
 * then either constructs an instance or invokes the method found on the owner or one of its
 * superclasses. Exceptions thrown by the target are rethrown unwrapped.
 */
package com.lanvotro.standalone.coverage;

import org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Performs the calls that {@link RedirectClassVisitor} redirected: the bridges it adds call
 * {@link #invoke(String, Object[])} with the key "owner.name.descriptor" of the original call.
 */
public class RedirectDispatcher {

    private RedirectDispatcher() {
    }

    /**
     * Calls the target method (receiver first in <code>args</code> for an instance method),
     * or constructs the object for <code>&lt;init&gt;</code>, and returns the result (boxed).
     */
    public static Object invoke(String key, Object[] args) throws Throwable {
        // The owner is in slash form with no dots, so the first dot ends it. For example,
        // "java/util/List.size.()I" yields owner java/util/List, name size and descriptor ()I.
        int nameStart = key.indexOf('.') + 1;
        int descStart = key.indexOf('.', nameStart) + 1;
        String name = key.substring(nameStart, descStart - 1);
        String desc = key.substring(descStart);
        // The class that called invoke supplies the loader, so types visible only to that class
        // can still be resolved.
        Class caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        ClassLoader loader = caller.getClassLoader();
        // Wraps the slash-form owner name as an object descriptor so that toClass can load it.
        Class owner = toClass(Type.getType("L" + key.substring(0, nameStart - 1) + ";"), loader);
        Type[] argTypes = Type.getArgumentTypes(desc);
        Class[] params = new Class[argTypes.length];
        for (int i = 0; i < params.length; i++)
            params[i] = toClass(argTypes[i], loader);
        try {
            if ("<init>".equals(name)) {
                Constructor ctor = owner.getDeclaredConstructor(params);
                ctor.setAccessible(true);
                // For a constructor, every element of args is a constructor argument; there is no
                // receiver.
                return ctor.newInstance(args);
            }
            Method method = findMethod(owner, name, params);
            method.setAccessible(true);
            // A static target takes all args. An instance target takes args[0] as the receiver and
            // the rest as arguments, so three args become a receiver and two arguments.
            if (Modifier.isStatic(method.getModifiers()))
                return method.invoke(null, args);
            Object[] rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            return method.invoke(args[0], rest);
        } catch (InvocationTargetException ex) {
            // Rethrows the target's own exception, so the caller sees the same exception a direct
            // call would throw.
            throw ex.getCause();
        }
    }

    private static Method findMethod(Class owner, String name, Class[] params) throws NoSuchMethodException {
        // Searches the owner and then each superclass for a declared method of any access, then
        // falls back to getMethod, which also covers public interface methods.
        for (Class c = owner; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException ex) {
            }
        }
        return owner.getMethod(name, params);
    }

    private static Class toClass(Type type, ClassLoader loader) throws ClassNotFoundException {
        switch (type.getSort()) {
        case Type.BOOLEAN: return boolean.class;
        case Type.CHAR: return char.class;
        case Type.BYTE: return byte.class;
        case Type.SHORT: return short.class;
        case Type.INT: return int.class;
        case Type.FLOAT: return float.class;
        case Type.LONG: return long.class;
        case Type.DOUBLE: return double.class;
        // Array classes load by names such as "[Ljava.lang.String;"; primitives have no loadable
        // class, so they are mapped directly.
        case Type.ARRAY: return Class.forName(type.getDescriptor().replace('/', '.'), false, loader);
        // Object types load by their binary name without initializing the class.
        default: return Class.forName(type.getClassName(), false, loader);
        }
    }
}
