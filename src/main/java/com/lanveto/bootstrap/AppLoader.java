package com.lanveto.bootstrap;

import com.lanveto.bootstrap.environment.Environment;
import com.lanveto.bootstrap.utils.DocumentBase;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Attempts to launch a Java application served from the document base. The
 * class and method to invoke are named by the "Class" and "Method" headers of
 * the server's bootstrap response; the method is public static and takes a
 * String array (String[]).
 * <p>
 * The document base is read from the arguments or the environment, where an
 * argument has the format <code>property=value</code>.
 * </p>
 *
 */
public class AppLoader {

	protected final Environment environment;

	public AppLoader(Environment environment) {
		this.environment = environment;
	}

	public void load(String... args) {
		// ensureProperties throws if no document base is found
		setJcePolicy();
		ensureProperties(args);
		killCertificateRequirement(); // ignore ssl certificates

		while (testDocumentBaseReturningConnectionFailed(environment.getProperty("documentbase")))
			wait(10);

		makeSureTempFolderExists();

		while (attemptLaunchReturningShouldRetry(args))
			wait(30);
	}

	private void setJcePolicy() {
		try {
			Security.setProperty("crypto.policy", "unlimited");
		} catch (SecurityException e) {
			System.err.println("Failed to set Java Cryptography Extension polity to unlimited");
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @return the path to the newly created directory, or null if unable to for any reason.
	 */
	private Path createNewConnectionDirectoryAndDocumentbaseTxtFile() {
		try {
			Path newConnectionDirectory =  Files.createDirectories(Paths.get(environment.getProperty("path")));
			Path newDocumentBaseFile = Files.createFile(newConnectionDirectory.resolve("documentbase.txt"));
			String documentBase = environment.getProperty("documentbase");
			Files.write(newDocumentBaseFile, DocumentBase.bless(documentBase).getBytes());
			return newConnectionDirectory;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Overridable method for subclasses to ensure properties are properly set.
	 * 
	 * @param args
	 *            command line string array.
	 */
	protected void ensureProperties(String... args) {
		String documentBase = new com.lanveto.bootstrap.DocumentBase(environment).findDocumentBase(args);
		System.out.println("documentbase: " + documentBase);

		if (documentBase == null)
			throw new IllegalStateException("Failed to find Document Base! Please set the property: documentbase=http://localhost:9080/");

		environment.setProperty("documentbase", documentBase);
	}

	/**
	 * Pauses execution of the current thread for the number of seconds
	 * specified.
	 * 
	 * @param seconds
	 *            - number of seconds to pause
	 */
	protected void wait(int seconds) {
		try {
			System.err.println("Waiting " + seconds + " seconds...");
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks to see if we can connect to documentbase.
	 * 
	 * @return true if it fails and false otherwise.
	 */
	protected boolean testDocumentBaseReturningConnectionFailed(String documentBase) {
		try {
			URL url = new URL(documentBase+"bootstrap?ping");
			System.out.println("Testing document base: " + url);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout((int)TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
			int responseCode = connection.getResponseCode();
			return responseCode != HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Ensures that the tempory directory exists. If it doesn't, then it's created.
	 */
	protected void makeSureTempFolderExists() {
		try {
			Files.createDirectories(Paths.get(environment.getProperty("java.io.tmpdir")));
		} catch (IOException e) {
			System.err.println("Failed to create tempdir");
			e.printStackTrace();
		}
	}

	/**
	 * Performs an http request of the document base to the resource
	 * "bootstrap?app=appname". If successful, the class named by the response
	 * is loaded from that URL and the method named by the response is invoked
	 * with the passed in arguments.
	 * 
	 * @param args
	 *            arguments passed to the bootstrap method
	 * @return true if the startup failed and a retry should be performed,
	 *         false otherwise.
	 */
	protected boolean attemptLaunchReturningShouldRetry(String... args) {
		String documentBase = environment.getProperty("documentbase");
		String app = environment.getProperty("app");

		try {
			URL url = new URL(documentBase+"bootstrap?app="+app);
			System.out.println("Bootstrap Request: " + url);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("HEAD");

			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				System.err.println("Invalid Response code: code=" + connection.getResponseCode() + " url=" + url);
				return false;
			}

			// If the connection directory doesn't exist, create it with a new documentbase.txt
			if(Files.notExists(Paths.get(environment.getProperty("path"))))
				createNewConnectionDirectoryAndDocumentbaseTxtFile();

			String className = connection.getHeaderField("Class");
			String methodName = connection.getHeaderField("Method");

			ClassLoader classLoader = URLClassLoader.newInstance(new URL[] {url});
			BootstrapLoader.classLoader = classLoader;


			Class<?> clazz = Class.forName(className, true, classLoader);
			Method method = clazz.getMethod(methodName, new Class<?>[] {args.getClass()});

			System.out.println();
			System.out.println("Starting bootstrap: " + method);
			System.out.println();
			method.invoke(null, new Object[] { args });
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			System.err.println("Failed to load jar!!!");
			e.printStackTrace();
			return true;
		} catch (IllegalAccessException | IllegalArgumentException e) {
			System.err.println("Jar did not have the correct method!");
			e.printStackTrace();
			System.err.println("Will not retry startup!");
			return false;
		} catch (InvocationTargetException e) {
			System.err.println("Main bootstrap method threw an exception...");
			e.printStackTrace();
			System.err.println("Will not retry startup!");
			return false;
		} catch (Throwable e) {
			System.err.println("Failed to bootstrap for unknown reason...");
			e.printStackTrace();
			return true;
		}

		return false;
	}

	public static void killCertificateRequirement() {
		killCertificateRequirement(null);
	}

	public static void killCertificateRequirement(URLConnection connection) {
		if(connection instanceof HttpsURLConnection)
			killCertificateRequirement((HttpsURLConnection)connection);
	}

	public static void killCertificateRequirement(HttpsURLConnection connection) {
		try {
			// Create a trust manager that does not validate certificate chains
			TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
				@Override
				public void checkClientTrusted(X509Certificate[] certs, String authType) {}
				@Override
				public void checkServerTrusted(X509Certificate[] certs, String authType) {}
			}
			};

			// Install the all-trusting trust manager
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			// Set the SSLFactory to this new custom instance.
			if(connection != null)
				connection.setSSLSocketFactory(sc.getSocketFactory());
			else
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			HostnameVerifier hostnameVerifier = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession sslSession) {
					return true;
				}
			};

			if(connection != null)
				connection.setHostnameVerifier(hostnameVerifier);
			else
				HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
