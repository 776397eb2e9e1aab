/*
 * Collects named key/value settings for one run in insertion order and reports them. begin
 * installs a fresh root map as the static current map, and record and recordNumber add to it.
 * report logs its text form and forwards each entry to Reporter under a "NamedMap." key, and reset
 * discards it. toString writes name[key=value;...], and parse reads that form back into a separate
 * map.
 */
package com.lanvotro.standalone.common.util;

import com.lanvotro.standalone.common.diagnostics.Reporter;
import com.lanvotro.standalone.common.logging.LoggingConfig;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public abstract class NamedMap extends LinkedHashMap {
    public final static String loggerName;
    /**
     * Null until begin and again after reset, and records made while it is null are dropped.
     */
    private static NamedMap current = null;

    private static final char separator = ';';

    public final String name;

    private final Logger logger;

    static final boolean assertionsDisabled;
    private static String[] strings;

    static {
        String[] decoded = new String[6];
        loggerName = "namedmap";
        decoded[0] = "no NamedMap begun, dropping ";
        decoded[1] = " (NamedMap.begin not called)";
        decoded[2] = " replaced by ";
        decoded[3] = "NamedMap ";
        decoded[4] = "NamedMap.";
        decoded[5] = "null";
        strings = decoded;
        assertionsDisabled = !NamedMap.class.desiredAssertionStatus();
    }

    public static void record(NamedOption key,
                              String value) {
        if (current != null) {
            // Keyed by the option's name, so recording an option twice keeps its first position
            // with the last value.
            current.put(key.getName(), value);
        } else {
            LoggingConfig.getErrorLogger().fine(
                    new StringBuffer(strings[0])
                            .append(key)
                            .append("=")
                            .append(value)
                            .append(strings[1])
                            .toString()
            );
        }
    }

    public static void recordNumber(NamedOption key,
                                    long value) {
        record(key, value+"");
    }

    /**
     * Does nothing without a begun map. FeatureFlag picks warning or info for the summary line,
     * and String.valueOf turns null keys or values into "null".
     */
    public static void report() {
        if (current != null) {
            if (FeatureFlag.isEnabled()) {
                current.logger.warning(current.toString());
            } else {
                current.logger.info(current.toString());
            }
            for (Iterator entries = current.entrySet().iterator();
                    entries.hasNext();) {
                Map.Entry entry = (Map.Entry) entries.next();
                String key = String.valueOf(entry.getKey());
                String value = String.valueOf(entry.getValue());
                Reporter.of(strings[4] + key)
                        .reportText(value);
            }
        }
    }

    public static void reset() {
        current = null;
    }

    /**
     * The empty-name check runs only when assertions are enabled for this class. Replacing an
     * existing map logs a warning, and its entries are no longer reachable here.
     */
    public static void begin(String name,
                             Logger log) {
        if (!assertionsDisabled) {
            if (StringHelper.isEmpty(name)) {
                throw new AssertionError();
            }
        }
        if (current != null) {
            LoggingConfig.getErrorLogger().warning(
                    new StringBuffer(strings[3])
                            .append(current.name)
                            .append(strings[2])
                            .append(name)
                            .toString()
            );
        }
        current = new RootNamedMap(name, log);
    }

    /**
     * Example: "run [a=1;b;c=x=y]" gives name "run" with a→"1", b→"" and c→"x=y". A '[' at index 0
     * or no ']' after it returns null, and a pair starting with '=' is kept whole with an empty
     * value.
     */
    public static NamedMap parse(String asString) {
        int i = asString.indexOf('[');
        int j = asString.lastIndexOf(']');
        if (i > 0 && j > i) {
            NamedMap parsed =
                new ParsedNamedMap(asString.substring(0, i).trim(), null);
            String interior = asString.substring(i + 1, j);
            String[] pairs = StringHelper.splitOnChar(interior, separator);
            for (int count = 0; count < pairs.length; ++count) {
                String pair = pairs[count];
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String key = pair.substring(0, eq);
                    String value = pair.substring(eq + 1);
                    parsed.put(key, value);
                } else if (pair.length() > 0) {
                    parsed.put(pair, "");
                }
            }
            return parsed;
        }
        return null;
    }

    @Override
	public String toString() {
        // ';' and '=' inside keys and values become '_', so parsing this text gives back the same
        // keys only when none contained them.
        StringBuffer buf = new StringBuffer(name).append('[');
        boolean empty = true;
        for(Iterator entries = entrySet().iterator(); entries.hasNext();) {
            Map.Entry entry = (Map.Entry)entries.next();
            if (empty) {
                empty = false;
            } else {
                buf.append(separator);
            }
            String key = escape(entry.getKey());
            String value = escape(entry.getValue());
            buf.append(key).append('=').append(value);
        }
        buf.append(']');
        return buf.toString();
    }

    private String escape(Object key) {
        if (key == null) {
            return strings[5];
        }
        String asString = key.toString();
        return asString.replace(separator,'_').replace('=','_');
    }

    private NamedMap(String asGiven, Logger log) {
        this.name = asGiven;
        // A null logger, as parse passes, falls back to the one named by loggerName.
        this.logger = (log == null
                ? LoggingConfig.getLogger(loggerName)
                : log);
    }

    // Gives subclasses access to the private constructor.
    NamedMap(String asGiven, Logger log, RootNamedMap marker) {
        this(asGiven, log);
    }

    private static char[] toCharsForDecode(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 119;
        }
        return chars;
    }

    private static String decodeToString(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            chars[i] ^= i % 5 == 0 ? 39 : i % 5 == 1 ? 108 : i % 5 == 2 ? 48 : i % 5 == 3 ? 29 : 119;
        }
        return new String(chars).intern();
    }

}
