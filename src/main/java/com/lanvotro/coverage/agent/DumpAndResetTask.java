/*
 * Runnable that saves the current coverage through CoverageAgent and then, if the
 * reset.on.periodic.dump runtime property is true, clears the coverage counters.
 */
package com.lanvotro.coverage.agent;

class DumpAndResetTask
        implements Runnable {

    final PeriodicDumpTimerTask task;
    /**
     * The same key that CoverageAgent names RESET_ON_PERIODIC_DUMP. Its value is read again on
     * each run.
     */
    private static String resetProperty = "reset.on.periodic.dump";

    DumpAndResetTask(final PeriodicDumpTimerTask task) {
        this.task = task;
    }

    /**
     * Saving comes before resetting, so the counts gathered up to this point are written before
     * they are cleared. Boolean.valueOf gives true only for "true" in any letter case; a missing
     * property or any other value leaves the counters as they are.
     */
    public void run() {
        CoverageAgent.saveCoverage();
        final boolean shouldReset = Boolean.valueOf(CoverageAgent.runtimeProps.getProperty(resetProperty)).booleanValue();
        if (shouldReset) {
            CoverageAgent.resetCoverage();
        }
    }

    private static char[] toXorChars(String s) {
        char[] retval;
        char xorOrder[] = s.toCharArray();
        int    xorOffset = 0;

        // Strings shorter than 2 characters get an extra mask on their first character
        if (xorOrder.length < 2) {
            xorOffset = '=';
        }

        xorOrder[0] ^= xorOffset;
        retval = xorOrder;

        return retval;
    }

    private static String xorDecode(char[] xorString) {
        char xorInt = 0;
        for (int i = 0, iMax = xorString.length; i < iMax; i++) {
            switch (i % 5) {
                case 0:
                    xorInt = '~';
                    break;
                case 1:
                    xorInt = 'c';
                    break;
                case 2:
                    xorInt = 'L';
                    break;
                case 3:
                    xorInt = 'Q';
                    break;
                default:
                    xorInt = '=';
                    break;
            }

            xorString[i] ^= xorInt;
        }
        return new String(xorString).intern();
    }
}
