package com.lanvotro.standalone.common.util.password;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

public class PasswordToolTest extends TestCase {
    private File store;

    protected void setUp() throws Exception {
        store = File.createTempFile("a1passwd", ".store");
        PasswordStoreFactory.setOverrideUri(store.toURI());
    }

    protected void tearDown() {
        PasswordStoreFactory.setOverrideUri(null);
        store.delete();
    }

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
        assertEquals("", run(new String[] {"-profile", "dev", "-project", "/p/x", "-password", "s3cret"}));
        run(new String[] {"-profile", "prod", "-project", "/p/x", "-password", "other"});
        assertEquals("Password for dev@/p/x: s3cret", run(new String[] {"-profile", "dev", "-project", "/p/x"}));
        assertEquals("Password for prod@/p/x: other", run(new String[] {"-profile", "prod", "-project", "/p/x"}));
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
        out.write("not an encrypted map, just some plain text".getBytes());
        out.close();
        try {
            PasswordStoreFactory.getInstance().loadPassword("dev", "/p/x");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Cannot read password store", e.getMessage());
        }
    }
}
