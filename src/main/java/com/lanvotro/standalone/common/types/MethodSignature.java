package com.lanvotro.standalone.common.types;

import com.lanvotro.InternalException;
import org.objectweb.asm.Type;
import com.lanvotro.standalone.common.util.Preconditions;
import com.lanvotro.standalone.common.util.StringHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Represents a method signature (name+parms). */
public class MethodSignature {
	private final TypeRef owner;
	// name of the method this is a signature for.
	private final String name;
	private final TypeRef[] paramTypes;
	private final String[] paramNames;
	// return type may be null for ctors.
	private TypeRef returnType;
	// qualified.name(<qualifiedParm1><space><parm1Name>,...)
	private final String fullDeclaration;
	// name(<qualifiedParm1><space><parm1Name>,...)
	private final String shortDeclaration;
	// qualified.name(<qualifiedParm1><comma><qualifiedParm2>,...)
	private final String erasedDeclaration;

	public static final Comparator NAME_ORDER = new NameComparator();

	public static final Comparator SIGNATURE_ORDER = new SignatureComparator();

	protected MethodSignature(MethodSignature sig) {
		this.owner = sig.owner;
		this.name = sig.name;
		this.returnType = sig.returnType;
		this.paramTypes = sig.paramTypes;
		this.paramNames = sig.paramNames;
		this.shortDeclaration = sig.shortDeclaration;
		this.fullDeclaration = sig.fullDeclaration;
		this.erasedDeclaration = sig.erasedDeclaration;
	}

	/**
	 * Construct MethodSignature from a full declaration. Declaration is of
	 * the form [returnType&lt;SPC&gt;]qualified.name(parmType&lt;SPC&gt;parmName,...)
	 */
	public MethodSignature(String declaration) {
		// <decl> = [<qualRtnType> <SPC>] qualifiedClass.methodName
		// +'(' parm (,parm)* ')'
		int rtnSpcIdx = declaration.indexOf(' ');
		int parenIdx = declaration.indexOf('(');
		if (parenIdx < 0 || !declaration.endsWith(")")) {
			throw new IllegalArgumentException(encodedStrings[12]
					+ declaration);
		}
		String[] parmStrs = splitTopLevel(declaration.substring(
				parenIdx + 1, declaration.length() - 1));
		paramTypes = new TypeRef[parmStrs.length];
		paramNames = new String[parmStrs.length];
		assignParameters(parmStrs);
		int lastDotIdx = declaration.lastIndexOf('.', parenIdx);
		if (rtnSpcIdx < 0 || rtnSpcIdx >= lastDotIdx) {
			if (lastDotIdx < 0) {
				throw new IllegalArgumentException(encodedStrings[11]
						+ declaration);
			}
			returnType = null;
			owner = TypeRef.of(declaration.substring(0, lastDotIdx));
		} else {
			returnType = TypeRef.of(declaration.substring(0, rtnSpcIdx));
			owner = TypeRef.of(declaration.substring(rtnSpcIdx + 1,
					lastDotIdx));
			declaration = declaration.substring(rtnSpcIdx + 1);
			parenIdx -= rtnSpcIdx + 1;
			lastDotIdx = declaration.lastIndexOf('.', parenIdx);
		}
		StringBuffer fullDecl = new StringBuffer();
		StringBuffer erasedDecl = new StringBuffer();
		appendSignatureFromText(declaration, parenIdx, fullDecl, erasedDecl);
		fullDeclaration = fullDecl.toString();
		shortDeclaration = fullDeclaration.substring(lastDotIdx + 1);
		erasedDeclaration = erasedDecl.toString();
		name = shortDeclaration
				.substring(0, shortDeclaration.indexOf('('));
	}

