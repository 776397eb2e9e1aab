/*
 * Keeps a map from "profile@project" keys to passwords in one file, written with Java object
 * serialization through the two password-based ciphers built in the constructor. The constructor
 * makes the ciphers and then picks the file: the user's home directory plus fileName, or the
 * static overrideUri if one is set. savePassword reads the whole map, adds or replaces one entry
 * and rewrites the whole file. loadPassword reads the whole map and looks up one key. getFile
 * creates a missing file, so a new store starts empty.
 */
package com.lanvotro.standalone.common.util.password;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import com.lanvotro.standalone.common.util.crypto.PbeCiphers;

/**
 * EncryptedPasswordStore stores passwords in an encrypted
 * file using the key and algorithm from
 * {@link com.lanvotro.standalone.common.util.crypto.PbeCiphers}.
 * 
 */
final class EncryptedPasswordStore implements PasswordStore {
	
    /**
     * Each instance creates these once and reuses them for every read and write.
     */
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;

    /**
     * This is static, so it affects every instance built after it is set.
     * PasswordStoreFactory.setOverrideUri sets it by reflection. It is read only when the
     * constructor calls setFile(null), so changing it later does not move an existing store.
     */
    public static URI overrideUri = null;

    public EncryptedPasswordStore() {
        // the name of a loaded class serves as the cipher password
        String passOrKey = EncryptedPasswordStore.class.getName();
        // Both ciphers use the same password, salt and iteration count, which is what lets the
        // decrypt cipher undo the encrypt cipher.
        encryptCipher = PbeCiphers.createCipher(Cipher.ENCRYPT_MODE, passOrKey);
        decryptCipher = PbeCiphers.createCipher(Cipher.DECRYPT_MODE, passOrKey);
        // Passing null makes setFile choose defaultFile(); checkFile lets null through.
        setFile(null);
    }

    private File defaultFile() {
        // For example, a home directory of /home/u gives /home/u/.a1passwd. This URI is built even
        // when an override is set.
        URI defaultUri = new File(System.getProperty(stringTable[1]), fileName).toURI();
        // An override that is not an absolute file: URI makes the File constructor throw
        // IllegalArgumentException.
        return new File(null == overrideUri ? defaultUri : overrideUri);
    }

    /**
     * Reads the stored entries, or an empty map if the file has no content.
     * 
     * @return Map of entry key -> password
     * @throws IOException
     */
    private Map readEntries() throws IOException {
        // This call creates the file if it is missing, so the first read of a new store sees an
        // empty file.
        File f = this.getFile();
        Map entries = null;
        try (FileInputStream file = new FileInputStream(f)) {
            // Building the ObjectInputStream reads the stream header, so an empty file raises
            // EOFException right here.
            ObjectInputStream in = new ObjectInputStream(new CipherInputStream(
                    file, decryptCipher));
            entries = (Map) in.readObject();
            in.close();
        } catch (EOFException e) {
            // Any EOFException, including one from a truncated file, gives an empty map. A wrong
            // key, bad data or a non-Map object becomes a RuntimeException instead.
            entries = new HashMap();
        } catch (Exception e) {
            throw new RuntimeException(stringTable[0], e);
        }
        return entries;
    }

    private String entryKey(final String profileName, String projectPath) {
        // For example, "dev" and "/work/app" give "dev@/work/app". A null argument shows up as
        // "null" in the key.
        return profileName + "@" + projectPath; //$NON-NLS-1$
    }

    /**
     * Only setFile assigns this field, and it never stores null.
     */
    private File storeFile;

    /**
     * Returns the store file, creating it if it does not exist yet.
     * 
     * @return the store file
     * @throws IOException
     */
    final File getFile() throws IOException {
        // Creating an empty file here is what lets readEntries treat a new store as empty rather
        // than failing to open it.
        if (!this.storeFile.exists()) {
            try {
                this.storeFile.createNewFile();
            } catch (IOException e) {
                System.out.println(this.storeFile.getAbsolutePath());
                e.printStackTrace();
                throw e;
            }
        }
        return this.storeFile;
    }

    final void setFile(File file) {
        // The check runs on the argument before the default is substituted. A directory is
        // rejected, while a path that does not exist yet is accepted and created later by getFile.
        this.checkFile(file);
        this.storeFile = null == file ? this.defaultFile() : file;
    }

    private void checkFile(File file) {
        if (null != file && file.exists() && !file.isFile()) {
            throw new RuntimeException(
                    stringTable[2]
                            + file.getAbsolutePath());
        }
    }

    public final void savePassword(final String profileName,
            String projectPath, final String password) throws IOException {
        // The new entry goes into a fresh HashMap, so put works whatever Map type the file held.
        Map entries = new HashMap();
        entries.putAll(readEntries());
        entries.put(entryKey(profileName, projectPath), password);
        // FileOutputStream truncates the file, so the whole map is rewritten. readEntries has
        // already created the file through getFile.
        try (FileOutputStream file = new FileOutputStream(storeFile)) {
            ObjectOutputStream out = new ObjectOutputStream(
                    new CipherOutputStream(file,
                            encryptCipher));
            out.writeObject(entries);
            // Closing runs the cipher's final step, which writes the last padded block; the file
            // is not complete until this happens.
            out.close();
        } catch (IOException e) {
            // Write failures are wrapped here, so the declared IOException can come only from
            // getFile during the read.
            throw new RuntimeException(stringTable[3], e);
        }
    }

    public final String loadPassword(final String profileName,
            String projectPath) throws IOException {
        Map entries = readEntries();
        // The result is null when no entry exists for this key.
        return (String) entries.get(entryKey(profileName, projectPath));
    }

private static char[] xorEnc(String s)
{
	char[] src = s.toCharArray();
	if (src.length < 2)
	{
		src[0] = (char) (src[0] ^ 0x32);
	}
	return src;
}

// Decodes a string constant by XOR with a repeating five-value key.
private static String xorStr(char[] chars)
{
	char defaultKey = 50;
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
			key = 50;
			break;
		case 1:
			key = 37;
			break;
		case 2:
			key = 56;
			break;
		case 3:
			key = 70;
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

	/**
	 * Index 0 is the read-failure message, 1 is the home-directory property, 2 is the not-a-file
	 * prefix and 3 is the write-failure message.
	 */
	private static String[] stringTable = { "Cannot read password store",
		"user.home", "Password store is not a file: ",
		"Cannot write password store", "com.lanvotro.standalone.common.util.password.EncryptedPasswordStore" };

	
	private static final String fileName =  ".a1passwd";
}
