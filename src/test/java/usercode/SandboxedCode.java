package usercode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.function.Function;

/**
 * Stands for user code under test: AgPolicyTest loads it with its own class loader,
 * so it gets no static permissions from the application class loader.
 */
public class SandboxedCode implements Function<String, String> {

	static String initTarget;

	public String apply(String command) {
		try {
			if (command.startsWith("read:")) {
				new FileInputStream(command.substring(5)).close();
			} else if (command.startsWith("write:")) {
				new FileOutputStream(command.substring(6)).close();
			} else if (command.startsWith("init:")) {
				// Set before Init is first loaded, since its initializer reads this once; later
				// "init:" calls return the first cached result regardless of path.
				initTarget = command.substring(5);
				return Init.result;
			} else {
				// the check System.exit(3) makes before it exits
				System.getSecurityManager().checkExit(3);
			}
			return "ok";
		} catch (Exception e) {
			// Returns a denial as the exception's simple name, so callers compare strings.
			return e.getClass().getSimpleName();
		}
	}

	/** Runs a write and the exit check from a static initializer. */
	static class Init {
		static String result = new SandboxedCode().apply("write:" + initTarget) + ","
				+ new SandboxedCode().apply("exit");
	}
}