	public MethodSignature(TypeRef owner, String declaration, TypeRef retType) {
		// <decl> = [<qualRtnType> <SPC>] methodName(<qualParm1>,...)
		int parenIdx = declaration.indexOf('(');
		if (owner == null) {
			throw new IllegalArgumentException(encodedStrings[13]);
		}
		if (parenIdx < 0 || !declaration.endsWith(")")) {
			throw new IllegalArgumentException(encodedStrings[12]
					+ declaration);
		}
		String[] parmStrs = splitTopLevel(declaration.substring(
				parenIdx + 1, declaration.length() - 1));
		paramTypes = new TypeRef[parmStrs.length];
		paramNames = new String[parmStrs.length];
		assignParameters(parmStrs);
		int rtnSpcIdx = declaration.lastIndexOf(' ', parenIdx);
		if (rtnSpcIdx < 0 || retType != null) {
			if (rtnSpcIdx >= 0) {
				throw new IllegalArgumentException(encodedStrings[14] + retType + ' '
						+ declaration);
			}
		} else {
			retType = TypeRef
					.of(declaration.substring(0, rtnSpcIdx));
			parenIdx -= rtnSpcIdx + 1;
			declaration = declaration.substring(rtnSpcIdx + 1);
		}
		this.owner = owner;
		returnType = retType;
		StringBuffer fullDecl = new StringBuffer();
		StringBuffer erasedDecl = new StringBuffer();
		appendOwnerSignature(owner, declaration, parenIdx, fullDecl,
				erasedDecl);
		fullDeclaration = fullDecl.toString();
		shortDeclaration = fullDeclaration.substring(
				owner.getQualifiedName().length() + 1);
		erasedDeclaration = erasedDecl.toString();
		name = shortDeclaration
				.substring(0, shortDeclaration.indexOf('('));

	}

	public MethodSignature(TypeRef owner, String fullDecl) {
		this(owner, fullDecl, (TypeRef) null);
	}

	public MethodSignature(TypeRef owner, String erasedDecl,
			String instantiatedDecl) {
		this(owner, erasedDecl);
		if (erasedDecl.equals(instantiatedDecl)) {
			return;
		}

		MethodSignature instantiatedSig =
				new MethodSignature(owner, instantiatedDecl);

		if (instantiatedSig.getParameterTypes().length != getParameterTypes().length) {
			throw new InternalException(encodedStrings[10]);
		}

		for (int i = 0; i < paramTypes.length; ++i) {
			String erasedParamName = paramTypes[i].getQualifiedName();
			String paramName = instantiatedSig.getParameterTypes()[i].getGenericName();
			if (! erasedParamName.equals(paramName)) {
				paramTypes[i] = new GenericType(erasedParamName, paramName);
			}
		}

		if (returnType != null) {
			String erasedReturnName = returnType.getQualifiedName();
			String returnName = instantiatedSig.getReturnType().getGenericName();

			if (! erasedReturnName.equals(returnName)) {
				returnType = new GenericType(erasedReturnName, returnName);
			}
		}
	}

	/** Construct MethodSignature from a type, name, and arg types. */
	public MethodSignature(TypeRef owner, String methodName,
			TypeRef[] methodArgs, TypeRef retType) {
		// construct the full member (its fully qualified)
		Preconditions.checkNotNull(encodedStrings[8], owner);
		Preconditions.checkNotNull(encodedStrings[3], methodName);
		Preconditions.checkNotNull(encodedStrings[5], methodArgs);
		this.owner = owner;
		this.name = methodName;
		this.paramTypes = methodArgs;
		returnType = retType;
		StringBuffer fullDecl = new StringBuffer();
		StringBuffer erasedDecl = new StringBuffer();
		// build the complete signature (from scratch)
		fullDecl.append(owner.getQualifiedName()).append('.').append(
				methodName).append('(');
		erasedDecl.append(owner.getQualifiedName()).append('.').append(
				methodName).append('(');
		paramNames = new String[methodArgs.length];
		for (int i = 0; i < methodArgs.length; i++) {
			paramNames[i] = encodedStrings[2]
					+ (i + 1);
			Preconditions.checkNotNull(encodedStrings[6],
					methodArgs[i]);
			if (i > 0) {
				fullDecl.append(',').append(' ');
				erasedDecl.append(',');
			}
			fullDecl.append(methodArgs[i]).append(' ').append(paramNames[i]);
			erasedDecl.append(methodArgs[i]);
		}
		fullDecl.append(')');
		erasedDecl.append(')');
		fullDeclaration = fullDecl.toString();
		shortDeclaration = fullDeclaration.substring(
				owner.getQualifiedName().length() + 1);
		erasedDeclaration = erasedDecl.toString();
	}

