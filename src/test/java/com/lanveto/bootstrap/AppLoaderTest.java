/*
 * Runs the bootstrap loader in this JVM against a local HTTP server that acts as its document
 * base. Each test checks what the loader leaves behind: the system properties set by the served
 * app, the documentbase.txt written into the folder named by the path property, and the class
 * loader that defined the app. startServer gives each test a fresh server and temporary folder,
 * and stopServer clears the properties a run may set, so one test's run does not affect the next.
 * One test starts a child JVM, because an environment variable can't be set in this one.
 */
package com.lanveto.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.HeadlessException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the loader through BootstrapLoader.main against a server on 127.0.0.1 that serves the
 * apps "served" and "desktop" from one jar, compiled here so that its class is not on the test
 * classpath.
 */
public class AppLoaderTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private HttpServer server;
	private String documentBase;
	private Path path;

	@Before
	public void startServer() throws IOException {
		byte[] jar = servedJar();
		// Port 0 lets the system pick a free port, which is read back for documentBase below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/bootstrap", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			// Only the exact queries app=served and app=desktop count as served apps; anything
			// else, such as app=unknown, gets 404 unless it is ping.
			boolean served = query.matches("app=(served|desktop)");
			// Only a GET gets the jar body, so a HEAD request gets the status and the Class and
			// Method headers alone.
			boolean sendJar = served && "GET".equals(exchange.getRequestMethod());
			exchange.getResponseHeaders().set("Class", "Served");
			exchange.getResponseHeaders().set("Method", "main");
			// A length of -1 tells HttpServer that no body follows, which holds for ping, HEAD and
			// 404 answers.
			exchange.sendResponseHeaders(served || "ping".equals(query) ? 200 : 404, sendJar ? jar.length : -1);
			if (sendJar)
				exchange.getResponseBody().write(jar);
			exchange.close();
		});
		server.start();
		documentBase = "127.0.0.1:" + server.getAddress().getPort();
		path = temporaryFolder.getRoot().toPath().resolve("connection");
		// The connection folder does not exist yet; the loader is expected to create it and write
		// documentbase.txt there, and unknownAppIsNotRetried checks that it stays absent.
		System.setProperty("path", path.toString());
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Clears properties that the loader, the served app or startServer may have set.
		for (String key : new String[] {"app", "documentbase", "path", "served"})
			System.clearProperty(key);
	}

	@Test(timeout = 20000)
	public void launchesServedApp() throws Exception {
		BootstrapLoader.main("app=served", "documentbase=" + documentBase);

		// Served joins its arguments with single spaces, so this shows that the loader passed both
		// arguments on unchanged.
		assertEquals("app=served documentbase=" + documentBase, System.getProperty("served"));
		assertEquals("http://" + documentBase + "/", new String(Files.readAllBytes(path.resolve("documentbase.txt")), StandardCharsets.UTF_8));
		// Served is not on the test classpath, so finding BootstrapLoader.classLoader as its
		// defining loader shows that the class came from the downloaded jar.
		assertSame(BootstrapLoader.classLoader, Class.forName("Served", false, BootstrapLoader.classLoader).getClassLoader());
	}

	@Test(timeout = 20000)
	public void secondStartReadsDocumentBaseFromPath() {
		BootstrapLoader.main("app=served", "documentbase=" + documentBase);
		// With the property cleared, the second start has no argument or property and must read
		// the base from the documentbase.txt that the first start wrote.
		System.clearProperty("documentbase");
		System.clearProperty("served");

		BootstrapLoader.main("app=served");

		assertEquals("app=served", System.getProperty("served"));
	}

	@Test(timeout = 20000)
	public void unknownAppIsNotRetried() {
		BootstrapLoader.main("app=unknown", "documentbase=" + documentBase);

		assertNull(System.getProperty("served"));
		// A 404 leaves no connection folder behind.
		assertFalse(Files.exists(path));
	}

	@Test(timeout = 20000)
	public void desktopLaunchesDefaultConnectionWithoutAsking() throws Exception {
		String userHome = System.getProperty("user.home");
		Path home = temporaryFolder.newFolder("home").toPath();
		System.setProperty("user.home", home.toString());
		Path connection;
		try {
			// Without default.txt the selection dialog is asked for, and has no screen here. It has
			// made the empty server-connections folder that DesktopLoader names under user.home.
			assertThrows(HeadlessException.class, () -> BootstrapLoader.main("app=desktop"));
			Path connections;
			try (Stream<Path> folders = Files.walk(home)) {
				// Files.walk also yields home itself, which is no longer empty, so the folder with
				// no entries is the one that the dialog attempt made.
				connections = folders.filter(folder -> Files.isDirectory(folder) && folder.toFile().list().length == 0).findFirst().get();
			}
			// A subfolder holding documentbase.txt is a saved connection, and default.txt names
			// it, so the next start picks it instead of asking.
			connection = Files.createDirectory(connections.resolve("saved"));
			Files.write(connection.resolve("documentbase.txt"), ("http://" + documentBase + "/\n").getBytes(StandardCharsets.UTF_8));
			Files.write(connections.resolve("default.txt"), "saved".getBytes(StandardCharsets.UTF_8));

			BootstrapLoader.main("app=desktop");
		} finally {
			// user.home is restored even when an assertion fails.
			System.setProperty("user.home", userHome);
		}

		assertEquals("app=desktop", System.getProperty("served"));
		// The loader points the path property at the chosen connection folder.
		assertEquals(connection.toString(), System.getProperty("path"));
	}

	@Test(timeout = 20000)
	public void environmentVariableGivesDocumentBaseWhenNothingElseDoes() throws Exception {
		// A child JVM, as the variable can't be set here; its name is the one DocumentBase holds.
		Field variable = DocumentBase.class.getDeclaredField("ENVIRONMENT_DOC_BASE");
		variable.setAccessible(true);
		ProcessBuilder child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dpath=" + path, BootstrapLoader.class.getName(), "app=served");
		child.environment().put((String) variable.get(null), "http://" + documentBase + "/");

		// inheritIO shows the child's output in the test log; exit code 0 means the child ran to
		// the end.
		assertEquals(0, child.inheritIO().start().waitFor());
		assertEquals("http://" + documentBase + "/", new String(Files.readAllBytes(path.resolve("documentbase.txt")), StandardCharsets.UTF_8));
	}

	@Test
	public void noDocumentBaseAnywhereFails() {
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> BootstrapLoader.main("app=served"));
		// The message is passed as the assertion text, so it is shown when the prefix does not
		// match.
		assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to find Document Base!"));
	}

	/**
	 * Compiles the served app, which records its arguments in the "served" property, into a jar.
	 */
	private byte[] servedJar() throws IOException {
		Path source = temporaryFolder.newFolder("source").toPath().resolve("Served.java");
		Files.write(source, ("public class Served { public static void main(String[] args) {"
				+ " System.setProperty(\"served\", String.join(\" \", args)); } }").getBytes(StandardCharsets.UTF_8));
		// With no output folder given, the compiler writes Served.class beside the source, where
		// it is read back below; a return of 0 means it compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar)) {
			// The class sits at the jar root in the default package, which matches the Class
			// header "Served".
			out.putNextEntry(new JarEntry("Served.class"));
			out.write(Files.readAllBytes(source.resolveSibling("Served.class")));
		}
		return jar.toByteArray();
	}
}
