/*
 * Stand-in for an app that the server serves: stubs/serve builds it into sample.jar and
 * desktop.jar. It prints what the bootstrap loader handed on to it.
 */

import java.util.Arrays;

public class SampleApp {

	public static void main(String[] args) {
		System.out.println("SampleApp started: app=" + System.getProperty("app")
				+ " documentbase=" + System.getProperty("documentbase")
				+ " path=" + System.getProperty("path")
				+ " args=" + Arrays.toString(args));
	}
}