	/** Construct MethodSignature from a type, name, arg types and arg names. */
	public MethodSignature(TypeRef owner, String methodName,
			TypeRef[] methodArgs, String[] paramNames, TypeRef retType) {
		// construct the full member (its fully qualified)
		Preconditions.checkNotNull(encodedStrings[8], owner);
		Preconditions.checkNotNull(encodedStrings[3], methodName);
		Preconditions.checkNotNull(encodedStrings[5], methodArgs);
		Preconditions.checkNotNull(encodedStrings[9], paramNames);
		Preconditions.checkEqual(encodedStrings[4],
				methodArgs.length, paramNames.length);
		this.owner = owner;
		this.name = methodName;
		this.paramTypes = methodArgs;
		this.paramNames = paramNames;
		returnType = retType;
		StringBuffer fullDecl = new StringBuffer();
		StringBuffer erasedDecl = new StringBuffer();
		// build the complete signature (from scratch)
		fullDecl.append(owner.getQualifiedName()).append('.').append(
				methodName).append('(');
		erasedDecl.append(owner.getQualifiedName()).append('.').append(
				methodName).append('(');
		for (int i = 0; i < paramNames.length; i++) {
			Preconditions.checkNotNull(encodedStrings[7], paramNames[i]);
			Preconditions.checkNotNull(encodedStrings[6],
					methodArgs[i]);
			if (i > 0) {
				fullDecl.append(',').append(' ');
				erasedDecl.append(',');
			}
			fullDecl.append(methodArgs[i]).append(' ').append(paramNames[i]);
			erasedDecl.append(methodArgs[i]);
		}
		fullDecl.append(')');
		erasedDecl.append(')');
		fullDeclaration = fullDecl.toString();
		shortDeclaration = fullDeclaration.substring(
				owner.getQualifiedName().length() + 1);
		erasedDeclaration = erasedDecl.toString();
	}

	/** Finish up constructing full and erased declarations. */
	private void appendSignatureFromText(String declText,
			int parenIdx, StringBuffer fullDecl, StringBuffer erasedDecl) {
		// construct full signature
		fullDecl.append(declText.substring(0, parenIdx)).append('(');
		erasedDecl.append(declText.substring(0, parenIdx)).append('(');
		for (int i = 0; i < paramNames.length; i++) {
			if (i > 0) {
				fullDecl.append(',').append(' ');
				erasedDecl.append(',');
			}
			fullDecl.append(paramTypes[i]).append(' ').append(paramNames[i]);
			erasedDecl.append(paramTypes[i]);
		}
		fullDecl.append(')');
		erasedDecl.append(')');
	}

	/**
	 * Split a definition into tokens at top-level comma parameter positions,
	 * only if not enclosed in angle brackets.
	 */
	private String[] splitTopLevel(String val) {
		val = val.trim();
		ArrayList items = new ArrayList();
		// ignore commas if in <>
		int pos = 0;
		int lastPos = 0;
		int anglesInDepth = 0;
		while (pos < val.length()) {
			switch (val.charAt(pos)) {
			case '<':
				anglesInDepth++;
				break;
			case '>':
				anglesInDepth--;
				break;
			case ',':
				if (anglesInDepth == 0) {
					items.add(val.substring(lastPos, pos).trim());
					lastPos = pos + 1;
				}
				break;
			}
			pos++;
		}
		if (val.length() > 0) {
			items.add(val.substring(lastPos).trim());
		}
		String[] str = new String[items.size()];
		items.toArray(str);
		return str;
	}

	/** Finish assigning parameter types and names. */
	private void assignParameters(String[] text) {

		for (int i = 0; i < text.length; i++) {
			String definition = text[i].trim();
			int lastSpace = definition.lastIndexOf(' ');
			if (lastSpace < 0) {
				paramTypes[i] = TypeRef.of(definition.intern());
				paramNames[i] = encodedStrings[2] + (i + 1);
			} else {
				paramTypes[i] = TypeRef.of(definition
						.substring(0, lastSpace).intern());
				paramNames[i] = definition.substring(lastSpace + 1);
			}
		}
	}

