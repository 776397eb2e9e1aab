package com.lanvotro.standalone.common.diagnostics;

import java.util.Collection;
import java.util.Map;

/**
 * A repository holding, per tag, the subjects that belong to it; without a map every subject matches.
 */
public class DefaultRepository implements Repository {
    private final Map subjectsByTarget;

    public DefaultRepository(Map subjectsByTarget) {
        this.subjectsByTarget = subjectsByTarget;
    }

    public boolean matches(String subject, String target) {
        if (subjectsByTarget == null) {
            return true;
        }
        Collection subjects = (Collection) subjectsByTarget.get(target);
        return subjects != null && subjects.contains(subject);
    }
}
