/*
 * Starts BootstrapLoader.main in a child JVM with the stop command, then checks its exit code and
 * its merged output, both with and without an app argument.
 */
package com.lanveto.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Scanner;

import org.junit.Test;

public class BootstrapLoaderTest {

	@Test
	public void stopCommandExitsCleanly() throws Exception {
		Process process = startMain("stop", "app=sample");
		// Reading all output before waitFor keeps the child from stalling on a full pipe.
		String output = readAll(process);
		assertEquals(0, process.waitFor());
		assertTrue(output, output.contains("Stopping..."));
	}

	@Test
	public void stopWithoutAppFailsToFindAppName() throws Exception {
		Process process = startMain("stop");
		String output = readAll(process);
		assertEquals(1, process.waitFor());
		assertTrue(output, output.contains("Failed to find app name!"));
	}

	/**
	 * Runs the real main in a child JVM, because the stop command ends the JVM with System.exit.
	 */
	private static Process startMain(String... args) throws IOException {
		// Four fixed entries come before the arguments: the java binary, -cp, this test's
		// classpath and the main class.
		String[] command = new String[4 + args.length];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = BootstrapLoader.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		// Merging stderr into stdout lets the checks find messages printed to either stream.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	private static String readAll(Process process) {
		try (Scanner scanner = new Scanner(process.getInputStream(), StandardCharsets.UTF_8.name())) {
			// The \A delimiter matches only at the start of input, so next returns the whole
			// stream, and an empty stream gives an empty string.
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}
}
