/*
 * Rewrites calls to a set of target classes, made inside methods of the instrumented classes, into
 * calls to private static bridge methods added to the calling class. visitMethod wraps qualifying
 * methods in a RedirectMethodVisitor, which adds a RedirectMethodRef to pendingRedirects for each
 * call it rewrites; visitEnd then writes one bridge per distinct ref. Both name sets hold dotted
 * class names.
 */
package com.lanvotro.standalone.coverage;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.CodeVisitor;
import com.lanvotro.standalone.common.asm.ForwardingClassVisitor;

import java.util.HashSet;
import java.util.Set;

import static org.objectweb.asm.Constants.ACC_PRIVATE;
import static org.objectweb.asm.Constants.ACC_STATIC;

public class RedirectClassVisitor extends ForwardingClassVisitor
{
    private final Set instrumentedClassNames;
    private final Set targetClassNames;
    private final Set pendingRedirects;
    
    public RedirectClassVisitor(final Set instrumentedClassNames, final Set targetClassNames) {
        this.pendingRedirects = new HashSet();
        this.instrumentedClassNames = instrumentedClassNames;
        this.targetClassNames = targetClassNames;
    }
    
    public CodeVisitor visitMethod(final int access, final String name, final String desc, final String[] exceptions, final Attribute attrs) {
        // Both conditions must hold, the class itself listed and the method accepted by
        // shouldInstrument; otherwise the method is forwarded untouched.
        if (this.instrumentedClassNames.contains(this.getDottedName()) && this.shouldInstrument(access, name)) {
            final CodeVisitor cv = super.visitMethod(access, name, desc, exceptions, attrs);
            return new RedirectMethodVisitor(this, cv);
        }
        return super.visitMethod(access, name, desc, exceptions, attrs);
    }
    
    public void visitEnd() {
        // Emit a private static bridge method for every redirected call collected in this class.
        for (final Object pr : this.pendingRedirects) {
            final RedirectMethodRef ref = (RedirectMethodRef)pr;
            // Bridges are written before super.visitEnd so they become part of this class; refs
            // with equal bridge name and descriptor were already merged by the set, so call sites
            // sharing a bridge yield one method.
            final CodeVisitor cv = super.visitMethod(ACC_PRIVATE | ACC_STATIC, ref.getRedirectName(), ref.getRedirectDescriptor(), null, null);
            new CallInstrumentor().emitStaticCall(cv, ref.getOwnerName(), ref.getMethodName(), ref.getMethodDescriptor(), ref.getRedirectDescriptor());
        }
        // Clearing keeps bridges of one class out of the next class this visitor handles.
        this.pendingRedirects.clear();
        super.visitEnd();
    }
    
    /**
     * Static accessors give RedirectMethodVisitor the private sets and class name; the pending set
     * is handed out directly, so additions go straight into it.
     */
    static Set getTargetClassNames(final RedirectClassVisitor redirectClassVisitor) {
        return redirectClassVisitor.targetClassNames;
    }
    
    static String nameOf(final RedirectClassVisitor redirectClassVisitor) {
        return redirectClassVisitor.getClassName();
    }
    
    static Set getPendingRedirects(final RedirectClassVisitor redirectClassVisitor) {
        return redirectClassVisitor.pendingRedirects;
    }
}
