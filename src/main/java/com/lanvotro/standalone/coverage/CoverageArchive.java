package com.lanvotro.standalone.coverage;

import com.lanvotro.standalone.common.logging.LoggingConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A coverage file.
 */
public class CoverageArchive {

    /** The name of the message authentication code algorithm to use. */
    private static final String macAlgorithm;
    /** Hexadecimal digits. */
    private static final String hexDigits;
    /** The coverage marker value. */
    private static final String markerValue;
    /** The key for computing message authentication codes. */
    private static final byte[] macKey;

    static {
        markerValue = "lanvotro-coverage-archive";
        hexDigits = "0123456789abcdef";
        macAlgorithm = "HmacSHA1";
        macKey = new byte[] {0x4c, 0x61, 0x6e, 0x76, 0x6f, 0x74, 0x72, 0x6f, 0x2d, 0x43, 0x6f, 0x76, 0x2d, 0x4d, 0x41, 0x43};
    }

    private static String[] strings;

    static {
        String[] strings_ = new String[8];
        strings_[0] = "coverage.mac";
        strings_[1] = "coverage-metadata.properties";
        strings_[2] = "coverage.marker";
        strings_[3] = "Could not compute the coverage MAC";
        strings_[4] = "coverage";
        strings_[5] = "UTF-8";
        strings_[6] = " from archive ";
        strings_[7] = "Could not read the coverage of ";
        strings = strings_;
    }

    /**
     * A mapping between class names and coverage arrays. Keys are class names
     * and values are of type int[].
     */
    private Map coverageMap;

    /** A container for metadata. */
    private Properties metadata;

    /**
     * Write this archive to a file. Archive files are (standard Java) ZIP
     * archives.
     *
     * @param archive
     *            The archive object to write.
     * @param file
     *            The file to write to.
     * @throws IOException
     *             if the file cannot be saved.
     */
    public static void write(CoverageArchive archive, File file) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

        out.putNextEntry(new ZipEntry(strings[1]));
        archive.sign();
        Properties p = archive.getProperties();
        p.setProperty(strings[2], markerValue);
        p.store(out, strings[1]);

        Map m = archive.getCoverageMap();
        Iterator it = m.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            int[] data = (int[]) entry.getValue();

            boolean noCoverage = true;
            for (int i = 0; i < data.length && noCoverage; i++) {
                noCoverage &= (data[i] == CoverageData.NOT_COVERED);
            }