	/**
	 * Parse an internal method name and descriptor and return a
	 * <code>MethodSignature.</code>
	 * 
	 * @param internalNameWithDescriptor
	 *            a fragment of the form:
	 *            <code>net/namespace/Monkey.runAround(Ljava/lang/String;)V</code>
	 * @return a <code>MethodSignature</code> for the described method
	 */
	public static MethodSignature parse(String internalNameWithDescriptor) {
		// a method descriptor is the concatenation of the internal class
		// name, the method name and the parameter types in org.objectweb.asm
		// format, e.g.:
		// net/namespace/Monkey.runAround(Ljava/lang/String;)V

		String nameWithDescriptor = internalNameWithDescriptor;
		String qualifiedClassName;
		String methodName;
		String parameterTypesAndReturnType;

		int qualifiedClassNameEnd = nameWithDescriptor.indexOf('.');
		int descriptorStart = nameWithDescriptor.indexOf('(');

		if (qualifiedClassNameEnd < 0 || descriptorStart < 0
				|| qualifiedClassNameEnd > descriptorStart) {
			throw new IllegalArgumentException(nameWithDescriptor);
		}

		qualifiedClassName = nameWithDescriptor.substring(0,
				qualifiedClassNameEnd);
		TypeRef declaringType = TypeRef.of(qualifiedClassName.replace(
				'/', '.'));
		// the method name may be followed by a '.' before the descriptor
		if (nameWithDescriptor.charAt(descriptorStart - 1) == '.') {
			methodName = nameWithDescriptor.substring(qualifiedClassNameEnd + 1,
					descriptorStart - 1);
		} else {
			methodName = nameWithDescriptor.substring(qualifiedClassNameEnd + 1,
					descriptorStart);
		}

		if (methodName.indexOf('.') >= 0) {
			throw new IllegalArgumentException(nameWithDescriptor);
		}

		parameterTypesAndReturnType = nameWithDescriptor
				.substring(descriptorStart);

		TypeRef[] parameterTypes = parseParameterTypes(parameterTypesAndReturnType);
		TypeRef returnType = parseReturnType(parameterTypesAndReturnType);

		return new MethodSignature(declaringType, methodName,
				parameterTypes, returnType);
	}

	/**
	 * Construct a new <code>MethodSignature</code> from the passed strings.
	 * The descriptor must be in internal org.objectweb.asm format.
	 * 
	 * @param qualifiedClassName
	 *            qualified name of the declaring class.
	 * @param methodName
	 *            naked name of the method, e.g. "appendSignatureFromText"
	 * @param methodDescriptor
	 *            complete parameter and return type desciptor, e.g.
	 *            "(Ljava/lang/String;)V"
	 * @return The new MethodSignature is returned.
	 */
	public static MethodSignature fromParts(String qualifiedClassName,
			String methodName, String methodDescriptor) {
		return new MethodSignature(TypeRef.of(qualifiedClassName),
				methodName, parseParameterTypes(methodDescriptor),
				parseReturnType(methodDescriptor));
	}

	/** Parse parameterTypes from full member signature. */
	public static TypeRef[] parseParameterTypes(String parameters) {
		// a typical sig fragment is:
		// (Ljava/lang/Map;ZLjava/net/URL;[[Ljava/lang/String;)Ljava/util/Set;

		// return the parameter types, e.g.:
		// Map, boolean, URL, String[][]
		int startCParen = parameters.indexOf('(');
		int endCParen = parameters.indexOf(')');
		if (startCParen != 0 || endCParen < 0) {
			throw new IllegalArgumentException(parameters);
		}
		List params = new ArrayList();
		char[] parms = parameters.substring(startCParen + 1, endCParen)
				.toCharArray();
		for (int i = 0; i < parms.length; i++) {
			StringBuffer param = new StringBuffer(128);
			while (parms[i] == '[') {
				param.append('[');
				++i;
			}
			param.append(parms[i]);
			if (parms[i] == 'L' || parms[i] == 'Q' || parms[i] == 'T') {
				int angles = 0;
				do {
					++i;
					if (parms[i] == ';' && angles <= 0) {
						param.append(';');
						break;
					}
					if (parms[i] == '<') {
						++angles;
					}
					param.append(parms[i]);
					if (parms[i] == '>') {
						--angles;
					}

				} while (true);
			}
			params.add(TypeRef.ofDescriptor(param.toString()));
		}
		return (TypeRef[]) params.toArray(new TypeRef[params.size()]);
	}

