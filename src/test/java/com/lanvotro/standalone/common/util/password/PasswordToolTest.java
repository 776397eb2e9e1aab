/*
 * Drives the a1passwd command-line tool and PasswordStoreFactory against a temporary store file.
 * setUp points the factory at a new empty file through setOverrideUri, and tearDown clears the
 * override before deleting the file, so later tests don't keep a path to a deleted store. run
 * captures what a1passwd.main prints by swapping System.out and restoring it afterwards. Two tests
 * compare the store file with STORE_HEX, so saving one entry into an empty store must produce
 * exactly those bytes.
 */
package com.lanvotro.standalone.common.util.password;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import junit.framework.TestCase;

public class PasswordToolTest extends TestCase {
    // a store holding only dev@/p/x -> s3cret
    private static final String STORE_HEX =
            "bd56c623b470184c79e490bd191c35114bc31ced61a232784eb543c7f9cc9cbf2459d369cd4b8ca50c7672130138679b"
            + "0494c4fad0dd6e84fd14e367f9eb6e431533ab15e2d7569335afcff4f8d222503ab6ffaf02d6bace3a4186ec6e608283"
            + "e45a8a3801d69990";

    private File store;

    protected void setUp() throws Exception {
        store = File.createTempFile("a1passwd", ".store");
        PasswordStoreFactory.setOverrideUri(store.toURI());
    }

    protected void tearDown() {
        PasswordStoreFactory.setOverrideUri(null);
        store.delete();
    }

    /**
     * System.out is restored in finally so an exception thrown by main does not leave later output
     * captured; trim drops the trailing newline before comparison.
     */
    private static String run(String[] args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            a1passwd.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString().trim();
    }

    public void testStoresTwoPasswordsAndPrintsEachBack() {
        // Setting a password prints nothing; the prod entry saved next must not replace the dev
        // entry, as the two reads below show.
        assertEquals("", run(new String[] {"-profile", "dev", "-project", "/p/x", "-password", "s3cret"}));
        run(new String[] {"-profile", "prod", "-project", "/p/x", "-password", "other"});
        assertEquals("Password for dev@/p/x: s3cret", run(new String[] {"-profile", "dev", "-project", "/p/x"}));
        assertEquals("Password for prod@/p/x: other", run(new String[] {"-profile", "prod", "-project", "/p/x"}));
        // A profile that was never stored prints the literal "null" instead of raising an error.
        assertEquals("Password for qa@/p/x: null", run(new String[] {"-profile", "qa", "-project", "/p/x"}));
        assertTrue(store.length() > 0);
    }

    public void testMissingRequiredOptionNamesIt() {
        try {
            run(new String[] {"-profile", "dev"});
            fail();
        } catch (RuntimeException e) {
            assertEquals("Missing required option -project", e.getMessage());
        }
    }

    public void testForeignStoreContentIsRejected() throws Exception {
        FileOutputStream out = new FileOutputStream(store);
        // Plain text in place of the store must make loadPassword throw a RuntimeException with
        // this exact message rather than return a value.
        out.write("not an encrypted map, just some plain text".getBytes());
        out.close();
        try {
            PasswordStoreFactory.getInstance().loadPassword("dev", "/p/x");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Cannot read password store", e.getMessage());
        }
    }

    /**
     * Turns each pair of hex digits into one byte, e.g. "bd" parses to 189 and the cast gives -67;
     * an odd final digit is dropped by the integer division.
     */
    private static byte[] bytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public void testReadsAnExistingStore() throws Exception {
        FileOutputStream out = new FileOutputStream(store);
        out.write(bytes(STORE_HEX));
        out.close();
        assertEquals("s3cret", PasswordStoreFactory.getInstance().loadPassword("dev", "/p/x"));
        assertNull(PasswordStoreFactory.getInstance().loadPassword("qa", "/p/x"));
    }

    /**
     * The store starts as the empty file setUp created; the length is checked first, then each
     * byte with its index in the failure message.
     */
    public void testWritesTheSameBytes() throws Exception {
        PasswordStoreFactory.getInstance().savePassword("dev", "/p/x", "s3cret");
        byte[] written = Files.readAllBytes(store.toPath());
        assertEquals(STORE_HEX.length() / 2, written.length);
        for (int i = 0; i < written.length; i++) {
            assertEquals("byte " + i, bytes(STORE_HEX)[i], written[i]);
        }
    }
}
