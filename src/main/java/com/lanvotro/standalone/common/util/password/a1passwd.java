/*
 * A command-line tool that stores or looks up one password, keyed by profile name and project
 * path. It parses -profile, -project and an optional -password with commons-cli, then checks that
 * both keys are present. If -password is given it saves that value; otherwise it prints the stored
 * one. Each action gets a new store from PasswordStoreFactory. Parse errors and store IOExceptions
 * go to stderr, but the RuntimeException from checkOptions is not caught.
 */
package com.lanvotro.standalone.common.util.password;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import java.io.IOException;

/**
 * This is the main method for the {@link PasswordStore} which provides
 * persistent storage of passwords.
 */
public class a1passwd {

    /**
     * Store or retrieve the password.
     * 
     * @param args
     *            command line arguments
     */
    public static void main(String[] args) {
        // All three options take an argument; their help texts come from messages.
        Options options = new Options();
        options.addOption("profile", true, messages[5]);
        options.addOption("project", true, messages[6]);
        options.addOption("password", true, messages[8]);
        try {
            // An unknown option or a missing argument value raises ParseException, which is
            // reported below.
            CommandLine commandLine = new BasicParser().parse(options, args);
            // Both keys are checked before the store is touched, so a bad command creates no file.
            checkOptions(commandLine);

            String profileName = commandLine.getOptionValue("profile");
            String projectPath = commandLine.getOptionValue("project");
            // The presence of -password selects a write; without it the tool does a lookup.
            if (commandLine.hasOption("password")) {
                storePassword(profileName, projectPath, commandLine);
            } else {
                // A missing entry comes back as null and prints as "null". For example: "Password
                // for dev@/work/app: secret".
                Object password = lookupPassword(profileName, projectPath);
                System.out.println(messages[2] + profileName + "@"
                        + projectPath + messages[4]
                        + password);
            }
        } catch (ParseException e) {
            System.err.println(messages[3] + e.getMessage());
        } catch (IOException e) {
            System.err.println(messages[7] + e.getMessage());
        }
    }

    /**
     * Indices 0 and 1 are the missing-option errors, 2 and 4 frame the lookup output, 3 and 7 are
     * error prefixes, and 5, 6 and 8 are option descriptions.
     */
    private static String[] messages = {
            "Missing required option -project",
            "Missing required option -profile",
            "Password for ",
            "Invalid arguments: ",
            ": ",
            "profile name",
            "project path",
            "Cannot access password store: ",
            "password to store (omit to look up)", };

    private static void checkOptions(CommandLine commandLine) {
        // Profile is checked first, so when both options are missing only the profile message
        // appears.
        if (!commandLine.hasOption("profile")) {
            throw new RuntimeException(messages[1]);
        }
        if (!commandLine.hasOption("project")) {
            throw new RuntimeException(messages[0]);
        }
    }

    /**
     * Store password for profile.
     * 
     * @param profileName
     * @param projectPath
     * @param commandLine
     * @throws IOException
     */
    static void storePassword(String profileName, String projectPath,
            final CommandLine commandLine) throws IOException {
        // Each call builds a new store instance; the factory caches only the class.
        PasswordStore passwordStore = PasswordStoreFactory.getInstance();
        // This is never null here, because main calls this method only after hasOption("password")
        // is true.
        String password = commandLine.getOptionValue("password"); //$NON-NLS-1$
        passwordStore.savePassword(profileName, projectPath, password);
    }

    /**
     * Retrieve password for profile.
     * 
     * @param profileName
     * @param projectPath
     * @return the stored password
     * @throws IOException
     */
    static Object lookupPassword(String profileName, String projectPath)
            throws IOException {
        // This gets its own store instance, just as storePassword does.
        PasswordStore passwordStore = PasswordStoreFactory.getInstance();
        return passwordStore.loadPassword(profileName, projectPath);
    }
	private static char[] xorEnc(String s)
	{
		char[] src = s.toCharArray();
		if (src.length < 2)
		{
			src[0] = (char) (src[0] ^ 0x58);
		}
		return src;
	}

	// Decodes a string constant by XOR with a repeating five-value key.
	private static String xorStr(char[] chars)
	{
		char defaultKey = 88;
		int length = chars.length;
		int index = 0;
		while (length > index)
		{
			char ch = chars[index];
			int position = index % 5;
			int key;
			switch (position)
			{
			case 0:
				key = 92;
				break;
			case 1:
				key = 93;
				break;
			case 2:
				key = 101;
				break;
			case 3:
				key = 97;
				break;
			default:
				key = defaultKey;
			}
			ch = (char) (ch ^ key);
			chars[index] = ch;
			++index;
		}
		return new String(chars).intern();
	}
}