	/**
	 * Parse the return type from full member sig.
	 * 
	 * @param returnTypes
	 *            parameters and return type descriptor
	 * @return The TypeRef of the return type is returned.
	 */
	private static TypeRef parseReturnType(String returnTypes) {
		return TypeRef.ofDescriptor(returnTypes
				.substring(returnTypes.indexOf(')') + 1));
	}

	private void appendOwnerSignature(TypeRef owner,
			String overriddenSignature,
			int parenIdx, StringBuffer fullDecl, StringBuffer erasedDecl) {
		// construct the full member (its fully qualified)
		fullDecl.append(owner.getQualifiedName()).append('.').append(
				overriddenSignature.substring(0, parenIdx)).append('(');
		erasedDecl.append(owner.getQualifiedName()).append('.').append(
				overriddenSignature.substring(0, parenIdx)).append('(');
		for (int i = 0; i < paramNames.length; i++) {
			if (i > 0) {
				fullDecl.append(',').append(' ');
				erasedDecl.append(',');
			}
			fullDecl.append(paramTypes[i]).append(' ').append(paramNames[i]);
			erasedDecl.append(paramTypes[i]);
		}
		fullDecl.append(')');
		erasedDecl.append(')');
	}

	public String toString() {
		return getQualifiedDeclaration();
	}

	/**
	 * get the full dot-separated declaration (qualified.name(
	 * <paramtype1>&lt;SPC&gt;<paramvar1>,
	 * <paramtype2>&lt;SPC&gt;<paramvar2>...)
	 */
	public String getFullDeclaration() {
		return fullDeclaration;
	}

	/**
	 * get the full dot-separated declaration (qualified.name(
	 * <paramtype1>,<paramtype2>,...)
	 */
	public String getErasedDeclaration() {
		return erasedDeclaration;
	}

	/** like full declaration but return type is prepended to the signature */
	public String getQualifiedDeclaration() {
		if (returnType != null && !isConstructor()) {
			return returnType.getQualifiedName()
					+ ' ' + fullDeclaration;
		} else {
			return fullDeclaration;
		}
	}

	/**
	 * get the method descriptor: (<paramDescriptor1><paramDescriptor2>...)
	 * followed by the return type descriptor, if any
	 */
	public String getDescriptor() {
		StringBuffer desc = new StringBuffer();
		desc.append('(');
		for (int i = 0; i < paramTypes.length; i++) {
			desc.append(paramTypes[i].getDescriptor());
		}
		desc.append(')');
		desc
				.append((returnType == null || isConstructor()) ? "V" : (returnType
						.getDescriptor()));
		return desc.toString();
	}

	/**
	 * get the method name with descriptor: name.descriptor
	 */
	public String getNameAndDescriptor() {
		return StringHelper.concatenate(name, '.', getDescriptor());
	}

	/** full qualified declaration with packages replaced with '/' */
	public String getInternalDescriptor() {
		return StringHelper.concatenate(owner.getQualifiedName()
				.replace('.', '/'), '.', getNameAndDescriptor());
	}

	/** get the method name and parameters (and their names) in string form */
	public String getShortDeclaration() {
		// name(<qualifiedParm1> <name1>,...)
		return shortDeclaration;
	}

	/** get the method name and parameter types in string form */
	public String getErasedShortDeclaration() {
		// name(<qualifiedParm1>,...)
		return erasedDeclaration.substring(owner.getQualifiedName().length() + 1);
	}

