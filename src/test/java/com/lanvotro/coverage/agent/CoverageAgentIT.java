/*
 * Integration test of the coverage agent from the packaged jar. setUp compiles two small classes
 * into a temporary directory, and agentArgs writes an agent properties file and builds the JVM
 * options that load the jar. Each test starts the application under the agent and then reads the
 * .zcov archives the agent writes into the coverage directory. One test checks per-point counters
 * written at exit; the other drives SAVE, RESET and SHUTDOWN over UDP and counts the archives.
 * tearDown deletes the whole temporary tree.
 */
package com.lanvotro.coverage.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.lanvotro.standalone.coverage.ClassCoverage;
import com.lanvotro.standalone.coverage.CompiledClasses;
import com.lanvotro.standalone.coverage.CoverageArchive;
import com.lanvotro.standalone.coverage.CoverageData;
import com.lanvotro.standalone.coverage.JavaProcess;

import junit.framework.TestCase;

/** Runs a small application under the agent of the packaged jar (system property agent.jar). */
public class CoverageAgentIT extends TestCase {

    /**
     * Calc gives each method a known count: main calls sign twice with positive values, sum once
     * with n = 4, and never calls unused.
     */
    private static final String CALC = "package app;\n"
            + "public class Calc {\n"
            + "    public static String sign(int x) {\n"
            + "        if (x > 0) {\n"
            + "            return \"pos\";\n"
            + "        }\n"
            + "        return \"neg\";\n"
            + "    }\n"
            + "    public static int sum(int n) {\n"
            + "        int s = 0;\n"
            + "        for (int i = 0; i < n; i++) {\n"
            + "            s += i;\n"
            + "        }\n"
            + "        return s;\n"
            + "    }\n"
            + "    public static int unused() {\n"
            + "        return 1;\n"
            + "    }\n"
            + "}\n";

    /**
     * An argument makes main print waiting and sleep that many milliseconds, keeping the JVM alive
     * for UDP commands.
     */
    private static final String MAIN = "package app;\n"
            + "public class Main {\n"
            + "    public static void main(String[] args) throws Exception {\n"
            + "        System.out.println(Calc.sign(3) + \" \" + Calc.sign(5) + \" \" + Calc.sum(4));\n"
            + "        if (args.length > 0) {\n"
            + "            System.out.println(\"waiting\");\n"
            + "            Thread.sleep(Long.parseLong(args[0]));\n"
            + "        }\n"
            + "    }\n"
            + "}\n";

    private File root;
    private File classes;
    private File coverageDir;

    protected void setUp() throws IOException {
        root = CompiledClasses.tempDir();
        classes = new File(root, "classes");
        coverageDir = new File(root, "coverage");
        CompiledClasses.compile(classes, new String[] {"app/Calc", CALC, "app/Main", MAIN});
    }

    protected void tearDown() {
        CompiledClasses.delete(root);
    }

    private String[] agentArgs(int port) throws IOException {
        String jar = System.getProperty("agent.jar");
        assertNotNull("system property agent.jar", jar);
        File props = new File(root, "agent.properties");
        // Backslashes become slashes because a backslash is an escape character in the properties
        // format, which would corrupt a Windows path.
        String text = "includes=app.*\ncoverage.dir=" + coverageDir.getPath().replace('\\', '/')
                + "\ncontrol.port=" + port + "\n";
        Files.write(props.toPath(), text.getBytes("UTF-8"));
        // These options turn off bytecode verification for classes not loaded by the boot loader
        // in the child JVM.
        return new String[] {"-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote",
                "-javaagent:" + new File(jar).getAbsolutePath() + "=" + props.getPath()};
    }

    private File[] archives() {
        // Sorted by name so callers can pick archives by index, since listFiles gives no defined
        // order.
        File[] files = coverageDir.listFiles((dir, name) -> name.endsWith(".zcov"));
        Arrays.sort(files);
        return files;
    }

    private File[] awaitArchives(int count) throws InterruptedException {
        // Polls every 100 ms for at most 200 tries, about 20 seconds, stopping once enough
        // archives exist; the assert then fails on too few or too many.
        for (int i = 0; i < 200 && archives().length < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, archives().length);
        return archives();
    }

