/*
 * Returns the int counter array for a class from CoverageManager.classNameToCounters as a
 * privileged action. It creates the array on first registration and replaces it when the requested
 * probe count differs from the stored array's length. Each call logs the registration.
 */
package com.lanvotro.standalone.coverage;

import java.security.PrivilegedAction;

class ProbeArrayProvider
    implements PrivilegedAction
{
    ProbeArrayProvider(final String className, final int probeCount)
    {
        this.className = className;
        this.probeCount = probeCount;
    }

    public Object run()
    {
        // The map is keyed by the dotted name, so com/x/Foo and com.x.Foo share one array.
        String name = className.replace('/', '.');
        CoverageManager.logMessage((new StringBuffer()).append(encodedStrings[0]).
                append(name).append(encodedStrings[2]).append(probeCount).toString());
        int probes[] = (int[])CoverageManager.classNameToCounters.get(name);
        if(probes == null)
        {
            probes = new int[probeCount];
            CoverageManager.classNameToCounters.put(name, probes);
        } else
        if(probes.length != probeCount)
        {
            // A size mismatch discards the old counts: an existing array of length 10 with
            // probeCount 12 is replaced by a new zeroed int[12].
            CoverageManager.logMessage((new StringBuffer()).append(encodedStrings[1]).append(name).toString());
            probes = new int[probeCount];
            CoverageManager.classNameToCounters.put(name, probes);
        }
        return probes;
    }

    private final String className;
    private final int probeCount;
    private static String[] encodedStrings;

    private static char[] scrambleChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] ^= 4;
        return ac;
    }

    private static String unscramble(char a[])
    {
        char a1[] = a;
        int index = 0;
        for(int l = a1.length; index < l; index++)
            a1[index] ^= (new int[] {
                76, 31, 92, 62, 4
            })[index % 5];

        return (new String(a1)).intern();
    }

    static 
    {
        encodedStrings = (new String[] {
            "Registering class ", 
            "Probe count changed, resetting counters of ", " probes: "
        });
    }
}
