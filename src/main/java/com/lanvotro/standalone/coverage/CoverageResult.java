/*
 * Holds loaded coverage keyed by class name, where a null value stands for a class whose coverage
 * could not be used. complete turns false on the first such null and never returns to true.
 */
package com.lanvotro.standalone.coverage;

import java.util.HashMap;
import java.util.Map;

public class CoverageResult {

    private final Map classes;
    private boolean complete;

    CoverageResult() {
        this.classes = new HashMap();
        this.complete = true;
    }

    public Map getClasses() {
        return this.classes;
    }

    public boolean isComplete() {
        return complete;
    }

    private void addClass(String className, ClassCoverage coverage) {
        if (coverage == null) {
            this.complete = false;
        }
        this.classes.put(className, coverage);
    }

    static void addClass(CoverageResult result, String className, ClassCoverage coverage) {
        result.addClass(className, coverage);
    }
}
