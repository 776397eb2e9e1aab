package com.lanvotro.standalone.common.util;

import java.security.PrivilegedAction;

class ResourceUrlAction implements PrivilegedAction {
    private final Class targetClass;

    ResourceUrlAction(Class targetClass) {
        this.targetClass = targetClass;
    }

    public Object run() {
        String resourceName = targetClass.getName().replace('.', '/') + strings;
        return FileUtils.getResourceFile(targetClass.getClassLoader() == null ?
                ClassLoader.getSystemResource(resourceName) :
                targetClass.getClassLoader().getResource(resourceName),
                resourceName);
    }

    private static String strings = ".class";

    private static char[] xorChars(String val) {
        char[] chars = val.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 0x71);
        }
        return chars;
    }

    private static String decodeString(char[] sc) {
        int count = sc.length;
        char[] dc = sc;
        for (int i = 0; i < count; i++) {
            dc[i] = (char) (dc[i] ^ (int) ("\u0018)J\u0006q".charAt(i % 5)));
        }
        return new String(dc).intern();
    }
}
