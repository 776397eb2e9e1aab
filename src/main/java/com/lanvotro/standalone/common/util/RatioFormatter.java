/*
 * Formats numbers with a DecimalFormat pattern, joins two of them as num/denom, and computes
 * percentages.
 */
package com.lanvotro.standalone.common.util;

import java.text.DecimalFormat;

/**
 * RatioFormatter takes two percentages and formats them up for display
 *
 */
public class RatioFormatter {

    private DecimalFormat formatter;

    public RatioFormatter(String fmtPattern) {
        this.formatter = new DecimalFormat( fmtPattern );
    }

    public String format(double val) {
        return formatter.format( val );
    }

    public String formatRatio(double num, double denom) {
        return format( num ) + "/" + format( denom );
    }

    /**
     * A zero denominator returns 0.0 instead of dividing; otherwise 3 of 4 gives 0.75 * 100 =
     * 75.0.
     */
    public static double percent(int num, int denom) {
        if (denom == 0) {
            return 0.0;
        }
        else {
            return (double) num / (double) denom * 100.0;
        }
    }
}
