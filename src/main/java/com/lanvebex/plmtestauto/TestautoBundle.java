/*
 * Serves canned HTTP responses described by scenario files. Constructing a bundle looks the
 * scenario up by name in a static cache shared by all requests, parsing its classpath file on
 * first use or, in reload mode, when the file's timestamp has moved. Parsing turns each @url block
 * into a request indexed under each method it lists, holding condition blocks with a status,
 * headers and body. respond merges the request's headers, cookies and parameters into one
 * attribute map, matches method and path, and takes the first accepting condition from the
 * scenario, then its direct includes, then the default scenario.
 */
package com.lanvebex.plmtestauto;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmtestauto.condition.IConditionnedObject;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class TestautoBundle {
	public static final String TESTAUTO_SCENARIO_DEFAULT = "default";
	public static final String HEADER_COOKIES            = "Cookie";

	private static final Logger                          _log        = Logger.getLogger(TestautoBundle.class);
	/**
	 * Cache keyed by requested name and also the lock for every load; a name with no file of its
	 * own is cached with the default file's content under that name.
	 */
	private static final HashMap<String, TestautoScenario>        _scenarii                = new HashMap<String, TestautoScenario>();
	private static String                                             _scenarioBundlePath      = "/vplm/testauto";
	private static boolean                                            _bReloadOnTheFly            = false;
	/**
	 * Last-resort scenario for respond, loaded once outside the cache, so reload mode never
	 * refreshes it.
	 */
	private static volatile TestautoScenario                          _defaultScenario         = null;
	
	public static void setScenarioBundlePath(String path) { _scenarioBundlePath = path; }
	
	/**
	 * upon receiving request, check for file update and reload scenario
	 */
	public static void setReloadOnTheFly() { _bReloadOnTheFly = true; }

	/**
	 * loads every scenario file of the bundle path into the cache, as a first request would, so
	 * that a broken file is reported at start. The bundle path must be a directory on the classpath.
	 */
	public static void loadAllScenario() {
		URL url = TestautoBundle.class.getResource(_scenarioBundlePath);
		File[] files = null;
		try {
			if (url != null) files = new File(url.toURI()).listFiles();
		} catch (Exception e) {
			// not a folder on disk, such as one inside a jar: files stays null
		}
		if (files == null) {
			_log.error("Could not list scenario folder [{}]", _scenarioBundlePath);
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (!name.endsWith(".testauto")) continue;
			try {
				// Building a bundle parses and caches the file under its name without extension,
				// e.g. orders.testauto as orders; a file that fails is logged and the loop goes
				// on.
				new TestautoBundle(name.substring(0, name.length() - ".testauto".length()));
			} catch (RuntimeException e) {
				_log.error("Could not load scenario file [{}]", name, e);
			}
		}
	}
	
	// scenario is structured like so:
	// @url <url>
	// @method <methods>							GET and/or POST
	// @condition <test>
	// @header <name> <value>
	// any other line                               appended to the static-content body
	
	private String getBundleName(String scenario) {
		return _scenarioBundlePath + "/" + scenario + ".testauto";
	}
	
	public TestautoBundle(String scenario) {
		this(scenario, true);
	}
	
	private TestautoBundle(String scenario, boolean throwException) {
		// The lock is held through the whole parse, nested @include loads included, so other
		// requests wait meanwhile; it is reentrant, which lets those nested constructors take it
		// again.
		synchronized(_scenarii) {
			_scenario = _scenarii.get(scenario);
			if (_scenario == null) {
				_scenario = loadScenario(scenario, throwException);
				_scenarii.put(scenario, _scenario);
			} else if (_bReloadOnTheFly) {
				// check for update
				if (!_scenario.isUpToDate()) {
					// The stale entry is replaced by a new object; bundles already holding the old
					// one keep it, and scenarios that included it keep the old reference until
					// they are reparsed themselves.
					_log.trace("reload scenario [{}]", scenario);
					_scenarii.remove(scenario);
					_scenario = loadScenario(scenario, throwException);
					_scenarii.put(scenario, _scenario);
				}
			}
		}
	}
	public TestautoScenario getScenario() {
		return _scenario;
	}
	
	private TestautoScenario loadScenario(String scenario, boolean throwException) {
		TestautoScenario tas = new TestautoScenario(scenario);
		URL url = null;
		if (scenario != null) {
			url = getClass().getResource(getBundleName(scenario));
		}
		// A missing file falls back to default.testauto, but the scenario keeps the requested
		// name, which then shows in logs and in the response header.
		if (url == null && !TESTAUTO_SCENARIO_DEFAULT.equals(scenario)) {
			url = getClass().getResource(getBundleName(TESTAUTO_SCENARIO_DEFAULT));
		}
		
		if (url == null) {
			_log.error("Could not find bundle for scenario [{}]", scenario);
			if (throwException) throw new RuntimeException("Could not find bundle for scenario: " + scenario);
			return tas;
		}

		try {
			URLConnection con = url.openConnection();
			
			tas.setScenarioFileInfos(url, con.getLastModified());
			BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 400*1024);
			try {
				int nbLine = 0;
				String line;
				TestautoScenarioRequest request = null;
				TestautoScenarioCondition condition = null;
				for (;;){
					// Counted before the read, so nbLine is the 1-based number of the line just
					// read.
					++nbLine;
					line = r.readLine();
					if (line == null) break;
					// skip comments
					if (line.startsWith("//")) continue;
					// Directives match by prefix, except @default, which must be the whole line;
					// @url also drops the current condition so the next lines open one in the new
					// block.
					if (line.startsWith("@url")) {
						String requestUrl = line.substring(4).trim();
						_log.trace("scenario [{}] line {}: url {}", scenario, nbLine, requestUrl);
						// The request is not indexed here; only an @method line makes it
						// reachable, under that method and this URL.
						request = tas.addRequestUrl(requestUrl);
						condition = null;
					} else if (line.startsWith("@include")) {
						String include = line.substring(8).trim();
						try {
							_log.trace("scenario [{}] line {}: including [{}] scenario", scenario, nbLine, include);
							// Goes through the cache like any request; it raises only when neither
							// the named file nor the default exists, and then the include is
							// skipped.
							tas.addInclude(new TestautoBundle(include).getScenario());
						} catch (RuntimeException e) {
							_log.error("scenario [{}] line {}: cannot include [{}] scenario", scenario, nbLine, include);
						} 
					} else if (line.startsWith("@method")) {
						if (request == null) continue;
						String method = line.substring(7).trim();
						// "*" means GET and POST only. "GET, PUT" is split on commas, and each
						// token is trimmed.
						if ("*".equals(method)) {
							request.addMethod("GET", tas);
							request.addMethod("POST", tas);
						} else if (method.indexOf(",") < 0) {
							// only one method
							request.addMethod(method, tas);
						} else {
							StringTokenizer st = new StringTokenizer(method, ",");
							while (st.hasMoreElements()) {
								request.addMethod(st.nextToken().trim(), tas);
							}
						}
					} else if (line.startsWith("@condition")) {
						if (request == null) continue;
						// Text that fails to parse still adds a condition, one that never matches.
						condition = request.addCondition(line.substring(10).trim(), nbLine);
					} else if (line.equals("@default")) {
						if (request == null) continue;
						// A null test accepts every request, so @default hides any condition
						// written after it in the same block.
						condition = request.addCondition(null, nbLine);
					} else if (line.startsWith("@error")) {
						if (request == null) continue;
						if (condition == null) {
							condition = request.addCondition(null, nbLine);
						}
						String c = line.substring(6).trim();
						String code = "500";
						String err = "";
						// Split at the first space: "@error 404 Not here" gives 404 with "Not
						// here", "@error 503" gives 503 with an empty message, and a bare "@error"
						// or a non-numeric code gives 500.
						int i = c.indexOf(" ");
						if (i < 0) {
							code = c;
						} else {
							code = c.substring(0, i);
							err = c.substring(i+1);
						}
						if (code.isEmpty()) code = "500";
						int ncode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
						try {
							ncode = Integer.parseInt(code);
						} catch (Exception e) {
							_log.error("scenario [{}] line {}: invalid number '{}'", scenario, nbLine, code);
						}
						condition.setStatus(ncode, err);
					} else if (line.startsWith("@ok")) {
						if (request == null) continue;
						if (condition == null) {
							condition = request.addCondition(null, nbLine);
						}
						condition.setStatus(HttpServletResponse.SC_OK, null);
					} else if (line.startsWith("@header")) {
						if (request == null) continue;
						if (condition == null) {
							condition = request.addCondition(null, nbLine);
						}
						String c = line.substring(7).trim();
						String key = "";
						String val = "";
						// Split at the first space, so the value keeps any later spaces; a
						// repeated name in one condition keeps the last value.
						int i = c.indexOf(" ");
						if (i < 0) {
							_log.error("scenario [{}] line {}: header '{}' is supposed to have a value", scenario, nbLine, c);
						} else {
							key = c.substring(0, i);
							val = c.substring(i+1);
							condition.addHeader(key, val);
						}
					} else {
						if (request == null) continue;
						if (condition == null) {
							condition = request.addCondition(null, nbLine);
						}
						condition.addBody(line + "\n");
					}
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			_log.error("Could not load scenario", e);
			if (throwException) throw new RuntimeException("Could not load scenario: " + scenario, e);
		}
		
		return tas;
	}
	 
	/**
	 * Searches the given scenario alone, not its includes, and returns the first accepting
	 * condition or null.
	 */
	private TestautoScenarioCondition findScenarioCondition(IConditionnedObject object, TestautoScenario tas, String method, String requestUri) {
		TestautoScenarioCondition condition = null;
		TestautoScenarioRequest request = tas.getRequest(method, requestUri);
		if (request == null) {
			_log.debug("Cannot find scenario for odt [{}] url [{}]", tas.getName(), requestUri);
		} else {
			// find matching condition in scenario, with @param conditions
			condition = request.findCondition(object);
			if (condition == null) {
				_log.debug("Cannot find matching condition for odt [{}] scenario", tas.getName());
			}
		}
		return condition;
	}
	
	private TestautoScenario _scenario;
	
	/**
	 * Parameters are added last, so one overwrites a cookie or header of the same name, and a
	 * cookie overwrites a header.
	 */
	public void respond(HttpServletRequest req, HttpServletResponse resp, String method, String requestUri) throws IOException {
		// find matching url, method, then conditions
		TestautoScenario.ConditionnedObject object = new TestautoScenario.ConditionnedObject();
		Enumeration<String> headerNames = req.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String hname = headerNames.nextElement();
			// The raw Cookie header is skipped since each cookie is added by name below; other
			// headers contribute only their first value.
			if (HEADER_COOKIES.equalsIgnoreCase(hname)) continue;
			object.addAttribute(hname, req.getHeader(hname));
		}
		Cookie cookies[] = req.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				object.addAttribute(cookie.getName(), cookie.getValue());
			}
		}
		
		// add params
		Enumeration<String> parameterNames = req.getParameterNames();
		while (parameterNames.hasMoreElements()) {
			String name = parameterNames.nextElement();
			object.addAttribute(name, req.getParameter(name));
		}
		TestautoScenario tas = _scenario;
		TestautoScenarioCondition condition = findScenarioCondition(object, tas, method, requestUri);
		if (condition == null) {
			// Includes of includes are not searched; the first direct include with a match wins.
			Vector<TestautoScenario> includes = _scenario.getIncludes();
			if (includes.size() > 0) {
				// try included scenario
				_log.debug("did not find matching condition in scenario [{}] : trying includes", _scenario.getName());
				for (TestautoScenario include : includes) {
					tas = include;
					condition = findScenarioCondition(object, tas, method, requestUri);
					if (condition != null) break;
				}
				
			}
			if (condition == null) {
				// Double-checked under the cache lock; the volatile field lets other threads see
				// the scenario only once fully built.
				if (_defaultScenario == null) {
					synchronized(_scenarii) {
						if (_defaultScenario == null) _defaultScenario = loadScenario(TESTAUTO_SCENARIO_DEFAULT, false);
					}
				}
				if (_defaultScenario != null) {
					_log.debug("did not find matching condition in scenario [{}] : trying default", _scenario.getName());
					tas = _defaultScenario;
					condition = findScenarioCondition(object, tas, method, requestUri);
				}
			}
		}
		if (condition == null) {
			_log.error("Could not find matching condition for odt {} scenario", _scenario.getName());
			resp.addHeader("X-testauto-response", "FAILED/404/Could not find matching scenario condition for url " + requestUri + " in odt " + _scenario.getName());
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Could not find matching condition");
			return;
		}
		int code = condition.getCode();
		_log.debug("returning code {}", code);
		// Names the scenario that actually answered, which may be an include or the default, with
		// the condition's line and text.
		resp.addHeader("X-testauto-response", "SUCCESS/" + code + "/matching scenario condition [" + tas.getName() + ":line " + condition.getLine() + ":" + condition.toString() + "] for url " + requestUri + " in odt " + _scenario.getName());
		
		Iterator<Map.Entry<String, String>> headers = condition.getHeaders().entrySet().iterator();
		while (headers.hasNext()) {
			Map.Entry<String, String> header = headers.next();
			String key = header.getKey();
			String val = header.getValue();
			_log.debug("returning header [{}] = {}", key, val);
			resp.addHeader(key, val);
		}
		// A status other than 200 goes out through sendError with the condition's message, and the
		// body lines are not written.
		if (code != HttpServletResponse.SC_OK) {
			_log.debug("returning error message [{}]", condition.getErrorMessage());
			resp.sendError(code, condition.getErrorMessage());
			return;
		}
		String body = condition.getBody();
		_log.debug("returning body [{}]", body);
		
		PrintWriter pw = resp.getWriter();
		try {
			pw.print(body);
		} finally {
			pw.close();
		}
	}

}
