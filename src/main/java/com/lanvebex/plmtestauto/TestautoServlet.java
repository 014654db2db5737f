/*
 * Servlet that answers every HTTP method from a scenario chosen by the request. init reads its
 * prefix and scenario folder from servlet parameters, and the full-load and reload modes from
 * servlet or context parameters, storing them in static settings. service strips the servlet's
 * prefix from the URI, picks the scenario name, and hands the request to a new TestautoBundle.
 */
package com.lanvebex.plmtestauto;

import com.lanvebex.plmsecurity.util.Logger;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class TestautoServlet extends HttpServlet {
	private static final Logger _log                      = Logger.getLogger(TestautoServlet.class);
	private static final String TESTAUTO_SCENARIO_HEADER_NAME = "X-odtname";
	private static final String TESTAUTO_SCENARIO_PARAM_NAME  = "odtname";
	private static       String _subPath                  = "/testauto";

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		_log.info("init");
		String value;
		if ((value = config.getInitParameter("path")) != null) {
			_subPath = value;
		}
		_log.debug("sub path: \"{}\"", _subPath);
		// The scenario path is set before the optional full load below, which reads files from
		// that path.
		if ((value = config.getInitParameter("scenarioPath")) != null) {
			TestautoBundle.setScenarioBundlePath(value);
			_log.debug("scenario path: \"{}\"", value);
		}
		// The value is read, from the servlet parameter first and then the context parameter. "true"
		// loads every scenario file at start, so that a broken one is reported in the log.
		if ((value = config.getInitParameter("loadAllScenario")) == null) {
			value = config.getServletContext().getInitParameter("TestautoServlet.loadAllScenario");
		}
		if ((value != null) && value.equalsIgnoreCase("true")) {
			TestautoBundle.loadAllScenario();
		}
		if ((value = config.getInitParameter("reloadOnTheFly")) == null) {
			value = config.getServletContext().getInitParameter("TestautoServlet.reloadOnTheFly");
		}
		if ((value != null) && value.equalsIgnoreCase("true")) {
			_log.debug("reload on the fly mode");
			TestautoBundle.setReloadOnTheFly();
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String requestUri = req.getRequestURI();
		// Only a URI equal to the prefix or followed by a slash is stripped: with context /app and
		// sub path /testauto, /app/testauto/items/1 becomes /items/1 and /app/testauto becomes
		// empty, while /app/testautoX is kept whole.
		String contextRoot = req.getContextPath()+_subPath;
		_log.debug("testauto({}?{})", requestUri, req.getQueryString());
		if (requestUri.equals(contextRoot) || requestUri.startsWith(contextRoot + "/")) {
			requestUri = requestUri.substring(contextRoot.length());
		}
		String requestMethod = req.getMethod();
		// The header wins over the odtname parameter; with neither, the default scenario is used.
		String scenarioName = req.getHeader(TESTAUTO_SCENARIO_HEADER_NAME);
		if ((scenarioName == null) || scenarioName.isEmpty())
			scenarioName = req.getParameter(TESTAUTO_SCENARIO_PARAM_NAME);
		if ((scenarioName == null) || scenarioName.isEmpty()) {
			scenarioName = TestautoBundle.TESTAUTO_SCENARIO_DEFAULT;
		}
		try {
			new TestautoBundle(scenarioName).respond(req, resp, requestMethod, requestUri);
		} catch (Exception e) {
			_log.error("Testauto raised exception", e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Testauto raised exception " + e.getMessage());
		}
	}
}
