package com.lanvotro.coverage.agent;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Class builds a regular expression form a pattern which is comma separated list
 * of sub-pattern which might have wildcard symbols (*, ?). Does the match against
 * that expression to determine if the input matches any of the patterns. Matching
 * is case-sensitive.
 */
public class WildcardMatcher 
{
	private Pattern pattern;
	private static String[] patternParts = {"*?",".*"
             ,"."};
    /**
     * @param patternString comma-separated list of patterns which might contain
     * wildcards ? and *
     */
    public WildcardMatcher(String patternString) 
    {
    	String[] patterns = patternString.split(",");
        StringBuffer regex = new StringBuffer();
        for (int i = 0; i < patterns.length; i++) 
        {
            regex.append('(')
                .append(globToRegex(patterns[i].trim()))
                .append(')');
            if (i < patterns.length - 1)
                regex.append('|');
        }
        this.pattern = Pattern.compile(regex.toString());
    }

    private static String globToRegex(String pattern) 
    {
        StringBuffer regex = new StringBuffer();
        StringTokenizer st = new StringTokenizer(pattern, patternParts[0], true);
        while (st.hasMoreTokens()) 
        {
            String tok = st.nextToken();
            if ("?".equals(tok))
                regex.append(patternParts[2]);
            else if ("*".equals(tok))
                regex.append(patternParts[1]);
            else 
            {
                regex.append(Pattern.quote(tok));
            }
        }
        return regex.toString();
    }

    /** Tests if the given string matches any of the patterns. */
    public boolean matches(String str) 
    {
        Matcher m = this.pattern.matcher(str);
        return m.matches();
    }
    
    /** Decodes an obfuscated string constant (first step). */
    private static char[] toXorChars(String input) {
    	char[] chars = input.toCharArray();
    	if (chars.length < 2) {
    		chars[0] = (char)(chars[0] ^ 0x3c);
    	}
    	return chars;
    }
    
    /** Decodes an obfuscated string constant (second step). */
    private static String fromXorChars(char[] input) {
    	for (int i = 0,j=input.length; i < j; i++) {
    		input[i] = (char) (input[i]^("=\u001f-\u0018<" .charAt(i%5)));
    	}
    	return new String(input).intern();
    }
}
