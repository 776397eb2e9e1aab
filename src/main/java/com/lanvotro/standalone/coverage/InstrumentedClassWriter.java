/*
 * Writes a class's instrumented bytecode to a .class file under the instrumented-class directory
 * as a privileged action, creating parent directories as needed.
 */
package com.lanvotro.standalone.coverage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivilegedAction;

class InstrumentedClassWriter
    implements PrivilegedAction
{

    InstrumentedClassWriter(String className, byte instrumentedBytes[])
    {
        this.className = className;
        classBytes = instrumentedBytes;
    }

    public Object run()
    {
        File root = CoverageManager.getInstrumentedClassDir();
        // The path is root, then the package path, then Name.class: com.x.Foo under root out gives
        // out/com/x/Foo.class. With no configured root, the path is relative to the working
        // directory, as in instrumented/com/x/Foo.class.
        File out = new File((new StringBuffer()).append(root==null?new File(encodedStrings[1]):root)
                .append("/").append(className.replace('.', '/')).append(encodedStrings[0]).toString());
        try
        {
            out.getParentFile().mkdirs();
            FileOutputStream fo = new FileOutputStream(out);
            try {
                fo.write(classBytes);
            } finally {
                fo.close();
            }
        }
        catch(IOException e)
        {
            // An IOException is printed and swallowed, so run returns null whether or not the file
            // was written.
            e.printStackTrace();
        }
        return null;
    }

    private final String className;
    private final byte classBytes[];
    private static String encodedStrings[];

    private static char[] scrambleChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] ^= 8;
        return ac;
    }

    private static String unscramble(char ac[])
    {
        char ac1[] = ac;
        int i = 0;
        for(int l = ac1.length; i < l; i++)
            ac1[i] ^= (new int[] {36, 20, 86, 71, 8})[i % 5];

        return (new String(ac1)).intern();
    }

    static 
    {
        encodedStrings = (new String[] {
            ".class", "instrumented"
        });
    }
}
