package com.lanvotro.standalone.coverage.analysis;

import java.util.ArrayList;

/**
 * This list keeps StackSource entries sorted by index. An entry whose index
 * is already present is not added again.
 *
 */
public class SortedSiteList extends ArrayList {
    private static final boolean ALLOW_DUPLICATES = false;

    /**
     * This will insert the site in a sorted list if it isn't already 
     * present
     */
    public boolean add(Object o) {
        return insertSorted((StackSource) o);
    }

    /**
     * Inserts elements in a sorted list. This uses a binary search to find the
     * insertion point.
     */
    public boolean insertSorted(StackSource node) {
        assert node != null :NULL_NODE;
        if (size() == 0) {
            return super.add(node);
        }

        // Insert at beginning
        if (((StackSource) get(0)).getIndex() > node.getIndex()) {
            super.add(0, node);

            return true;
        } else if (((StackSource) get(0)).getIndex() == node.getIndex()) {
            return ALLOW_DUPLICATES;
        }

        // Insert at end
        if (((StackSource) get(size() - 1)).getIndex() < node.getIndex()) {
            return super.add(node);
        } else if (((StackSource) get(size() - 1)).getIndex() == node.getIndex()) {
            return ALLOW_DUPLICATES;
        }

        return insertSortedRange(node, 0, size() - 1);
    }

    /**
     * This will insert the given instruction at the correct position in the
     * list, via a recursive call to find the binary tree branch we need to
     * visit to find the right place.
     *
     */
    private boolean insertSortedRange(StackSource node, int firstIndex, int lastIndex) {
        if (((StackSource) get(firstIndex)).getIndex() == node.getIndex()) {
            return ALLOW_DUPLICATES;
        } else if (((StackSource) get(lastIndex)).getIndex() == node.getIndex()) {
            return ALLOW_DUPLICATES;
        }

        // case: instruction to insert goes outside the current range
        if (node.getIndex() < ((StackSource) get(firstIndex)).getIndex()) {
            super.add(firstIndex, node);

            return true;
        } else if (node.getIndex() > ((StackSource) get(lastIndex)).getIndex()) {
            super.add((lastIndex + 1), node);

            return true;
        } else if ((lastIndex - firstIndex) == 1 /* two entries */) {
            if ((((StackSource) get(firstIndex)).getIndex() < node.getIndex())
                    && (((StackSource) get(lastIndex)).getIndex() > node.getIndex())) {
                super.add(firstIndex + 1, node);

                return true;
            } else if (((StackSource) get(firstIndex)).getIndex() > node.getIndex()) {
                super.add(firstIndex, node);

                return true;
            } else if (((StackSource) get(lastIndex)).getIndex() < node.getIndex()) {
                super.add(lastIndex + 1, node);

                return true;
            }
        } else if ((lastIndex - firstIndex) == 0 /* last case: only one entry */) {
            if (((StackSource) get(firstIndex)).getIndex() == node.getIndex()) {
                return false;
            } else if (((StackSource) get(firstIndex)).getIndex() < node.getIndex()) {
                super.add(firstIndex + 1, node);

                return true;
            } else {
                super.add(firstIndex, node);

                return true;
            }
        }

        /** divide and conquer search */
        int midIndex = (lastIndex - firstIndex) / 2;
        int midVal = ((StackSource) get(midIndex)).getIndex();
        if (midVal > node.getIndex()) { /*
                                       * case: instruction belongs somewhere between 
                                       * firstIndex & midIndex
                                       */

            return insertSortedRange(node, firstIndex + 1, midIndex);
        } else if (midVal < node.getIndex()) { /*
                                               * case: the instruction belongs somewhere
                                               * between midIndex and lastIndex
                                               */

            return insertSortedRange(node, midIndex, lastIndex - 1);
        }
        assert midVal == node.getIndex() :INDEX_NOT_AT_MIDDLE;

        return ALLOW_DUPLICATES;
    }

    private static final String NULL_NODE = "stack source must not be null";
    private static final String INDEX_NOT_AT_MIDDLE = "index must be found at the middle";
}
