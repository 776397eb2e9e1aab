/*
 * Command-line tool that prints stored coverage data. An argument naming an existing file is read
 * directly as a coverage stream. Any other argument is taken as a class name and loaded from the
 * coverage directory, which main sets to the current directory. printCoverage writes a header,
 * then the raw and filtered point lists through printPoints, then per-method and total ratios. The
 * first exception stops the remaining arguments, and the process exits with status 0 either way.
 */
package com.lanvotro.standalone.coverage;

import com.lanvotro.standalone.common.types.MethodSignature;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;

/**
 * This class reads one or more coverage files, or the stored coverage of the
 * named classes, given at the command line and prints them to standard output.
 */
public class DumpAcov {
    /**
     * These are the fixed output labels. Index 7, "unknown", also serves as the placeholder class
     * name for file input and as the label for unrecognised point types.
     */
    private static String[] strings;
    
    public static void main(String[] args) {
        try {
            // Class-name arguments are looked up in coverage files under the directory the tool is
            // started from.
            CoverageManager.setCoverageDir(new File("."));
            for (int i=0; i<args.length; i++) {
                ClassCoverage cc;
                if (new File(args[i]).exists()) {
                    cc = new ClassCoverage(strings[7], CoverageManager.getCoverageDir());
                    cc.read(new DataInputStream(new FileInputStream(args[i])));
                    // The header uses getClassName() after the read, not the placeholder passed to
                    // the constructor.
                    printCoverage(cc.getClassName(), cc);
                } else {
                    String className = args[i];
                    cc = new ClassCoverage(className, CoverageManager.getCoverageDir());
                    cc.read();
                    printCoverage(className, cc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        System.exit(0);
    }

    private static void printCoverage(String className, ClassCoverage cc) {
        System.out.println(strings[6] + className);
        // The checksum prints as uppercase hex; for example, 48879 prints as BEEF.
        System.out.println(strings[1] + Long.toHexString(cc.getOriginalChecksum()).toUpperCase());
        System.out.println(strings[3] + cc.getInstrClassName());
        MethodSignature[] methodSigs = cc.getMethodSignatures();
        printPoints(strings[0], methodSigs, cc.getRawPoints());
        printPoints(strings[2], methodSigs, cc.getPoints());
        System.out.println();
        for (int i=0; i<cc.getMethodCount(); i++) {
            int[] covInfo = cc.getTotalMethodCoverage(i);
            // covInfo[1] is printed before covInfo[0], so an array {10, 7} prints as "7/10".
            System.out.println(methodSigs[i].getSignatureTypes() + strings[5] + covInfo[1] + "/" + covInfo[0]);
        }
        int[] covInfo = cc.getTotalCoverage();
        System.out.println(strings[4] + covInfo[1] + "/" + covInfo[0]);
    }
    
    private static void printPoints(String message, MethodSignature[] methodSigs, List coverageData) {
        System.out.println();
        System.out.println(message);
        int pos=0;
        for (Iterator iter = coverageData.iterator(); iter.hasNext();) {
            CoverageData pt = (CoverageData) iter.next();
            String type;
            // Type codes 0, 1 and 2 print as LINE, END and BEGIN; any other code prints as
            // unknown.
            switch (pt.getType()) {
                case 0: type = strings[9]; break;
                case 1: type = strings[12]; break;
                case 2: type = strings[11]; break;
                default: type = strings[7];
            }
            // getMethodIndex() must fall within the signature array, or the resulting exception
            // ends main's loop.
            System.out.println("" + pos + strings[13] +
                    methodSigs[pt.getMethodIndex()].getSignatureTypes() + strings[10] + pt.getStart() + " " +
                    type + strings[8] + pt.getLine() + " " + pt.getStatus() + "");
            pos++;
        }
    }
    static {
        strings = new String[] {
        "Raw points:",
        "Checksum: ",
        "Filtered points:",
        "Instrumenter: ",
        "Total: ",
        ": ",
        "Class: ",
        "unknown",
        " line ",
        "LINE",
        " @",
        "BEGIN",
        "END",
        ": "
        };    
    }
    private static char[] encode(String s) {
        char[] a = s.toCharArray();
        if (a.length < 2)
            a[0] = (char) (a[0] ^ 0x06);
        return a;
    }
    private static String decode(char[] a) {
        for (int i=0, n=a.length; i<n; i++) {
            int chI = i % 5;
            switch(chI) {
                case 0:
                    a[i] = (char) (a[i] ^ 0x75); break;
                case 1:
                    a[i] = (char) (a[i] ^ 0x2f); break;
                case 2:
                    a[i] = (char) (a[i] ^ 0x2e); break;
                case 3:
                    a[i] = (char) (a[i] ^ 0x55); break;
                default : {
                    a[i] = (char) (a[i] ^ 0x06);
                    break;
                }
            }
        }
        return new String(a).intern();
    }
}
