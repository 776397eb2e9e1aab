package com.lanvotro.standalone.coverage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class represents a single line of source file. It has information about
 * bytecode coverage data and any other markers we find interesting.
 */
public class SourceLine {
    private String text;
    private List points = Collections.EMPTY_LIST;
    private Set markers = Collections.EMPTY_SET;
    
    private static String[] strings;
    
    public SourceLine(String text) {
        assert text != null;
        this.text = text;
    }
    
    public void addPoint(CoverageData cd) {
        if (cd != null) {
            synchronized (this) {
                if (points == Collections.EMPTY_LIST) {
                    points = new ArrayList();
                }
                points.add(cd);
            }
        } else {
            assert false;
        }
    }

    public void addMarker(String marker) {
        if (marker != null) {
            synchronized (this) {
                if (markers == Collections.EMPTY_SET) {
                    markers = new HashSet();
                }
                markers.add(marker);
            }
        } else {
            assert false;
        }
    }

    public String getText() {
        return text;
    }
    
    public List getPoints() {
        return points;
    }

    public synchronized void clearPoints() {
        points.clear();
    }
    
    /*
     * && and || operators are 2 data points each.
     * We handle them by looking at what operator is being used and swapping
     * data point status ahead of rendering.
     */
    public synchronized void mergeWith(SourceLine other) {
        char beginMark = '&';
        char endMark = '|';
        
        // When the line starts with the marker word, swap every pair of
        // points and exchange the roles of the two operators.
        String st = text.trim();
        if (st.startsWith(strings[1]) 
                && st.length() >= 7
                && !Character.isJavaIdentifierPart(st.charAt(6))) {
            for (int i=0; i<points.size(); i++) {
                swapPoints(i);
            }
            beginMark = '|';
            endMark = '&';
        }
        
        if (points.size() >= 2) {
            char[] source = text.trim().toCharArray();
            int pointIndex = 0;
            for (int i=2; i<source.length; i++) {
                if (source[i] == beginMark && source[i-1] == beginMark) {
                    // the point keeps its status
                    pointIndex++;
                } else if (source[i] == endMark && source[i-1] == endMark) {
                    // the point gets its status swapped
                    swapPoints(pointIndex);
                    pointIndex++;
                }
            }
            String otherTxt = other.text.trim();
            if (otherTxt.startsWith("" + endMark + endMark)) {
                // the next line starting with the end operator swaps the current point
                swapPoints(pointIndex);
            } 
        }
    }

    /*
     * Exchanges the statuses of the begin and end points of the given pair.
     */
    private synchronized void swapPoints(int swapPointIndex) {
        CoverageData start = null;
        CoverageData end = null;
        int startCount = 0;
        int endCount = 0;
        for (Iterator iterator = points.iterator(); iterator.hasNext();) {
            CoverageData pt = (CoverageData) iterator.next();
            
            if (pt.getType() == 2 
                    && startCount <= swapPointIndex) {
                startCount++;
                start = pt;
            } else if (pt.getType() == 1
                    && endCount <= swapPointIndex) {
                endCount++;
                end = pt;
            }
            if (startCount == swapPointIndex + 1
                    && endCount == swapPointIndex + 1) {
                int tmpStatus = start.getStatus();
                start.setStatus(end.getStatus());
                end.setStatus(tmpStatus);
                break;
            }
        }
    }

    /**
     * Describes how many times this line was exercised, as the highest hit
     * count followed by 'x'. When the line has several points, the number of
     * hit begin and end points out of all of them is put in front.
     */
    public synchronized String describe() {
    	if (! points.isEmpty() ) {
    	    int maxHits = computeMaxHits(points);

    	    StringBuffer sb = new StringBuffer();

    		int matched = 0;
    		int total = 0;
    		if (points.size() > 1) {
    		    
	    		// count the begin and end points and how many of them were hit
	    		for (Iterator iterator = points.iterator(); iterator.hasNext();) {
					CoverageData pt = (CoverageData) iterator.next();
					switch(pt.getType()){
					   case 2: 
					   case 1:
					       total++;
					       if (pt.getStatus() > 0)
					           matched++;
					       break;
					}
				}
	    		if (total > 0)
	    			sb.append(matched).append('/').append(total).append(' ');
    		}
    		
    		sb.append(maxHits == Integer.MAX_VALUE ? strings[0] : String.valueOf(maxHits)).append('x');
    		return sb.toString();
    	}
        return "";
	}

    /**
     * Returns the highest status of any point, or of the summed statuses of
     * the points collected until both a begin and an end point were seen.
     */
    private static int computeMaxHits(List points) {
		if (points.size() == 0)
			return 0;
		else if (points.size() == 1)
		    return ((CoverageData) points.get(0)).getStatus();
		    
		int overAllMax = 0;
		int bucket = 0;
		boolean foundBegin = false;
		boolean foundEnd = false;
		for (Iterator iterator = points.iterator(); iterator.hasNext();) {
			CoverageData pt = (CoverageData) iterator.next();
			switch(pt.getType()){
			   case 2: 
			       bucket += pt.getStatus();
			       foundBegin = true;
			       break;
			   case 1: 
			       bucket += pt.getStatus();
			       foundEnd = true;
			       break;
			}
			overAllMax = Math.max(overAllMax,pt.getStatus());
			if (foundBegin && foundEnd) {
				overAllMax = Math.max(overAllMax, bucket);
				// reset
	            foundBegin = false;
	            foundEnd = false;
				bucket = 0;
			}
		}
		return overAllMax;
	}

    public static void distributePoints(final ClassCoverage stats, 
            final SourceLine[] lines) {
        
        if (stats == null || stats.getPoints() == null)
            return;
        
        for (Iterator iter = stats.getPoints().iterator(); iter.hasNext();) {
            CoverageData pt = (CoverageData) iter.next();
            int index = pt.getLine() - 1;
            if (index >= 0 && index < lines.length) {
                lines[index].addPoint(pt);
            }
        }
    }

    public static SourceLine[] readLines(File file, Charset charSet) throws IOException {
        ArrayList result = new ArrayList();
        String curr;
        BufferedReader br = null;
        InputStreamReader isr = null;
        try {
            if( charSet == null ) {
              isr = new InputStreamReader(new FileInputStream(file));
            } else {
              isr = new InputStreamReader(new FileInputStream(file), charSet );
            }
            br = new BufferedReader(isr);
            for (curr = br.readLine(); curr != null; curr = br.readLine()) {
                result.add(new SourceLine(curr));
            }
            return (SourceLine[]) result.toArray(new SourceLine[result.size()]);
        } finally {
            if (br != null)
                br.close();
            if (isr != null)
                isr.close();
        }
    }

    static {
        strings = new String[] {
        "many",
        "assert"
        };    
    }
    private static char[] encode(String s) {
        char[] a = s.toCharArray();
        if (a.length < 2)
            a[0] = (char) (a[0] ^ 0x61);
        return a;
    }
    private static String decode(char[] a) {
        for (int i=0, n=a.length; i<n; i++) {
            int chI = i % 5;
            switch(chI) {
                case 0:
                    a[i] = (char) (a[i] ^ 0x79); break;
                case 1:
                    a[i] = (char) (a[i] ^ 0x69); break;
                case 2:
                    a[i] = (char) (a[i] ^ 0x0f); break;
                case 3:
                    a[i] = (char) (a[i] ^ 0x71); break;
                default : {
                    a[i] = (char) (a[i] ^ 0x61);
                    break;
                }
            }
        }
        return new String(a).intern();
    }
}
