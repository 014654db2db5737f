package com.lanvebex.plmtestauto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * TestautoServlet's init parameters. TestautoBundle's settings are static for the JVM, and this
 * class has one of its own (surefire's reuseForks is off).
 */
class TestautoServletInitTest {

	/**
	 * writes the scenario with a modification time later than the one it had
	 */
	private static void write(File file, String body) throws Exception {
		// lastModified is 0 for a file that does not exist yet.
		long previous = file.lastModified();
		Files.writeString(file.toPath(), "@url /page\n@method GET\n" + body + "\n");
		// At least 2000 ms past the previous time, so writes made within the same second still get
		// distinct, increasing times.
		file.setLastModified(Math.max(previous + 2000, System.currentTimeMillis()));
	}

	@Test
	void setsSubPathFolderPreloadAndReload() throws Exception {
		// Under the root of the test classpath. The servers below are given "scenarioPath" /init.
		File folder = new File(new File(TestautoServletInitTest.class.getResource("/").toURI()), "init");
		folder.mkdirs();
		File file = new File(folder, "edit.testauto");
		write(file, "first");

		Server server = TestautoServletTest.start("/mock/*", Map.of("path", "/mock", "scenarioPath", "/init", "loadAllScenario", "true"));
		try {
			// the servlet's init runs at its first request, here one that names no scenario
			TestautoServletTest.send(server, "GET", "/mock/", null);
			// reload is off: the scenario stays as it was loaded at init
			write(file, "second");
			assertEquals("first\n", TestautoServletTest.send(server, "GET", "/mock/page", null, "X-odtname", "edit").body());
		} finally {
			server.stop();
		}

		// A new servlet reads the file afresh, so it first serves what the last write left,
		// "second".
		server = TestautoServletTest.start("/mock/*", Map.of("path", "/mock", "scenarioPath", "/init", "reloadOnTheFly", "true"));
		try {
			assertEquals("second\n", TestautoServletTest.send(server, "GET", "/mock/page", null, "X-odtname", "edit").body());
			write(file, "third");
			assertEquals("third\n", TestautoServletTest.send(server, "GET", "/mock/page", null, "X-odtname", "edit").body());
		} finally {
			server.stop();
		}
	}
}
