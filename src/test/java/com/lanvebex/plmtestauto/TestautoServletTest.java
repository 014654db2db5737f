package com.lanvebex.plmtestauto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Real HTTP requests to TestautoServlet in Jetty, for the scenarios in src/test/resources.
 */
class TestautoServletTest {
	private static Server _server;

	/**
	 * starts Jetty on a free loopback port with TestautoServlet mapped as web.xml maps it
	 */
	static Server start(String mapping, Map<String, String> initParameters) throws Exception {
		Server server = new Server();
		// The connector gets no port, so the real one is only known after start, and send reads it
		// from this first and only connector.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		// The init parameters go to the servlet holder before start, so the servlet sees them when
		// it is initialised.
		context.addServlet(TestautoServlet.class, mapping).setInitParameters(initParameters);
		server.setHandler(context);
		server.start();
		return server;
	}

	/**
	 * @param headers name, value, name, value...
	 */
	static HttpResponse<String> send(Server server, String method, String path, String body, String... headers) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.method(method, (body == null) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// Headers come in name/value pairs, so an odd count makes headers[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		// HTTP/1.1 is forced, so the client attempts no h2c upgrade over plain http.
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
		return send(_server, method, path, body, headers);
	}

	private static String testautoResponse(HttpResponse<String> response) {
		// An absent header becomes "", so the startsWith and contains checks fail with their
		// message instead of throwing.
		return response.headers().firstValue("X-testauto-response").orElse("");
	}

	@BeforeAll
	static void startServer() throws Exception {
		_server = start("/testauto/*", Map.of());
	}

	@AfterAll
	static void stopServer() throws Exception {
		_server.stop();
	}

	@Test
	void servesTheChosenScenarioThenItsIncludesThenTheDefault() throws Exception {
		HttpResponse<String> response = send("GET", "/testauto/item", null, "X-odtname", "shop");
		assertEquals(200, response.statusCode());
		assertEquals("item body\n", response.body());
		assertEquals("yes", response.headers().firstValue("X-Shop").orElse(null));
		// The query parameter selects the same scenario as the header.
		assertEquals("item body\n", send("GET", "/testauto/item?odtname=shop", null).body());
		assertEquals(403, send("GET", "/testauto/forbidden", null, "X-odtname", "shop").statusCode());
		assertEquals("from common\n", send("GET", "/testauto/common", null, "X-odtname", "shop").body());
		assertEquals("hello from testauto\n", send("GET", "/testauto/hello", null, "X-odtname", "shop").body());

		response = send("GET", "/testauto/nothing", null, "X-odtname", "shop");
		assertEquals(404, response.statusCode());
		// The header value is passed as the assertion message, so a failure shows what the servlet
		// reported.
		assertTrue(testautoResponse(response).startsWith("FAILED/404/"), testautoResponse(response));

		// an unknown scenario is read from the default bundle, under its own name
		response = send("GET", "/testauto/hello", null, "X-odtname", "nosuch");
		assertEquals("hello from testauto\n", response.body());
		// The body came from the default bundle, yet the report names the requested scenario.
		assertTrue(testautoResponse(response).contains("[nosuch:"), testautoResponse(response));
	}

	@Test
	void parsesMethodErrorAndHeaderLines() throws Exception {
		// "@method *" is GET and POST only
		HttpResponse<String> response = send("GET", "/testauto/star", null, "X-odtname", "shop");
		assertEquals("star\n", response.body());
		assertEquals(200, send("POST", "/testauto/star", null, "X-odtname", "shop").statusCode());
		// PUT is outside "*" and gets the same 404 as a request no scenario answers.
		assertEquals(404, send("PUT", "/testauto/star", null, "X-odtname", "shop").statusCode());
		// "@header X-Lonely" has no value and is dropped
		assertTrue(response.headers().firstValue("X-Lonely").isEmpty());
		// "@error" with no code, or with a code that is no number, answers 500
		for (String url : new String[] {"/testauto/bare-error", "/testauto/word-error"}) {
			response = send("GET", url, null, "X-odtname", "shop");
			assertEquals(500, response.statusCode());
			// A 500 set by @error carries the SUCCESS prefix, unlike the FAILED prefix of the
			// unanswered request above.
			assertTrue(testautoResponse(response).startsWith("SUCCESS/500/"), testautoResponse(response));
		}
	}

	@Test
	void conditionsPickTheVariantOfARequest() throws Exception {
		// "@method GET, POST" answers a POST; its form parameter skips the invalid condition line
		assertEquals("from param\n", send("POST", "/testauto/pick", "choice=param", "X-odtname", "shop",
				"Content-Type", "application/x-www-form-urlencoded").body());
		assertEquals("from header\n", send("GET", "/testauto/pick", null, "X-odtname", "shop", "X-Variant", "header").body());
		// session=abc picks the cookie variant while other=1 below falls to the default, so merely
		// sending a Cookie header is not enough.
		assertEquals("from cookie\n", send("GET", "/testauto/pick", null, "X-odtname", "shop", "Cookie", "session=abc").body());
		// the raw Cookie header is no attribute: "@condition Cookie" does not match it
		assertEquals("from default\n", send("GET", "/testauto/pick", null, "X-odtname", "shop", "Cookie", "other=1").body());
	}
}
