/*
 * Holds one command-line option: its flags, taken from a bit mask at construction, plus parse
 * state (current value and token position) that the parser writes through protected setters. The
 * value is null when unset, a Boolean for a flag that was set, a String for an argument value, or
 * a List of lines for file-content options; getValueString, getValues and isTrue interpret it. A
 * default given at construction is restored by reset, which parsers call when an option is
 * registered. describe builds the usage line through a shared formatter.
 */
package com.lanvotro.standalone.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class Option {
    private String name = null;
    private boolean takesArg = false;
    private boolean required = false;
    private boolean absolutePath = false;
    private boolean file = false;
    private boolean integer = false;
    private boolean multiple = false;

    private String description = null;
    private HashSet choices = null;

    private String invalidMessage = null;
    private String message = null;
    private String missingMessage = null;

    /**
     * Null means unset; isSet and the parser's REQUIRED check rely on this, so a non-null default
     * always counts as set.
     */
    private Object value = null;
    /**
     * Restored by reset. Only the three-argument constructor sets it, so other options reset to
     * null.
     */
    private Object defaultValue = null;

    /**
     * Position of the option's token in the parsed arguments; -1 until it is seen, and again after
     * reset.
     */
    private int index = -1;

    /**
     * Bit flags combined with | for the options argument; for example TAKES_ARG | REQUIRED is 3.
     */
    public static final int NONE = 0;
    public static final int TAKES_ARG = 1;
    public static final int REQUIRED = 1 << 1;
    public static final int ABSOLUTE_PATH = 1 << 2;

    public static final int FILE = 1 << 3;
    public static final int INTEGER = 1 << 4;
    public static final int MULTIPLE = 1 << 5;

    private static final LabelFormatter formatter = new LabelFormatter();
    
    private String type;

    public Option(String name, int options) {
        this.name = name;
        this.takesArg = (options & TAKES_ARG) != 0;
        this.required =  (options &  REQUIRED) != 0;
        this.absolutePath = (options & ABSOLUTE_PATH) != 0;
        this.integer = (options & INTEGER) != 0;
        this.file = (options & FILE) != 0;
        this.multiple = (options & MULTIPLE) != 0;
    }

    /**
     * A relative default for a FILE option is made absolute against the working directory here,
     * and that absolute path is what reset restores. The missing message becomes "Option <name>
     * not given, using default <value>". A null value with FILE throws from the File constructor.
     */
    public Option(String name, int options, String value) {
        this(name, options);
        if (file) {
            value = new File(value).getAbsolutePath();
        }
	this.value = value;
        this.defaultValue = value;

        this.missingMessage = strings[0] +
                              name + strings[1] + this.value;
    }

    public void setInvalidMessage(String invalidMessage) {
        this.invalidMessage = invalidMessage;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMissingMessage(String missingMessage) {
        this.missingMessage = missingMessage;
    }

    /**
     * Keeps type for getType and builds description from name, type and desc. This is the only
     * place description is set, so an option never described is left out of usage output.
     */
    public void describe(String type, String desc) {
        this.type = type;
        this.description = formatter.format(
            name,
            type,
            desc
        );
    }

    /**
     * A null or empty array leaves the option unrestricted; duplicate choices collapse in the set.
     */
    public void setChoices(String[] choices) {
        if (choices == null || choices.length == 0) {
            this.choices = null;
        } else {
            this.choices = new HashSet(Arrays.asList(choices));
        }
    }

    protected void setValue(Object newValue) {
        this.value = newValue;
    }

    protected void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public boolean takesArg() {
        return takesArg;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isAbsolutePath() {
        return absolutePath;
    }
    
    public boolean isFile() {
        return file;
    }
    
    public boolean isMultiple() {
        return multiple;
    }

    public boolean isInteger() {
        return integer;
    }
    
    public String getInvalidMessage() {
        return invalidMessage;
    }

    public String getMessage() {
        return message;
    }

    public String getMissingMessage() {
        return missingMessage;
    }

    public String getDescription() {
        return description;
    }

    protected HashSet getChoices() {
        return choices;
    }
    
    protected Object getDefaultValue() {
        return defaultValue;
    }
    
    public String getValueString() {
        return value != null ? value.toString() : null;
    }

    /**
     * A List value is returned as it is, so callers that change the list change the option's
     * value.
     */
    public List getValues() {
        if (value == null) {
            return null;
        } else if (value instanceof List) {
            return (List)value;
        } else {
            ArrayList values = new ArrayList();
            values.add(value.toString());
            return values;
        }
    }

    /**
     * A value-taking option is true unless its lowercased value is "false", "no" or "off", so
     * "Off" is false and "0" is true. A flag is true only if it holds Boolean true, and a null
     * value is false.
     */
    public boolean isTrue() {
        boolean isSet = false;

        if (value == null) {
            return isSet;
        } else if (takesArg) {
            String valString = value.toString().toLowerCase();
            isSet = !strings[2].equals(valString) &&
                    !strings[3].equals(valString) &&
                    !strings[4].equals(valString);
        } else if (value instanceof Boolean) {
            isSet = ((Boolean)value).booleanValue();
        }

        return isSet;
    }

    public boolean isSet() {
        return (value != null);
    }

    /**
     * Touches only value and index; flags and choices stay as they are.
     */
    public void reset() {
        value = defaultValue;
        index = -1;
    }

    /**
     * Flags can only be turned on, never off. If FILE is now set and the value is a String set
     * before any token was recorded, such as a default, it is made absolute. defaultValue is not
     * changed, so a later reset brings back the original.
     */
    public void addFlags(int flags) {
        if ((flags & TAKES_ARG) != 0) {
            takesArg = true;
        }

        if ((flags & REQUIRED) != 0) {
            required = true;
        }

        if ((flags & ABSOLUTE_PATH) != 0) {
            absolutePath = true;
        }

        if ((flags & FILE) != 0) {
            file = true;
        }

        if ((flags & INTEGER) != 0) {
            integer = true;
        }

        if ((flags & MULTIPLE) != 0) {
            multiple = true;
        }
        
        if (file && value != null && index < 0 && value instanceof String) {
            value = new File((String)value).getAbsolutePath();
        }
    }
    
    public String getType()
	{
		return type;
	}

	private static String[] strings;
	
	private static char[] toXorChars(String jokeString) {
		char[] chars = jokeString.toCharArray();
		if(chars.length<2)chars[0]^=0x41;
		return chars;
	}

	private static String decode(char[] chars) {
		int jokePos = chars.length;
		char jokeMask = 0;
		
		for(int i = 0; i < jokePos; i++) {
			switch(i%5) {
			case 0: jokeMask = 't'; break;
			case 1: jokeMask = 'x'; break;
			case 2: jokeMask = '\f'; break;
			case 3: jokeMask = '['; break;
			default:jokeMask = 'A';
			}
			chars[i] = (char)(chars[i]^jokeMask);
		}
		
		return new String(chars).intern();
		}
	
	static {
		strings = new String[] {
"Option ", " not given, using default ", "false", "no", "off"
	}
	;
	}

}
