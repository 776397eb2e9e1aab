package com.lanvotro.standalone.common.util;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Utilities for working with arrays and <code>Collections</code> of
 * <code>Object</code>s.
 */
public class ArrayUtil {
    /**
     * A shared <code>EmptySet</code> instance.
     */
    public static Set defaultSet = new EmptySet();

    static final boolean assertionsDisabled = !ArrayUtil.class.desiredAssertionStatus();

    private static String rangeMessage = " > length ";

    public static Object withoutFirst(Object array) {
        final int origLength = Array.getLength(array);
        if (origLength == 0) {
            return null;
        }
        int newLength = origLength - 1;
        Object result = ArrayUtil.newArrayOfSameType(array, newLength);
        System.arraycopy(array, 1, result, 0, newLength);
        return result;
    }

    /**
     * Create a new HashSet containing all the elements of a given array.
     * @param array the array of initial contents of the Set - an array, may be
     * <code>null</code>.
     * @return the a <code>HashSet</code> - not <code>null</code>, may be empty.
     */
    public static HashSet toHashSet(Object[] array) {
        if (array == null || array.length < 1) {
            return new HashSet();
        }
        HashSet result = new HashSet(array.length * 2);
        for (int i = 0; i < array.length; ++i) {
            result.add(array[i]);
        }
        return result;
    }

    public static Object prepend(Object element, Object array) {
        final int origLength = Array.getLength(array);
        Object result = ArrayUtil.newArrayOfSameType(array, origLength + 1);
        Array.set(result, 0, element);
        System.arraycopy(array, 0, result, 1, origLength);
        return result;
    }

    public static Object copyRange(Object array, int startIndex, int endIndex) {
        int length = Array.getLength(array);

        if (length < endIndex) {
            throw new ArrayIndexOutOfBoundsException(endIndex
                    + ArrayUtil.rangeMessage + length);
        }
        if (startIndex < 0 || startIndex > endIndex) {
            throw new ArrayIndexOutOfBoundsException(startIndex);
        }
        int newLength = endIndex - startIndex;
        Object result = ArrayUtil.newArrayOfSameType(array, newLength);
        if (newLength > 0) {
            System.arraycopy(array, startIndex, result, 0, newLength);
        }
        return result;
    }

    public static Object newArrayOfSameType(Object array, int size) {
        if (!ArrayUtil.assertionsDisabled && array == null) {
            throw new AssertionError();
        }
        Class cls = array.getClass();
        if (!ArrayUtil.assertionsDisabled && !(cls.isArray())) {
            throw new AssertionError();
        }
        return Array.newInstance(cls.getComponentType(), size);
    }

