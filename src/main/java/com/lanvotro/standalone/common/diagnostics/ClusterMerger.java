/*
 * Drops reports whose title is on an ignore list, then collapses the remaining reports that share
 * a title and subject into one cluster report each, and finally sorts the result. process() runs
 * these steps in a fixed order: filtering before grouping keeps ignored titles out of any cluster,
 * and sorting runs last because regrouping rebuilds the list in hash-map order. All steps change
 * the caller's list in place. groupByKey builds the buckets, regroup turns each bucket into a
 * single report (lowering its level), and mergeGroup builds the cluster report for buckets of two
 * or more.
 */
package com.lanvotro.standalone.common.diagnostics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ClusterMerger {
    private static final String CLUSTER_TITLE =
    "diagnostic.cluster";

    /**
     * Report titles listed here are removed by removeIgnored before any grouping takes place.
     */
    private static final HashSet removedNames = new HashSet(Arrays
            .asList(new String[] {
            "removed.0",
            "removed.1",
            "removed.2",
            "removed.3",
            "removed.4",
            "removed.5" }));

    /**
     * Attachment kinds in this set are copied once per matching target when a cluster covers more
     * than one distinct tag.
     */
    private static final HashSet splitNames = new HashSet(Arrays
            .asList(new String[] {
            "split.0",
            "split.1",
            "split.2",
            "split.3",
            "split.4", }));

    /**
     * The caller's list; process() clears it and refills it, so the caller sees the merged reports
     * in the same list object.
     */
    private final List items;

    /**
     * Denominator of the level decrements, so it must be positive; a group larger than this makes
     * the merge decrement negative, which trips the assert.
     */
    private final int groupSize;

    /**
     * Decides which targets an attachment's subject applies to when an attachment is split.
     */
    private final Repository matcher;

    public ClusterMerger(List items, int groupSize, Repository matcher) {
        this.items = items;
        this.groupSize = groupSize;
        this.matcher = matcher;
    }

    public void process() {
        removeIgnored();
        regroup();
        Collections.sort(this.items, DiagnosticReport.BY_LEVEL);
    }

    private void regroup() {
        Map map = groupByKey();
        this.items.clear();
        for (Iterator iterator = map.values().iterator(); iterator.hasNext();) {
            List group = (List) iterator.next();
            // A lone report is kept as-is apart from its level, which drops by the same amount
            // mergeGroup would compute for a group of one.
            if (group.size() == 1) {
                DiagnosticReport item = (DiagnosticReport) group.get(0);
                // With groupSize 4 the level drops by 3*100/4 = 75; with groupSize 1 it drops by
                // 0.
                int level = item.getLevel() - ((this.groupSize - 1) * 100 / this.groupSize);
                item.setLevel(level);
                this.items.add(item);
            } else {
                this.items.add(mergeGroup(group));
            }
        }
    }

    private DiagnosticReport mergeGroup(List group) {

        // Sorting picks the first report by BY_LEVEL as the template whose level, subject and
        // description the cluster takes; this reorders the bucket list itself.
        Collections.sort(group, DiagnosticReport.BY_LEVEL);
        DiagnosticReport first = (DiagnosticReport) group.get(0);

        // Distinct tags across the group; duplicate tags count once, which decides whether
        // splitting happens.
        Set targets = new HashSet();
        for (Iterator iter = group.iterator(); iter.hasNext();) {
            DiagnosticReport report = (DiagnosticReport) iter.next();
            targets.add(report.getTag());
        }

        // lower the level by the share of the cluster size that this group does not fill
        int decrement = (this.groupSize - group.size()) * 100 / this.groupSize;
        // Example: groupSize 4 and a group of 3 gives (4-3)*100/4 = 25, so the cluster level is
        // the first report's level minus 25.
        assert decrement >= 0;
        int level = first.getLevel() - decrement;
        DiagnosticReport newReport;
        // Same source-then-target preference as groupByKey, so the chosen subject is the one the
        // whole group was keyed on.
        if (first.getSource() != null) {
            newReport = new DiagnosticReport(level, CLUSTER_TITLE,
                    first.getSource(), Reporter.ofText(first.describe()));
        } else if (first.getTarget() != null) {
            newReport = new DiagnosticReport(level, CLUSTER_TITLE,
                    first.getTarget(), Reporter.ofText(first.describe()));
        } else {
            newReport = new DiagnosticReport(level, CLUSTER_TITLE,
                    Reporter.ofText(first.describe()));
        }
        // Records how many reports were merged into this cluster.
        newReport.addDetail(Reporter.ofValue(group.size()));
        // splitting content of diagnostic that is about more than one target into multiple
        // diagnostics
        for (Iterator iter = first.getAttachments().iterator(); iter.hasNext();) {
            DiagnosticBlock block = (DiagnosticBlock) iter.next();
            if ((targets.size() > 1) && splitNames.contains(block.getKind())) {
                for (Iterator iterator = targets.iterator(); iterator.hasNext();) {
                    String target = (String) iterator.next();
                    // An attachment whose subject matches none of the targets is dropped from the
                    // cluster.
                    if (this.matcher.matches(block.getSubject(), target)) {
                        newReport.addAttachment(new DiagnosticBlock(block, target));
                    }
                }
            } else {
                // Unsplit attachments are added as the same object, not a copy.
                newReport.addAttachment(block);
            }
        }
        return newReport;
    }

    private Map groupByKey() {
        Map map = new HashMap();
        List list;
        for (Iterator iterator = this.items.iterator(); iterator.hasNext();) {
            DiagnosticReport item = (DiagnosticReport) iterator.next();
            // Key is title plus source, else title plus target, else title alone; ProfileKey
            // equality decides which reports end up in one group.
            ProfileKey key = item.getSource() != null ? new ProfileKey(item.getTitle(), item
                    .getSource()) : item.getTarget() != null ? new ProfileKey(item.getTitle(), item
                    .getTarget()) : new ProfileKey(item.getTitle());
            if ((list = (List) map.get(key)) == null) {
                list = new ArrayList();
                map.put(key, list);
            }
            list.add(item);
        }
        return map;
    }

    private void removeIgnored() {
        // Removing through the iterator avoids ConcurrentModificationException; the list must
        // support removal.
        for (Iterator iterator = this.items.iterator(); iterator.hasNext();) {
            DiagnosticReport item = (DiagnosticReport) iterator.next();
            if (removedNames.contains(item.getTitle())) {
                iterator.remove();
            }
        }
    }
    // Everything below this line is obfuscation crap

    private static char[] scramble(String string) {
        // Hide literal strings from the bytecode
        char[] chars = string.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x2e;
        return chars;
    }

    private static String unscramble(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0: chars[i] ^= 0x6a; break;
                case 1: chars[i] ^= 0x16; break;
                case 2: chars[i] ^= 0x56; break;
                case 3: chars[i] ^= 0x14; break;
                default: chars[i] ^= 0x2e; break;
            }
        }
        return new String(chars).intern();
    }
}
