/*
 * Passes each class through to the wrapped visitor while collecting accessor candidates into a
 * shared GettersAndSetters. visit must come before visitMethod because it records the class name
 * that MethodInfo.create needs, and it registers the dot-separated name. Non-abstract no-argument,
 * non-void methods get a GetterBodyAdapter, and one-argument void methods get a SetterBodyAdapter.
 */
package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Type;
import com.lanvotro.standalone.common.types.MethodInfo;

import java.lang.reflect.Modifier;

public class GetterSetterAdapter extends ClassAdapter {
    private final GettersAndSetters gettersAndSetters;
    private String className;

    public GetterSetterAdapter(ClassVisitor classVisitor, GettersAndSetters gettersAndSetters) {
        super(classVisitor);
        this.gettersAndSetters = gettersAndSetters;
    }

    public void visit(int version, int flags, String name, String superName, String[] interfaces, String sourceFile) {
        super.visit(version, flags, name, superName, interfaces, sourceFile);
        className = name;
        this.gettersAndSetters.registerClass(className.replace('/', '.'));
    }

    public CodeVisitor visitMethod(int access, String name, String desc, String[] exceptions, Attribute attribute) {
        CodeVisitor cv = super.visitMethod(access, name, desc, exceptions, attribute);
        Type[] argTypes = Type.getArgumentTypes(desc);
        // Abstract methods have no body to inspect, so the downstream visitor is returned
        // unwrapped.
        if (Modifier.isAbstract(access)) {
            return cv;
        }
        // no arguments and a return value: getter candidate; one argument and void: setter candidate
        if (argTypes.length == 0 && !desc.endsWith("V")) {
            // For example, "()I" comes here, "(I)V" takes the setter branch, and "(II)V" takes
            // neither.
            return new GetterBodyAdapter(this, cv, MethodInfo.create(this.className, name, desc));
        } else if (argTypes.length == 1 && desc.endsWith("V")) {
            return new SetterBodyAdapter(this, cv, MethodInfo.create(this.className, name, desc));
        }
        return cv;
    }

    GettersAndSetters accessorsOf() {
        return gettersAndSetters;
    }

}