    /**
     * Gets the string values (toString()'s) of all elements in the argument
     * <code>Object</code> array. If the element is <code>null</code>, the
     * entry in the result is <code>null</code>.
     */
    public static String[] toStringArray(Object[] array) {
        String[] result = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = (array[i] == null ? null : array[i].toString());
        }
        return result;
    }

    /**
     * Create a set filled from the argument array with
     * <code>CollectionUtil.addNonNull</code>;
     * <code>null</code> arguments throw no exception - they map to an empty
     * set.
     */
    public static HashSet toSet(Object[] array) {
        if (array == null) {
            return new HashSet();
        }
        HashSet result = new HashSet(array.length * 2);
        CollectionUtil.addNonNull(result, array);
        return result;
    }

    /**
     * Make a new <code>ArrayList</code> filled from the argument array with
     * <code>CollectionUtil.addNonNull</code>.
     * @param arrayToCopy the array to use for elements - may be
     * <code>null</code>, may be empty.
     * @return the <code>ArrayList</code>, not <code>null</code>.
     */
    public static ArrayList toArrayList(Object[] arrayToCopy) {
        if (arrayToCopy == null) {
            return new ArrayList();
        }
        ArrayList result = new ArrayList(arrayToCopy.length);

        CollectionUtil.addNonNull(result, arrayToCopy);
        return result;
    }

    /**
     * Return a new array containing all the elements of the argument array
     * except the one at the specified index. Original array is unchanged.
     * If the index is out of range, the original array is returned.
     */
    public static Object removeAt(Object array, int index) {
        if (index < 0) {
            return array;
        }

        final int length = Array.getLength(array);
        if (index >= length) {
            return array;
        }

        Object result =
                ArrayUtil.newArrayOfSameType(
                    array, length - 1);
        // copy before
        if (index > 0) {
            System.arraycopy(array, 0, result, 0, index);
        }

        // copy after
        if (index < length - 1) {
            System.arraycopy(
                array,
                index + 1,
                result,
                index,
                (length - index) - 1);
        }
        return result;
    }

    /**
     * Gets the index of the first occurance of <code>value</code> in the array.
     * @param array The array to scan - an array of <code>Object</code> not
     *          <code>null</code>.
     * @param value the object to look for - may be <code>null</code>
     * @return the index in <code>array</code> of the first element that is
     *          equivalent to <code>value</code> (as defined by Object#equals)
     *          -1 if no such element is found.
     */
    public static int indexOf(Object[] array, Object value) {
        for (int i = 0; i < array.length; ++i) {
            if (value == null) {
                if (array[i] == null) {
                    return i;
                }
            }
            else {
                if (array[i] != null) {
                    if (value.equals(array[i])) {
                        return i;
                    }
                }
            }
        }
        return -1; // not found
    }

    /**
     * Some object equality tests need to handle the case where one or both of
     * the arguments are <code>null</code>. This method does that. This returns
     * <code>true</code> only if the two args are non-<code>null</code> and
     * <code>Object#equals</code> returns <code>true</code>, or if both args
     * are identical (pointer equality). If <code>o1.equals(o2)</code> is
     * expected to be <code>true</code>, then so is
     * <code>equalsNullSafe(o1, o2)</code>.
     */
    public static boolean equalsNullSafe(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }

    /**
     * Sorts <code>elements</code> in place, using an
     * <code>ArrayComparator</code> built from <code>property</code> and
     * <code>ascending</code>.
     */
    public static void sortBy(Object[] elements, Object property,
            boolean ascending) {
        Arrays.sort(elements, new ArrayComparator(property, ascending));
    }

    /**
     * Returns the canonical forms of <code>paths</code> with duplicates
     * eliminated, in their original order. If <code>excluded</code> is
     * included in <code>paths</code>, then it is the last entry in the result.
     * If <code>excluded</code> is <code>null</code>, <code>paths</code> is
     * returned unchanged.
     * @see #uniquePaths
     */
    public static String[] uniquePathsExcluding(String[] paths, File excluded) {
        if (excluded == null) {
            return paths;
        }
        File canExcluded = FileUtils.canonicalFile(excluded);
        File[] files = new File[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = new File(paths[i]);
            files[i] = FileUtils.canonicalFile(files[i]);
        }
        HashSet uniqueFiles = new HashSet(files.length * 2);
        ArrayList result = new ArrayList(files.length);
        boolean hasExcluded = false;
        for (int i = 0; i < files.length; i++) {

            // the excluded path is held back and appended at the end
            if (canExcluded.equals(files[i])) {
                hasExcluded = true;
            }
            else if (uniqueFiles.add(files[i])) {
                result.add(files[i].getPath());
            }
        }
        if (hasExcluded) {
            result.add(canExcluded.getPath());
        }
        return StringHelper.toStringArray(result);

    }

    /**
     * Removes duplicate paths and any path matching the <code>rootDir</code>.
     * Paths are considered to be duplicates if and only if the referenced
     * <code>File</code>s have the same canonical path.
     * @param paths the paths to consider - a <code>String</code> array, not
     *          <code>null</code>, <code>null</code> entries are skipped.
     * @param rootDir a directory to ignore - a <code>File</code>, may be
     *          <code>null</code>.
     * @return the subset of <code>paths</code> that are different from
     *          <code>rootDir</code> and each other - a <code>String</code>
     *          array, not <code>null</code>.
     */
    public static String[] uniquePaths(String[] paths, File rootDir) {

        ArrayList result = new ArrayList(paths.length);
        File rootCanFile = rootDir;
        if (rootCanFile != null) {
            rootCanFile = FileUtils.canonicalFile(rootCanFile);
        }
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] != null) {
                File file = new File(paths[i]);
                file = FileUtils.canonicalFile(file);
                if (rootCanFile == null || !file.equals(rootCanFile)) {
                    String res = file.getPath();
                    if (!result.contains(res)) {
                        result.add(res);
                    }
                }
            }
        }
        return StringHelper.toStringArray(result);
    }

    public static void reverse(Object[] a) {
        int n = a.length;
        if (n < 2) {
            return;
        }
        for (int i = 0; i < n / 2; i++) {
            Object temp = a[i];
            a[i] = a[n - i - 1];
            a[(n - i) - 1] = temp;
        }
    }

    /**
     * Copy an array of <code>Object</code> to a new array of the same size.
     * Use this instead of <code>clone</code> in some cases.
     * @param refList an array of <code>Object</code>s to copy - an array or
     *          <code>null</code>.
     * @return the same <code>Object</code>s as in <code>refList</code> -
     *          an array or <code>null</code>.
     */
    public static Object[] cloneArray(Object[] refList) {
        if (refList == null) {
            return null;
        }
        try {
            return refList.clone();
        }
        catch (java.lang.IllegalAccessError e) {

            // fall back to copying the elements by hand
            int n = Array.getLength(refList);
            if (n < 1) {
                return refList;
            }
            else {
                Object result = ArrayUtil.newArrayOfSameType(refList, n);
                System.arraycopy(refList, 0, result, 0, n);
                return (Object[]) result;
            }
        }
    }

    /**
     * Returns the elements of the array joined by <code>joinWith</code>.
     * @param array the array of elements to join - an array of
     * <code>Object</code>, may be empty or <code>null</code>.
     * @param joinWith the separator placed between elements.
     * @return the joined elements. Never <code>null</code>. A
     * <code>String</code>.
     */
    public static String join(Object[] array, String joinWith) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] == null) {
                result.append("");
            }
            else {
                result.append(array[i].toString());
            }
            if (i < array.length - 1) {
                result.append(joinWith);
            }
        }
        return result.toString();
    }

    /**
     * return <code>true</code> iff <code>array</code> is  <code>null</code>
     * or has length zero.
     * @param array the <code>array</code> to test - an array of
     * <code>Object</code>, may be <code>null</code>.
     * @return <code>true</code> iff <code>array</code> is <code>null</code>
     * or has length zero.
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static Object concat(Object[] array1, Object[] array2) {
        int len1 = Array.getLength(array1);
        int len2 = Array.getLength(array2);
        Object result = ArrayUtil.newArrayOfSameType(array1, len1 + len2);
        if (len1 > 0) {
            System.arraycopy(array1, 0, result, 0, len1);
        }
        if (len2 > 0) {
            System.arraycopy(array2, 0, result, len1, len2);
        }
        return result;
    }

    /** First step of decoding a string constant: masks single-char input. */
    private static char[] prepare(String str) {
        char[] chars = new String(str).toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x1a;
        }
        return chars;
    }

    /** Decodes a string constant by XOR with a repeating key. */
    private static String decode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] ^= new int[] {
                0x2, 0x78, 0x65, 0x65, 0x1a
            }[i % 5];
        }
        return new String(chars).intern();
    }
}
