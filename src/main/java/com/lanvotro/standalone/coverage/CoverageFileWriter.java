/*
 * Writes one class's coverage to its coverage file as a privileged action, with run() doing the
 * whole job. It refuses, with a logged warning, when CoverageManager reports that writing is not
 * allowed or when the class name is the placeholder for an unknown class. Otherwise it creates any
 * missing parent directories and streams the data through ClassCoverage.write.
 */
package com.lanvotro.standalone.coverage;

import com.lanvotro.standalone.common.logging.CustomLevel;
import com.lanvotro.standalone.common.logging.LoggingConfig;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Logger;

class CoverageFileWriter
    implements PrivilegedExceptionAction
{
    private final ClassCoverage coverage;

    CoverageFileWriter(ClassCoverage coverage)
        throws IOException
    {
        this.coverage = coverage;
    }

    public Object run()
        throws Exception
    {
        // The warning names the class. Nothing is written, and run returns null, the same result
        // as a successful write.
        if(!CoverageManager.canWrite())
        {
            Logger logger = LoggingConfig.getLogger(encodedStrings[2]);
            logger.warning((new StringBuffer()).append(encodedStrings[1])
                    .append(coverage.className).append(encodedStrings[3]).toString());
            return null;
        }
        if (coverage.className.equals(encodedStrings[0]))
        {
            Logger logger = LoggingConfig.getLogger(encodedStrings[2]);
            // The fresh Exception carries the current stack trace into the log record, which shows
            // which caller asked to write coverage of an unknown class.
            logger.log(CustomLevel.WARNING, encodedStrings[4],
                new Exception());
            return null;
        }
        File dest = coverage.locateCoverageFile();
        File parentFile=dest.getParentFile();
        // If the directories cannot be created, the FileOutputStream below throws
        // FileNotFoundException, and that exception leaves run.
        if(parentFile!=null && !parentFile.exists())
            parentFile.mkdirs();
        DataOutputStream out = null;
        try
        {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dest)));
            coverage.write(out);
        }
        finally
        {
            // Closing also flushes the buffered stream. It runs even when write throws, and that
            // exception still propagates to the caller.
            if(out != null)
                out.close();
        }
        return null;
    }

    private static String encodedStrings[];

    private static char[] scrambleChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] ^= 0x35;
        return ac;
    }

    private static String unscramble(char ac[])
    {
        char ac1[] = ac;
        int i = 0;
        for(int l = ac1.length; i < l; i++)
            ac1[i] ^= (new int[] {25, 112, 59, 50, 53})[i % 5];

        return (new String(ac1)).intern();
    }

    static 
    {
        encodedStrings = (new String[] {
            "<unknown>",
            "Not writing coverage of ",
            "coverage",
            ": class files changed since coverage started",
            "Refusing to write coverage of an unknown class"
        });
    }
}
