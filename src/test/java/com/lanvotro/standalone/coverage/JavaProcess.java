/*
 * Starts a child JVM with the running JVM's own java launcher, drains its merged stdout and stderr
 * into one string, and returns that text with the exit status. The short overload reuses the
 * current class path and passes no JVM options.
 */
package com.lanvotro.standalone.coverage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a main class in a new JVM for tests of programs that call System.exit. */
public class JavaProcess {

    public final int exitCode;
    public final String output;

    private JavaProcess(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static JavaProcess run(File cwd, String classPath, String[] jvmArgs, String mainClass, String[] args)
            throws IOException, InterruptedException {
        List cmd = new ArrayList();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(Arrays.asList(jvmArgs));
        cmd.add("-cp");
        cmd.add(classPath);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        // With the error stream merged into standard output, the single read loop below drains
        // both, so the child cannot stall on an unread stderr pipe.
        Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
        // Closing the child's stdin at once means any read it makes from System.in sees end of
        // input instead of waiting.
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        // read(byte[]) blocks until at least one byte arrives and returns -1 at end of stream, so
        // the loop ends only once the child closes its output; waitFor is called after that.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        // Turning CRLF into LF lets tests compare output with the same expected text on every
        // platform; bytes are decoded with the default charset.
        return new JavaProcess(p.waitFor(), out.toString().replace("\r\n", "\n"));
    }

    public static JavaProcess run(File cwd, String mainClass, String[] args) throws IOException, InterruptedException {
        return run(cwd, System.getProperty("java.class.path"), new String[0], mainClass, args);
    }
}
