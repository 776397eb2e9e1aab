/*
 * Parses an argument array against a registry of Option objects keyed by their exact flag text,
 * recording each option's value and token position and collecting the non-option words. Callers
 * register options (addOption, addOptions or the createCommandLine factory), supply arguments
 * through the constructor or parse(String[]), call parse, then read results with getValue,
 * getValues, isEnabled, hasValue and getRemainingArgs. parseArgs makes one pass with a pending
 * option, then checks required options and the number of leftover words against minArgs..maxArgs.
 * Options are stateful: parsing mutates them, and reset or re-adding restores their defaults.
 */
package com.lanvotro.standalone.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class CommandLine2 {

    /**
     * Arguments to parse. They are set only through setArguments, which rejects a null array or
     * any null element, so parse treats null here as never supplied. The caller's array is kept by
     * reference, not copied.
     */
    private String[] arguments = null;

    /**
     * Registered options keyed by name, which is the literal token matched in the arguments: an
     * option named "-config" matches exactly the argument "-config". Adding an option with an
     * existing name replaces the earlier one.
     */
    private HashMap optionsByName = null;
    /**
     * Non-option words in input order. parseArgs replaces this with a new list on every parse, so
     * a list obtained earlier from getRemainingArgs is not updated.
     */
    private List remainingArgs = null;
    /**
     * Text placed first in getUsage output, before the option descriptions.
     */
    private String header = "";

    /**
     * When true, an unrecognized dash argument raises no error and is simply dropped. parseOptions
     * turns this on for the duration of its parse.
     */
    private boolean allowUnknown = false;
    /**
     * When true, parse prints the error and usage and ends the process with status -1 instead of
     * rethrowing.
     */
    private boolean exitOnError = false;
    
    /**
     * Inclusive bounds on how many remaining words are accepted; the defaults accept 0 to 255. A
     * max of 0 makes any leftover word fail as an unknown option rather than as a count mismatch.
     */
    private int minArgs = 0;
    private int maxArgs = 255;

    public CommandLine2() {
        optionsByName = new HashMap();
        remainingArgs = new ArrayList();
    }

    /**
     * Validates args before the maps are created, so a null array or null element makes the
     * constructor throw IllegalArgumentException.
     */
    public CommandLine2(String[] args) {
        setArguments(args);
        optionsByName = new HashMap();
        remainingArgs = new ArrayList();
    }
    
    /**
     * Both bounds are inclusive and are not checked against each other; setArgRange(1, 3) accepts
     * one to three remaining words.
     */
    public void setArgRange(int min, int max) {
        minArgs = min;
        maxArgs = max;
    }
    
    /**
     * Requires exactly count remaining words; setArgCount(0) turns any stray word into an
     * unknown-option error.
     */
    public void setArgCount(int count) {
        minArgs = count;
        maxArgs = count;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setAllowUnknown(boolean allowUnknown) {
        this.allowUnknown = allowUnknown;
    }

    /**
     * Resets the option to its default and index -1 before registering it, so a reused option does
     * not carry values from an earlier parse. The assert runs only with assertions enabled;
     * otherwise a null option fails at reset with NullPointerException.
     */
    public void addOption(Option option) {
        assert option != null;
        option.reset();
        optionsByName.put(option.getName() ,option);
    }
    
    /**
     * Same as addOption for each element, except that null elements are skipped silently; a later
     * element with the same name replaces an earlier one.
     */
    public void addOptions(Option[] options) {
        assert options != null;
        for (int i = 0; i < options.length; i++) {
            if (options[i] != null) {
                options[i].reset();
                optionsByName.put(options[i].getName(), options[i]);
            }
        }
    }
    
    /**
     * Removing a name that is not registered does nothing.
     */
    public void removeOption(String optionName) {
        optionsByName.remove(optionName);
    }

    /**
     * The IllegalStateException for missing arguments is not caught here, because only
     * DiagnosticException is handled. With exitOnError set, a diagnostic error is printed through
     * printError and the process exits with -1, so in that mode a parse error never reaches the
     * caller.
     */
    public void parse() throws DiagnosticException {
        try {
            if (arguments == null) {
                throw new IllegalStateException(strings[4]);
            }

            parseArgs();
        } catch (DiagnosticException d) {
            if (!exitOnError) {
                throw d;
            } else {
                printError(d);
                System.exit(-1);
            }
        }
    }
    
    /**
     * Writes the error message to standard error, followed by a blank line and the full usage
     * text.
     */
    public void printError(DiagnosticException d) {
        System.err.println(d.getMessage());
        System.err.println("\n" + getUsage());
    }

    /**
     * One pass over arguments, with currentOption holding an option just seen whose value is still
     * pending. A dash argument first settles the pending option (a flag becomes Boolean true, a
     * value-taking option is an error), then becomes the new pending option. A plain word becomes
     * the pending option's value; if there is no pending option, or it is a flag, the word goes to
     * remainingArgs. With a registered flag -v and -config taking a file argument, "-v -config
     * a.cfg x" sets -v to true and -config to the absolute path of a.cfg, and leaves [x].
     */
    private void parseArgs() throws DiagnosticException {
        Option currentOption = null;
        // A fresh list on each call keeps repeated parses from accumulating words. Options are not
        // reset here, so values from an earlier parse persist unless reset was called.
        remainingArgs = new ArrayList();
        
        for (int i = 0; i < arguments.length; i++) {
            String arg = arguments[i];

            // Empty strings are ignored entirely: they neither supply a value to a pending option
            // nor count as a remaining word.
            if (arg.length() == 0) {
                continue;
            }
            
            if(arg.charAt(0)=='-') {
                
//              help shortcut
                if(strings[5].equals(arg)) {
                    // Usage goes to standard error and the process exits with status 0. This
                    // happens even right after an option still waiting for its value, because the
                    // check runs before the pending option is settled.
                    System.err.println(getUsage());
                    System.exit(0);
                }

//              version shortcut
                if(strings[6].equals(arg)) {
                    // Like -help, this ends the process with status 0 before any later arguments
                    // are looked at.
                    System.err.println(Version.getInstance().getVersionString());
                    System.exit(0);
                }

                // option without parameter
                if (currentOption != null) {
                    // A value-taking option directly followed by another dash argument has no
                    // value. The error reports that dash argument as the offending value.
                    if (currentOption.takesArg()) {
                        // ah, no
                        throw DiagnosticException.createMissingOrInvalidValue(
                            currentOption.getName(),    // option
                            arg, // argument
                            null                        // message
                        );
                    }
                    
                    // A pending flag followed by another option becomes Boolean true, and its
                    // message, if any, is printed each time it is set.
                    currentOption.setValue(new Boolean(true));
                    String message = currentOption.getMessage();
                    if (message != null) {
                        System.err.println(message);
                    }
                }

                // Names match exactly and case-sensitively. With allowUnknown set, an unknown dash
                // argument gives a null currentOption, so it is dropped and a word after it lands
                // in remainingArgs.
                if (!allowUnknown && !optionsByName.keySet().contains(arg)) {
                    throw DiagnosticException.createUnknownOption(arg, null);
                }
                currentOption = (Option) optionsByName.get(arg);
                if (currentOption != null) {
                    // Records the position of the option token; parseOptions relies on its value
                    // sitting at index + 1. A repeated option overwrites both index and value, so
                    // the last occurrence wins.
                    currentOption.setIndex(i);
                }

            } else {
                
                if (currentOption != null) {
                    if (currentOption.takesArg()) {
                        // check for valid integer, path, and choice
                        validateInteger(currentOption, arg);
                        
                        // The integer check has already run on the raw word. File options are then
                        // made absolute against the working directory before choice matching, so a
                        // choice list on a file option would be compared with absolute paths.
                        if (currentOption.isFile()) {
                            arg = new File(arg).getAbsolutePath();
                        }
                        
                        // The rejected word is dropped: it is neither stored as the value nor
                        // added to remainingArgs.
                        if (!validateChoice(currentOption, arg)) {
                            currentOption = null;   // keeps the default that validateChoice set
                            continue;
                        }

                        // ABSOLUTE_PATH options read the named file and store its lines as a List
                        // instead of the path, which is why getValues can return several entries.
                        // The path is resolved against the working directory but stored absolute
                        // only if FILE is also set.
                        if (currentOption.isAbsolutePath()) {
                            // read file and save contents
                            currentOption.setValue(
                                readArgFile(currentOption.getName(), arg)
                            );
                        } else {
                            currentOption.setValue(arg);
                        }
                        
                        // The value has been consumed, so the next plain word counts as a
                        // remaining word, not as a second value.
                        currentOption = null;
                        continue;
                    } else {    // assume that currentOption is just a flag -- it
                      // should be followed by another option or the end,
                      // not a free-floating arg.
                        currentOption.setValue(new Boolean(true));
                        String message = currentOption.getMessage();
                        if (message != null) {
                            System.err.println(message);
                        }
                    }
                } 
                
                // Reached for a word with no pending option, or after a flag. For a flag -v, "-v
                // x" sets -v to true and keeps x here.
                remainingArgs.add(arg);
                currentOption = null;
            }
        }

        // An option as the last argument: a flag becomes true, while a value-taking option is an
        // error reported with an empty value.
        if (currentOption != null) {
            if (currentOption.takesArg()) {
                // ah, no
                throw DiagnosticException.createMissingOrInvalidValue(
                    currentOption.getName(),    // option
                    "",       // argument
                    null                        // message
                );
            }
            currentOption.setValue(new Boolean(true));
        }

        // now, go through all the options and make sure they were properly used
        Iterator iter = optionsByName.values().iterator();
        // The required check uses isSet, so an option built with a non-null default always
        // satisfies REQUIRED. A missing message is printed for an option whose token never
        // appeared (index -1) and that has such a message, for example one built with the
        // three-argument Option constructor, even though it keeps its default.
        while (iter.hasNext()) {
            Option o = (Option)iter.next();
            if (!o.isSet() && o.isRequired()) {
                throw DiagnosticException.createMissingOption(
                    o.getName(),    // option
                    null                    // caused
                );
            }

            if (o.getIndex() == -1 && o.getMissingMessage() != null) {
                System.err.println(o.getMissingMessage());
            }
        }
        
        // Only remaining words are counted; option values are excluded. With setArgCount(1) and
        // remaining [a, b], the count of 2 exceeds 1 and gives a count-mismatch error listing " a
        // b".
        int count = remainingArgs.size();
        if (count < minArgs || count > maxArgs) {
            // When no words are allowed at all, the leftovers are reported as an unknown option
            // instead.
            if (maxArgs == 0) {
                throw DiagnosticException.createUnknownOption(joinArgs(remainingArgs), null);
            } else {
                throw DiagnosticException.createCountMismatch(
                    minArgs,
                    maxArgs,
                    count,
                    joinArgs(remainingArgs)
                );
            }
        }
    }

    /**
     * Each element is preceded by a space, so [a, b] becomes " a b" with a leading space, and an
     * empty list gives an empty string.
     */
    private String joinArgs(List args) {
        StringBuffer result = new StringBuffer();
        for (Iterator iter = args.iterator(); iter.hasNext();) {
            result.append(' ').append(iter.next());
        }
        return result.toString();
    }

    /**
     * Returns true when the option has no choice list or arg is one of its choices (exact,
     * case-sensitive). For a MULTIPLE option, a value outside the list throws with the valid
     * values. Otherwise it prints "Invalid value for <name>; using default <default or none>",
     * resets the value to the default and returns false so the caller discards arg.
     */
    private boolean validateChoice(Option currentOption, String arg)
        throws DiagnosticException
    {
        HashSet choices = currentOption.getChoices();
        if (choices == null || choices.size() <= 0) {
            return true;
        }
        
        if (!choices.contains(arg)) {
            if (currentOption.isMultiple()) {
                throw DiagnosticException.createMissingOrInvalidValue(
                    currentOption.getName(),
                    arg,
                    strings[12] + new ArrayList(choices)
                );
            } else {
                Object defaultValue = currentOption.getDefaultValue();
                System.err.println(
                    strings[10] + 
                    currentOption.getName() +
                    strings[9] +
                    (defaultValue==null ? strings[11] : defaultValue)
                );
                currentOption.setValue(defaultValue);
                return false;
            }
        }
        return true;
    }

    /**
     * Only checks that arg parses as a Java int: "12" passes, while "1.5" and numbers beyond int
     * range fail. The stored value stays the string; options without INTEGER are not checked.
     */
    private void validateInteger(Option currentOption, String arg)
        throws DiagnosticException
    {
        if (currentOption.isInteger()) {
            try {
                Integer.parseInt(arg);                    
            } catch (NumberFormatException e) {
                throw DiagnosticException.createInvalidValue(
                    currentOption.getName(),
                    currentOption.getInvalidMessage()
                );
            }
        }
    }

    /**
     * Calls setArguments and then parse. A null array or element throws IllegalArgumentException
     * before any parsing.
     */
    public void parse(String[] args) throws DiagnosticException {
        setArguments(args);
        parse();
    }

    private void setArguments(String[] args) {
        if (args == null) {
            throw new IllegalArgumentException(strings[8]);
        }

        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                throw new IllegalArgumentException(strings[7]);
            }
        }

        this.arguments = args;
    }

    /**
     * Descriptions are emitted sorted by option name through a TreeSet of the keys, one per line
     * after the header. Options never passed to describe have no description and are omitted.
     */
    public String getUsage() {
        StringBuffer answer = new StringBuffer(header);
        answer.append('\n');

        Iterator iter = new TreeSet(optionsByName.keySet()).iterator();

        while (iter.hasNext()) {
            String option = (String)iter.next();
            String description = ((Option)optionsByName.get(option)).getDescription();

            if (description != null && !"".equals(description)) {
                answer.append('\n').append(description);
            }
        }

        answer.append('\n');

        return answer.toString();
    }

    /**
     * Reads with the platform default charset. A line containing '#' is cut at it and trimmed,
     * then kept only if something remains; lines without '#' are kept as they are, blank lines
     * included. For example "src/a  # main" gives "src/a", "# note" is dropped, and an empty line
     * is kept as an empty string. Any IOException, including a missing file, becomes a
     * DiagnosticException naming the option and the path.
     */
    private List readArgFile(String optionName, String argPath)
        throws DiagnosticException
    {
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                    new FileInputStream(argPath)
                )
            );
            String line;
            
            List argList = new ArrayList();
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf('#');

                if (index >= 0) {
                    line = line.substring(0, index);
                    line = line.trim();
                    if (line.length() > 0) {
                        argList.add(line);
                    }
                } else {
                    argList.add(line);
                }
            }
            
            return argList;
        } catch (IOException e) {
            throw DiagnosticException.createCaused(
                optionName,
                argPath,
                e
            );
        }
    }
    
    /**
     * Position of the option's token in the last parsed arguments, or -1 if the name is
     * unregistered or the option did not appear.
     */
    public int getOptionIndex(String name) {
        Option opt = (Option)optionsByName.get(name);
        if (opt != null) {
            return opt.getIndex();
        }
        return -1;
    }
    
    public Option getOption(String name) {
        return (Option)optionsByName.get(name);
    }
    
    /**
     * Returns null both for an unregistered name and for an option with no value; a flag that was
     * set returns "true".
     */
    public String getValue(String name) {
        Option o = (Option)optionsByName.get(name);
        if (o != null) {
            return o.getValueString();
        }
        return null;
    }

    /**
     * For an ABSOLUTE_PATH option this is the list of file lines; any other value is wrapped as a
     * one-element list of its string.
     */
    public List getValues(String name) {
        Option o = (Option)optionsByName.get(name);
        if (o != null) {
            return o.getValues();
        }
        return null;
    }

    /**
     * The list from the last parse, or the empty list created at construction.
     */
    public List getRemainingArgs() {
        return remainingArgs;
    }

    public boolean hasValue(String name) {
        Option o = (Option)optionsByName.get(name);
        return (o != null && o.isSet());
    }
    
    /**
     * False for unregistered names; Option.isTrue decides how a value maps to true.
     */
    public boolean isEnabled(String name) {
        Option o = (Option)optionsByName.get(name);
        return (o != null && o.isTrue());
    }

    /**
     * Clears the remaining words and restores every option to its default and index -1. The
     * argument array is kept, so parse can run again on it.
     */
    public void reset() {
        remainingArgs.clear();
        for (Iterator iter = optionsByName.values().iterator(); iter.hasNext();) {
            Option o = (Option) iter.next();
            o.reset();
        }
    }
    
    /**
     * Builds a parser for argv with a fixed set of options: -config (required file), -include,
     * -vars, -sourceRoot and -testRoot (file paths), -sourcePaths (a file whose lines become the
     * value), and -language and -subject, both limited to the same list of language names. Only
     * six options get describe text, so -testRoot and -subject do not appear in getUsage. Parsing
     * is left to the caller.
     */
    public static CommandLine2 createCommandLine(String[] argv) {
        CommandLine2 cmd = new CommandLine2(argv);
        
        Option configFile = new Option(
            strings[36],
            Option.FILE | Option.REQUIRED | Option.TAKES_ARG
        );
        Option includeFile = new Option(
            strings[23],
            Option.FILE | Option.TAKES_ARG
        );
        Option varSubFile = new Option(
            strings[40],
            Option.FILE | Option.TAKES_ARG
        );
        Option sourceRoot = new Option(
            strings[17],
            Option.FILE | Option.TAKES_ARG
        );
        Option sourcePaths = new Option(
            strings[19],
            Option.ABSOLUTE_PATH | Option.TAKES_ARG
        );
        Option language = new Option(
            strings[30],
            Option.MULTIPLE | Option.TAKES_ARG
        );
        Option testRootOption = new Option(
            strings[32],
            Option.FILE | Option.TAKES_ARG
        );
        Option subjectOption = new Option(
            strings[16],
            Option.MULTIPLE | Option.TAKES_ARG
        );
        
        configFile.describe(strings[14], strings[39]);
        includeFile.describe(strings[20], strings[34]);
        sourceRoot.describe(strings[27], strings[28]);
        varSubFile.describe(strings[41], strings[37]);
        sourcePaths.describe(strings[38], strings[21]);
        language.describe(strings[33], strings[22]);
        
        // Shared by -language and -subject. Both are MULTIPLE, so a value outside this list throws
        // instead of falling back to a default.
        String[] choices = new String[]{
            strings[18],
            strings[25],
            strings[26],
            strings[24],
            strings[13],
            strings[29],
            strings[31],
            strings[15],
            strings[35],
        };
        
        language.setChoices(choices);
        subjectOption.setChoices(choices);
        
        cmd.addOptions(
            new Option[] {
                configFile,
                includeFile,
                varSubFile,
                sourceRoot,
                sourcePaths,
                language,
                testRootOption,
                subjectOption
            }
        );
        
        return cmd;
    }
    
    /**
     * Each name must resolve to a value-taking option. A name that is not registered gets an
     * Option with no flags, which parseOptions rejects with IllegalArgumentException.
     */
    public String[] parseNames(String[] argv, String[] names)
        throws DiagnosticException
    {
        Option[] options = new Option[names.length];
        for (int i = 0; i < names.length; i++) {
            options[i] = (Option)optionsByName.get(names[i]);
            if (options[i] == null) {
                options[i] = new Option(names[i], 0);
            }
        }
        
        return parseOptions(argv, options);
    }
    
    /**
     * Parses argv with unknown options allowed, then returns a copy in which the word after each
     * given option's token is replaced by its normalized value. Options absent from argv but
     * holding a value, such as a default, are appended as name and value pairs. For example, with
     * a value-taking -x, argv [-x, a.txt] returns [-x, <working dir>/a.txt]. The options stay
     * registered afterwards, with FILE added.
     */
    public String[] parseOptions(String[] argv, Option[] options)
        throws DiagnosticException
    {
        // The parse runs on this copy, so the caller's argv array is not modified.
        int argLen = argv.length;
        String[] remainingArgs = new String[argLen];
        System.arraycopy(argv, 0, remainingArgs, 0, argLen);
        
        boolean oldAllowUnknown = allowUnknown;
        // Other flags in argv are tolerated during this parse; the previous setting is put back
        // before a normal return.
        allowUnknown = true;
        for (int i = 0; i < options.length; i++) {
            if (!options[i].takesArg()) {
                throw new IllegalArgumentException(strings[0]);
            }
            // FILE makes parse store each of these values as an absolute path. addOption then
            // resets the option to its default.
            options[i].addFlags(Option.FILE);
            addOption(options[i]);
        }
        
        parse(remainingArgs);
        
        List newList = new ArrayList();
        
        // set all options to their absolute versions
        for (int i = 0; i < options.length; i++) {
            int index = options[i].getIndex();
            
            
            // The word after a found token is rewritten. An ABSOLUTE_PATH option holds the file's
            // lines, so the path itself is made absolute instead of using the value.
            if (index >= 0) {
                if (options[i].isAbsolutePath()) {
                    remainingArgs[index+1] = new File(remainingArgs[index+1])
                    .getAbsolutePath();                    
                } else {
                    remainingArgs[index+1] = options[i].getValueString();
                }
            } else if (options[i].isSet()) {
                newList.add(options[i].getName());
                newList.add(options[i].getValueString());
            }
        }
        
        // add values not found on command line
        int listSize = newList.size();
        if (listSize > 0) {
            // With argLen 2 and one absent option that has a default, the result has four
            // elements: the two original positions, then the name and the value.
            String[] newArgv = new String[argLen + listSize];
            System.arraycopy(remainingArgs, 0, newArgv, 0, argLen);            
            System.arraycopy(newList.toArray(), 0, newArgv, argLen, listSize);
            remainingArgs = newArgv;
        }
        
        allowUnknown = oldAllowUnknown;
        
        return remainingArgs;
    }
    
    public void setExitOnError(boolean exitOnError)
    {
        this.exitOnError = exitOnError;
    }

    /**
     * Lists only options that have a value, one "name = value" line each, after an "Options of
     * <this parser's toString>:" heading, in HashMap iteration order rather than sorted.
     */
    public String describeOptions() {
        StringBuffer result = new StringBuffer(strings[2]).append(this).append(strings[1]);
        Iterator iter = optionsByName.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            Option o = (Option)optionsByName.get(name);
            if (o.isSet()) {
                result  .append(o.getName())
                        .append(strings[3])
                        .append(o.getValueString())
                        .append('\n');
            }
        }
        return result.toString();
    }

	/**
	 * Literal texts for messages, option names, descriptions and choices, referred to by index
	 * throughout the class.
	 */
	private static String[] strings;
	
	private static char[] toXorChars(String jokeString) {
		char[] chars = jokeString.toCharArray();
		if(chars.length<2)chars[0]^=0x5f;
		return chars;
	}

	private static String decode(char[] chars) {
		int jokePos = chars.length;
		char jokeMask = 0;
		
		for(int i = 0; i < jokePos; i++) {
			switch(i%5) {
			case 0: jokeMask = '\u001a'; break;
			case 1: jokeMask = '&'; break;
			case 2: jokeMask = '('; break;
			case 3: jokeMask = '*'; break;
			default:jokeMask = '_';
			}
			chars[i] = (char)(chars[i]^jokeMask);
		}
		
		return new String(chars).intern();
		}
	
	static {
		strings = new String[] {
"Only options taking an argument can be parsed", ":\n", "Options of ", " = ", "No arguments to parse", "-help", "-version",
		"Null argument", "Argument array is null", "; using default ", "Invalid value for ", "none", "Valid values: ", "cpp", "<file>", "ruby", "-subject",
		"-sourceRoot", "java", "-sourcePaths", "<include-file>", "file listing source paths", "source language", "-include", "c", "jsp",
		"javascript", "<dir>", "source root directory", "csharp", "-language", "python", "-testRoot", "<name>", "configuration file to include", "php", "-config", "variable substitution file", "<paths-file>",
		"configuration file", "-vars", "<vars-file>"
		}
	;
	}
}