	/** get the return type, method name and parameters in string form */
	public String getShortQualifiedDeclaration() {
		// <qualified_name> <name>(<qualifiedParm1> <name1>,...)
		if (returnType != null && !isConstructor()) {
			return returnType.getQualifiedName()
					+ ' ' + shortDeclaration;
		} else {
			return shortDeclaration;
		}
	}

	/**
	 * get the method name and its parameters, in parens, as type-param
	 * name pairs.
	 */

	public String getParamsWithNames() {
		return formatParameters(true);
	}

	public String formatParameters(boolean withNames) {
		StringBuffer ret = new StringBuffer();
		ret.append(name).append('(');
		for (int i = 0; i < paramTypes.length; i++) {
			if (i > 0) {
				ret.append(encodedStrings[0]);
			}
			TypeRef parmType = paramTypes[i];
			String parmName = paramNames[i];
			ret.append(parmType.getLeafName());
			if (parmName != null && withNames) {
				ret.append(' ').append(parmName);
			}
		}
		ret.append(')');
		return ret.toString();
	}

	/**
	 * get the method name and its parameter types, in parens, as type
	 * names
	 */
	public String getSignatureTypes() {
		StringBuffer ret = new StringBuffer();
		ret.append(name).append('(');
		for (int i = 0; i < paramTypes.length; i++) {
			if (i > 0) {
				ret.append(encodedStrings[0]);
			}
			TypeRef parmType = paramTypes[i];
			ret.append(parmType.getLeafName());
		}
		ret.append(')');
		return ret.toString();
	}

	/** get the return type */
	public TypeRef getReturnType() {
		return returnType;
	}

	/** get the method owner */
	public TypeRef getOwner() {
		return owner;
	}

	/** Get the name of the method */

	public String getName() {
		return name;
	}

	/** get the parameter types */
	public TypeRef[] getParameterTypes() {
		return paramTypes;
	}

	/** get the parameter names */
	public String[] getParameterNames() {
		return paramNames;
	}

	/**
	 * is a constructor?
	 */
	public boolean isConstructor() {
		return encodedStrings[1].equals(name);
	}