    /** Reads an archive, waiting while the agent is still writing it. */
    private static CoverageArchive read(File archive) throws Exception {
        // An IOException is taken to mean the file is still being written: retries every 100 ms
        // and rethrows on the 51st failure, about 5 seconds.
        for (int i = 0; ; i++) {
            try {
                return CoverageArchive.read(archive);
            } catch (IOException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The counters of the points of one method, in the order of the .acov file. */
    private static List countersOf(ClassCoverage cc, String method) {
        // Method keys join name and descriptor with a dot, for example sum.(I)I; a negative index
        // means the method is absent.
        int index = cc.getMethodIndex(method);
        assertTrue(method, index >= 0);
        List result = new ArrayList();
        List points = cc.getRawPoints();
        for (int i = 0; i < points.size(); i++) {
            CoverageData pt = (CoverageData) points.get(i);
            // Keeps only the points of this method, preserving their file order.
            if (pt.getMethodIndex() == index) {
                result.add(Integer.valueOf(pt.getStatus()));
            }
        }
        return result;
    }

    public void testCountsWrittenAtExit() throws Exception {
        JavaProcess p = JavaProcess.run(root, classes.getPath(), agentArgs(0), "app.Main", new String[0]);
        assertEquals(p.output, 0, p.exitCode);
        // sign(3) and sign(5) both return pos, and sum(4) adds 0+1+2+3 = 6.
        assertEquals("pos pos 6\n", p.output);

        CoverageArchive archive = read(awaitArchives(1)[0]);
        assertTrue(archive.verify());
        assertTrue(archive.getCoverageMap().containsKey("app.Main"));
        // The archive maps class names to raw counter arrays, which updateReached applies to the
        // points read from the coverage directory.
        int[] counters = (int[]) archive.getCoverageMap().get("app.Calc");
        ClassCoverage calc = new ClassCoverage("app.Calc", coverageDir);
        calc.read();
        calc.updateReached(counters);

        List sign = countersOf(calc, "sign.(I)Ljava/lang/String;");
        // Both calls took x > 0, so some point must count 2 and the return of neg must count 0.
        assertTrue(sign.toString(), sign.contains(Integer.valueOf(2)) && sign.contains(Integer.valueOf(0)));
        List sum = countersOf(calc, "sum.(I)I");
        // sum(4) is entered once and loops four times, so counts 1 and 4 must both appear.
        assertTrue(sum.toString(), sum.contains(Integer.valueOf(4)) && sum.contains(Integer.valueOf(1)));
        List unused = countersOf(calc, "unused.()I");
        // Collapsing the list into a set checks that every point of unused is 0.
        assertEquals(unused.toString(), Collections.singleton(Integer.valueOf(0)), new HashSet(unused));
    }

    public void testSaveResetShutdownOverUdp() throws Exception {
        // Binding port 0 and closing again yields a free port number for the agent's control
        // socket.
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        List cmd = new ArrayList();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(Arrays.asList(agentArgs(port)));
        cmd.addAll(Arrays.asList(new String[] {"-cp", classes.getPath(), "app.Main", "60000"}));
        Process app = new ProcessBuilder(cmd).directory(root).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(app.getInputStream()));
            // Reading these two lines waits until main has run the Calc calls and is sleeping, so
            // the agent has counts to save.
            assertEquals("pos pos 6", out.readLine());
            assertEquals("waiting", out.readLine());
            // The third slot holds the command and is filled in before each call; lowercase works
            // because ControlClient uppercases it.
            String[] client = {"127.0.0.1", String.valueOf(port), null};

            client[2] = "save";
            ControlClient.main(client);
            File first = awaitArchives(1)[0];
            assertTrue(read(first).getCoverageMap().containsKey("app.Calc"));

            client[2] = "RESET";
            ControlClient.main(client);
            // UDP gives no acknowledgement, so the pause gives the agent time to apply RESET
            // before SAVE arrives.
            Thread.sleep(1000);
            client[2] = "SAVE";
            ControlClient.main(client);
            CoverageArchive afterReset = read(awaitArchives(2)[1]);
            assertTrue(afterReset.verify());
            // After the reset no class has counts, so the second archive's map is empty.
            assertTrue(afterReset.getCoverageMap().isEmpty());

            client[2] = "shutdown";
            ControlClient.main(client);
            // SHUTDOWN exits the JVM with status 0, and the exit hook then writes a third archive.
            assertTrue(app.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, app.exitValue());
            awaitArchives(3);
        } finally {
            // Kills the child if it is still running, so a failed assertion leaves no process
            // behind.
            app.destroyForcibly();
        }
    }
}
