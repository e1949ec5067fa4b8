/*
 * Integration tests that boot a jPOS Q2 container on a deploy directory and check the answers of
 * its HTTP servers with real requests. Each test starts its own Q2 through startQ2, sends requests
 * through the shared client, and stopQ2 shuts Q2 down after the test. startQ2WithHandler copies
 * the shipped descriptors into a per-test temp directory and adds one more server on port 8081
 * with a chosen handler: a class name or a script file name.
 */
package org.fenvomex.mpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletResponse;

import org.jpos.q2.Q2;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts Q2 on the shipped deploy/ (or a copy of it with one more JettyServer on port 8081) and
 * sends real requests.
 */
class Q2ServiceTest {
	/**
	 * One client is shared by every test; it holds no per-test state.
	 */
	private static final HttpClient client = HttpClient.newHttpClient();

	/**
	 * JUnit gives each test a fresh directory, so a descriptor written by one test never reaches
	 * the next.
	 */
	@TempDir
	Path tempDeploy;

	/**
	 * Null when no container is running; stopQ2 relies on this.
	 */
	private Q2 q2;

	/** A compiled handler, as a user would hand one in by class name. */
	public static class ClassHandler extends Script {
		/**
		 * The binding carries the variables that run reads through getProperty, such as "resp" and
		 * "url".
		 */
		public ClassHandler(Binding binding) {
			super(binding);
		}

		@Override
		public Object run() {
			try {
				((HttpServletResponse) getProperty("resp")).getWriter().print("class " + getProperty("url"));
			} catch (IOException e) {
				// run cannot throw a checked exception, so the write failure is wrapped.
				throw new RuntimeException(e);
			}
			return null;
		}
	}

	@AfterEach
	void stopQ2() {
		// The guard covers a test that failed before starting Q2 and one that already shut it down
		// and cleared the field.
		if (q2 != null) {
			q2.shutdown(true);
		}
	}

	private void startQ2(String deployDir) {
		q2 = new Q2(deployDir);
		q2.start();
		// ready waits up to 30000 ms; if deployment is not done by then, the test fails here.
		assertTrue(q2.ready(30000), "Q2 deployed " + deployDir);
	}

	/** The shipped descriptors plus one more JettyServer on port 8081 with the given handler. */
	private void startQ2WithHandler(String handler) throws IOException {
		try (Stream<Path> shipped = Files.list(Paths.get("deploy"))) {
			// The cast lets a for-each loop walk the stream, which the try-with-resources closes
			// afterwards.
			for (Path descriptor : (Iterable<Path>) shipped::iterator) {
				Files.copy(descriptor, tempDeploy.resolve(descriptor.getFileName()));
			}
		}
		// The handler string goes straight into the XML attribute, so it must hold no quote.
		Files.writeString(tempDeploy.resolve("30_other_jetty.xml"),
				"<other-jetty class='org.fenvomex.mpos.JettyServer' logger='Q2'>"
						+ "<property name='port' value='8081'/>"
						+ "<property name='handler' value='" + handler + "'/></other-jetty>");
		startQ2(tempDeploy.toString());
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String get(String url) throws Exception {
		HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(url)));
		// The URL is the failure message, so a failing call shows which request it was.
		assertEquals(200, response.statusCode(), url);
		return response.body();
	}

	@Test
	void q2StartsJettyOnItsPortAndStopsIt() throws Exception {
		startQ2("deploy");
		get("http://localhost:8080/");
		q2.shutdown(true);
		// Cleared so stopQ2 does not shut the container down a second time.
		q2 = null;
		// With the server stopped, nothing listens on 8080 and the connection is refused.
		assertThrows(ConnectException.class, () -> get("http://localhost:8080/"));
	}

	@Test
	void defaultHandlerAnswersFromEachRequest() throws Exception {
		startQ2("deploy");
		// The expected answer is method, path, then parameters in brackets; here amount=10 and
		// currency=MXN give [amount:10, currency:MXN].
		assertEquals("GET /api/pay [amount:10, currency:MXN]\n",
				get("http://localhost:8080/api/pay?amount=10&currency=MXN"));
		assertEquals("POST /refund [amount:5]\n", send(HttpRequest.newBuilder(URI.create("http://localhost:8080/refund"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("amount=5"))).body());
		// the path is cut at its own place, not where it first appears in "http://localhost..."
		assertEquals("GET / [:]\n", get("http://localhost:8080/"));
		// The percent-encoded space stays encoded in the echoed path.
		assertEquals("GET /pay%20now [:]\n", get("http://localhost:8080/pay%20now"));
	}

	@Test
	void compiledScriptClassHandlerRuns() throws Exception {
		// getName yields the binary name with '$' before the nested class name.
		startQ2WithHandler(ClassHandler.class.getName());
		assertEquals("class /api/pay", get("http://localhost:8081/api/pay"));
	}

	@Test
	void editedScriptAnswersWithItsNewText() throws Exception {
		Path script = Paths.get("script", "ReloadCheck.groovy");
		try {
			Files.writeString(script, "resp.writer.print 'first'");
			startQ2WithHandler("ReloadCheck.groovy");
			assertEquals("first", get("http://localhost:8081/"));
			Files.writeString(script, "resp.writer.print 'second'");
			// The timestamp is moved 2 seconds ahead so the change is seen even where file times
			// are coarse.
			script.toFile().setLastModified(System.currentTimeMillis() + 2000);
			// 200 ms is twice the engine's 100 ms check interval.
			Thread.sleep(200); // the engine checks sources at most every 100 ms
			assertEquals("second", get("http://localhost:8081/"));
		} finally {
			// The script directory holds shipped scripts, so the test file is removed even when an
			// assertion fails.
			Files.deleteIfExists(script);
		}
	}

	@Test
	void missingScriptFallsBackToIndexPage() throws Exception {
		startQ2WithHandler("Missing.groovy");
		assertTrue(get("http://localhost:8081/api/pay").contains("Index page of the web app."));
	}

	@Test
	void unknownHandlerClassFallsBackToIndexPage() throws Exception {
		startQ2WithHandler("org.fenvomex.mpos.NoSuchHandler");
		assertTrue(get("http://localhost:8081/pay").contains("Index page of the web app."));
	}
}