	/** two members equal if erased declarations identical */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof MethodSignature) {
			final MethodSignature other = (MethodSignature) o;
			return other.erasedDeclaration.equals(erasedDeclaration);
		}
		return false;
	}

	public boolean isSameSignature(MethodSignature m) {
		if (!m.owner.equals(owner)) {
			return false;
		}
		if (!m.name.equals(name)) {
			return false;
		}
		if (m.paramTypes.length != paramTypes.length) {
			return false;
		}
		for (int i = 0; i < paramTypes.length; ++i) {
			if (!m.paramTypes[i].isSameClass(paramTypes[i])) {
				return false;
			}
		}
		return true;
	}

	/** hash of the erased declaration and the owner */
	public int hashCode() {
		return erasedDeclaration.hashCode() ^ owner.hashCode();
	}

	/** Returns true if this has same shortDeclaration and return type */
	public boolean equalsErasure(MethodSignature sig) {
		return sig != null && sig.shortDeclaration.equals(shortDeclaration)
				&& sameReturnType(sig);
	}

	private boolean sameReturnType(MethodSignature sig) {
		return sig.returnType == returnType
				|| (sig.returnType != null && sig.returnType
						.equals(returnType));
	}

	/**
	 * Get a user-readable representation of this method including variable
	 * names.
	 * 
	 * @return The desired short declaration for a method.
	 */
	public String getFormattedSignature() {
		return formatSignature(true);
	}

	/**
	 * Get a user-readable representation of this method, optionally
	 * including variable names.
	 * 
	 * @return The desired short declaration for a method.
	 */
	public String formatSignature(boolean includeVariableNames) {
		StringBuffer signature = new StringBuffer(getName());
		signature.append('(');
		for (int i = 0; i < paramTypes.length; i++) {
			if (i > 0) {
				signature.append(encodedStrings[0]);
			}
			signature.append(paramTypes[i].getShortName());
			if (includeVariableNames) {
				signature.append(' ');
				signature.append(paramNames[i]);
			}
		}
		signature.append(')');
		return signature.toString();
	}

	/** returns true if any parameter type is parameterized */
	public boolean hasSpecialParam() {
		for (int i = 0; i < paramTypes.length; ++i) {
			if (paramTypes[i].isParameterized()) {
				return true;
			}
		}
		return false;
	}

	/*
	 * returns the corresponding reflect Member
	 */
	public Member toReflectMember() throws SecurityException,
			NoSuchMethodException, ClassNotFoundException {
		Class clazz = owner.resolveClass();
		Class parmTypes[] = new Class[this.paramTypes.length];
		for (int i = 0; i < parmTypes.length; ++i) {
			parmTypes[i] = paramTypes[i].resolveClass();
		}
		if (isConstructor()) {
			return clazz.getDeclaredConstructor(parmTypes);
		} else {
			return clazz.getDeclaredMethod(name, parmTypes);
		}
	}

	/**
	 * Describes the argument types of a method descriptor by class name,
	 * optionally followed by the return type.
	 * 
	 * @param methodDescriptor
	 *            methodDescriptor.
	 * @param wantReturn
	 *            true if return type should be appended.
	 * @return String signature for method.
	 */
	public static String describeMethodDescriptor(String methodDescriptor,
			boolean wantReturn) {
		StringBuffer returnValue = new StringBuffer();
		returnValue.append("(");
		Type[] args = Type.getArgumentTypes(methodDescriptor);
		for (int i = 0; i < args.length; i++) {
			Type arg = args[i];
			if (i != 0) {
				returnValue.append(", ");
			}
			returnValue.append(arg.getClassName());
		}
		returnValue.append(")");
		if (wantReturn) {
			Type ret = Type.getReturnType(methodDescriptor);
			returnValue.append(ret.getClassName());
		}
		return returnValue.toString();
	}

	public static MethodSignature fromMethod(Method method) {
		return create(method.getDeclaringClass(), method
				.getName(), method.getParameterTypes(), method
				.getReturnType());
	}

	public static MethodSignature fromConstructor(Constructor ctor) {
		return create(ctor.getDeclaringClass(),
				encodedStrings[1],
				ctor.getParameterTypes(), null);
	}

	private static MethodSignature create(Class clazz, String methodName,
			Class[] methodArgs, Class retType) {
		TypeRef owner = TypeRef.ofClass(clazz);
		TypeRef returnTypeRef = retType == null ? null : TypeRef.ofClass(retType);
		TypeRef[] argTypes = new TypeRef[methodArgs.length];
		for (int i = 0; i < argTypes.length; ++i) {
			argTypes[i] = TypeRef.of(methodArgs[i].getName());
		}
		return new MethodSignature(owner, methodName, argTypes, returnTypeRef);
	}

	private static String[] encodedStrings = new String[] { ", ", "<init>",
			"arg", "methodName",
			"paramNames.length", "methodArgs", "methodArgs[i]", "paramNames[i]",
			"owner", "paramNames",

			"Erased and instantiated declarations differ in parameter count", "No declaring type in method declaration: ",
			"Malformed method declaration: ", "owner must not be null",
			"Return type given twice: " };

	/** Orders by method name, then by erased declaration. */
	static class NameComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			MethodSignature left = (MethodSignature) o1;
			MethodSignature right = (MethodSignature) o2;
			int result = left.getName().compareTo(right.getName());
			return result != 0 ? result : left.getErasedDeclaration().compareTo(right.getErasedDeclaration());
		}
	}

	/** Orders by erased declaration. */
	static class SignatureComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return ((MethodSignature) o1).getErasedDeclaration().compareTo(((MethodSignature) o2).getErasedDeclaration());
		}
	}

	private static char[] toXorChars(String val) {
		char[] chars = val.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 'z');
		}
		return chars;
	}

	private static String xorDecode(char[] chars) {
		for (int i = 0, len = chars.length; len > i; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = '+';
				break;
			case 1:
				mask = 'v';
				break;
			case 2:
				mask = 'p';
				break;
			case 3:
				mask = 'n';
				break;
			default:
				mask = 'z';
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}
}