            if (!noCoverage) {
                out.putNextEntry(new ZipEntry((String) entry.getKey()));
                out.write(toBytes(data));
            }
        }
        out.close();
    }

    /**
     * Read an archive from a file. Archive files are (standard Java) ZIP
     * archives.
     *
     * @param file
     *            The file to read from.
     * @throws IOException
     *             if the file cannot be loaded.
     * @return the archive object that was read from the file.
     */
    public static CoverageArchive read(File file) throws IOException {
        Map m = new HashMap();
        Properties p = new Properties();
        ZipFile zipFile = new ZipFile(file);
        try {
            for (Enumeration i = zipFile.entries(); i.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) i.nextElement();
                String className = entry.getName();
                InputStream in = zipFile.getInputStream(entry);
                if (strings[1].equals(className)) {
                    p.load(in);
                } else {
                    byte[] classCoverage = in.readAllBytes();
                    if (classCoverage.length == entry.getSize()) {
                        m.put(className, toInts(classCoverage));
                    } else {
                        LoggingConfig.getLogger(strings[4]).warning(strings[7] + className + strings[6] + file.getAbsolutePath());
                    }
                }
            }
        } finally {
            zipFile.close();
        }
        return new CoverageArchive(m, p);
    }

    /**
     * Create a new coverage archive.
     *
     * @param coverageMap
     *            a mapping from string class names to int[] arrays of coverage
     *            info. If <code>null</code> then an empty map will be used.
     * @param props
     *            a container for metadata. If <code>null</code> then an empty
     *            map will be used.
     */
    public CoverageArchive(Map coverageMap, Properties props) {
        this.coverageMap = (coverageMap != null) ? coverageMap : new HashMap();
        this.metadata = (props != null) ? props : new Properties();
    }

    /**
     * Get the coverage map.
     *
     * @return The coverage map is a mapping from string class names to int[]
     *         arrays of coverage info. Note that this property is non-null.
     */
    public Map getCoverageMap() {
        return coverageMap;
    }

    /**
     * Get the metadata.
     *
     * @return The metadata is a hold-all for miscellaneous information about
     *         the coverage.
     */
    public Properties getProperties() {
        return metadata;
    }

    /**
     * Check that the MAC matches the coverage data.
     *
     * @return <code>true</code> if the recorded MAC equals a freshly
     *         computed MAC; <code>false</code> otherwise.
     */
    public boolean verify() {
        return computeMac(coverageMap).equals(metadata.getProperty(strings[0]));
    }

    /** Sign the current coverage with its MAC. */
    public void sign() {
        metadata.setProperty(strings[0], computeMac(coverageMap));
    }

    /**
     * Compute a message authentication code for a mapping from String keys to
     * int[] values. All keys and values of the mapping are taken into
     * account, in key order.
     *
     * @param data
     *            the data to compute the MAC for.
     * @return the computed MAC in hexadecimal form.
     */
    private static String computeMac(Map data) {
        String ret = "";
        try {
            Mac mac = Mac.getInstance(macAlgorithm);
            mac.init(new SecretKeySpec(macKey, macAlgorithm));
            Set keys = new TreeSet(data.keySet());
            Iterator it = keys.iterator();
            String key = null;
            int[] value = null;
            while (it.hasNext()) {
                key = (String) it.next();
                value = (int[]) data.get(key);
                boolean noCoverage = true;
                for (int i = 0; i < value.length && noCoverage; i++) {
                    noCoverage &= (value[i] == CoverageData.NOT_COVERED);
                }
                if (noCoverage) {
                    continue; // not written, see write()
                }
                mac.update(key.getBytes(strings[5]));
                mac.update(toBytes(value));
            }
            ret = toHex(mac.doFinal());
        } catch (Exception e) {
            LoggingConfig.getLogger(strings[4]).log(Level.WARNING, strings[3], e);
        }

        return ret;
    }

    /**
     * Convert an array of integers to a byte array.
     *
     * @param in
     *            the array of integers to convert.
     * @return a byte array that contains <code>4*in.length</code> elements,
     *         with the ith block of 4 elements (from <code>4*i</code> to
     *         <code>4*i+3</code> being the contents of <code>in[i]</code>,
     *         in little endian order.
     */
    private static byte[] toBytes(int[] in) {
        int len = in.length;
        byte[] out = new byte[len << 2];
        for (int i = 0; i < len; i++) {
            int value = in[i];
            int base = i << 2;
            out[base++] = (byte) (value >>> 0 & 0xFF);
            out[base++] = (byte) (value >>> 8 & 0xFF);
            out[base++] = (byte) (value >>> 16 & 0xFF);
            out[base++] = (byte) (value >>> 24 & 0xFF);
        }
        return out;
    }

    /**
     * Convert a byte array to an array of integers.
     *
     * @param in
     *            the byte array to convert.
     * @return an int array that contains <code>in.length/4</code> elements,
     *         with the contents of the ith element being the 4 elements
     *         beginning at <code>4*i</code> of <code>in</code>, in little
     *         endian order.
     */
    private static int[] toInts(byte[] in) {
        int[] out = new int[in.length >> 2];
        for (int i = 0; i < out.length; i++) {
            int base = i << 2;
            out[i] = in[base++] & 0xFF;
            out[i] |= (in[base++] & 0xFF) << 8;
            out[i] |= (in[base++] & 0xFF) << 16;
            out[i] |= (in[base++] & 0xFF) << 24;
        }
        return out;
    }

    /**
     * Convert a byte array to a string of hexadecimal digits.
     *
     * @param in
     *            the data to convert.
     * @return a string of hexadecimal digits.
     */
    private static String toHex(byte[] in) {
        StringBuffer sb = new StringBuffer(in.length << 1);
        for (int i = 0; i < in.length; ++i) {
            int high = (in[i] >> 4) & 0xF;
            int low = in[i] & 0xF;
            sb.append(hexDigits.charAt(high));
            sb.append(hexDigits.charAt(low));
        }
        return sb.toString();
    }

    private static char[] toCharArray(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 81;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        long n = chars.length;
        long index = 0;
        while (n > index) {
            chars[(int) index] = (char) (chars[(int) index] ^ switch ((int) (4294967295L & index % 5)) {
            case 0:
                yield 29;
            case 1:
                yield 38;
            case 2:
                yield 14;
            case 3:
                yield 103;
            default:
                yield 81;
            }
);
            index++;
        }
        return new String(chars).intern();
    }

}
