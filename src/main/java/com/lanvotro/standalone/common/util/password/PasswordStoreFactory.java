package com.lanvotro.standalone.common.util.password;

import java.net.URI;

/**
 * Factory for specified {@link PasswordStore} implementation or a default
 * implementation.
 * 
 */
public class PasswordStoreFactory {

	public static Class implementationClass = null;

	private static Class resolvedClass = null;

	private final static Class defaultClass = EncryptedPasswordStore.class;

	/**
	 * Determine and cache {@link PasswordStore} implementation class to use.
	 * 
	 * @return implementation class to use, with which to create
	 *         {@link PasswordStore} implementation instance.
	 */
	private static Class resolveClass() {
		if (null == resolvedClass) {
			final Class configuredImpl = null != implementationClass ? implementationClass
					: defaultClass;
			if (!PasswordStore.class.isAssignableFrom(configuredImpl)) {
				throw new IllegalArgumentException(
						errorMsgs[2] + configuredImpl.getName());
			}
			resolvedClass = configuredImpl;
		}
		return resolvedClass;
	}

	/**
	 * Use implementationClass to create a {@link PasswordStore} or, by default,
	 * the default implementation.
	 * 
	 * @return the {@link PasswordStore}
	 */
	public static final PasswordStore getInstance() {
		final Class implClass = PasswordStoreFactory.resolveClass();
		try {
			return (PasswordStore) implClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(
					errorMsgs[0] + implClass.getName(),
					e);
		}
	}

	public static final void setOverrideUri(URI uri) {
		final Class implClass = PasswordStoreFactory.resolveClass();
		try {
			implClass.getField(errorMsgs[1]).set(null, uri);
		} catch (Exception e) {
			// implementations without the field are left unchanged
		}
	}

	private PasswordStoreFactory() {
	}

private static char[] xorEnc(String s)
{
	char[] src = s.toCharArray();
	if (src.length < 2)
	{
		src[0] = (char) (src[0] ^ 0x7a);
	}
	return src;
}

// Decodes a string constant by XOR with a repeating five-value key.
private static String xorStr(char[] chars)
{
	char defaultKey = 122;
	int length = chars.length;
	int index = 0;
	while (length > index)
	{
		char ch = chars[index];
		int position = index % 5;
		int key;
		switch (position)
		{
		case 0:
			key = 121;
			break;
		case 1:
			key = 102;
			break;
		case 2:
			key = 91;
			break;
		case 3:
			key = 96;
			break;
		default:
			key = defaultKey;
		}
		ch = (char) (ch ^ key);
		chars[index] = ch;
		++index;
	}
	return new String(chars).intern();
}

	private static String[] errorMsgs = { "Cannot create password store ",
		"overrideUri", "Not a PasswordStore implementation: ",
		"com.lanvotro.standalone.common.util.password.PasswordStore" };
}
