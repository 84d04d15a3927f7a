package com.lanveto.bootstrap;

import com.lanveto.bootstrap.environment.Environment;
import com.lanveto.bootstrap.environment.SystemEnvironment;

import javax.swing.UIManager;

public class BootstrapLoader {

	private static final Environment environment = new SystemEnvironment();
	public static ClassLoader classLoader;

	public static void main(String... args) {
		System.out.println("[bootstrap-loader]");

		//Make things at least a little nice-looking if possible
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable t) {
			t.printStackTrace();
		}

		ensureAppProperty(args);

		for(String arg : args)
			System.out.println("arg: " + arg);

		if(isStopServiceCommand(args)) {
			System.out.println("Stopping...");
			System.exit(0);
		} else {
			System.out.println("Starting...");

			//desktop
			String app = environment.getProperty("app");
			if("desktop".equals(app))
				new DesktopLoader(environment).load(args);
			else
				new AppLoader(environment).load(args);
		}
	}

	/**
	 * Reads the app name from the arguments or the environment and stores it
	 * as the "app" property.
	 *
	 * @param args
	 *            command line arguments
	 * @throws IllegalStateException
	 *             if no app name is found
	 */
	private static void ensureAppProperty(String[] args) {
		String app = environment.getArgOrProperty("app", args);
		System.out.println("app: " + app);

		if (app == null)
			throw new IllegalStateException("Failed to find app name! Please set the property: app=<app-name>");

		environment.setProperty("app", app);
	}

	private static boolean isStopServiceCommand(String... args) {
		return (args.length > 0) && "stop".equals(args[0]);
	}
}
