/*
 * Holds one parsed scenario: requests indexed by method and URL, the scenarios it includes, and
 * the file URL and timestamp used to decide whether the cache must reload it. ConditionnedObject
 * is the attribute map that conditions are evaluated against.
 */
package com.lanvebex.plmtestauto;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmtestauto.condition.IConditionnedObject;

import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Vector;

public class TestautoScenario {

	public static final Logger _log = Logger.getLogger(TestautoScenario.class);

	public static class ConditionnedObject implements IConditionnedObject {

		/**
		 * Names are case-sensitive keys; adding a name twice keeps the last value and a missing
		 * name reads as null.
		 */
		private final HashMap<String, String> _attrs = new HashMap<String, String>();

		@Override
		public Object getAttribute(String name) {
			return _attrs.get(name);
		}

		public void addAttribute(String name, String value) {
			_attrs.put(name, value);
		}

	}

	private long                                                   _tsLastModified;
	private String                                                 _name;
	private URL                                                    _url;
	private HashMap<String,TestautoScenarioRequest>                _requests             = new HashMap<String,TestautoScenarioRequest>();
	private Vector<TestautoScenario>                               _include              = new Vector<TestautoScenario>();

	public TestautoScenario(String name) {_tsLastModified = 0; _name = name;}
	public String getName() { return _name; }
	/**
	 * saves information from scenario file before scenario is loaded
	 * stores timestamp
	 */
	public void setScenarioFileInfos(URL url, long tsLastModified) {
		_url = url;
		_tsLastModified = tsLastModified;
	}
	public URL getURL() {
		return _url;
	}
	/**
	 * check if time-stamp was updated
	 * @return true if the scenario file has not changed since it was loaded
	 */
	public boolean isUpToDate() {
		boolean bUpToDate = false;
		try {
			URLConnection con = _url.openConnection();
			long timestamp = con.getLastModified();
			// Stale when the file is newer or when no positive timestamp was recorded; a scenario
			// whose file was never found has no URL, the call throws inside the try and the result
			// is false, so reload mode reparses it on every request.
			bUpToDate = (timestamp <= _tsLastModified) && (_tsLastModified > 0);
			_log.debug("is scenario {} up to date: {}", _name, bUpToDate);
		} catch (Exception e) {
			_log.error("Could not determine last modification date for scenario {}", _name);
		}
		return bUpToDate;
	}

	/**
	 * @url
	 * @param url
	 */
	public TestautoScenarioRequest addRequestUrl(String url) {
		// The new request is not stored yet; addMethod on the request registers it through
		// addRequestReference.
		return new TestautoScenarioRequest(url);
	}
	public TestautoScenarioRequest getRequest(String httpMethod, String url) {
		return _requests.get(httpMethod + " " + url);
	}
	public void addRequestReference(String method, String url, TestautoScenarioRequest request) {
		// Keyed as method, space, URL, e.g. "GET /items"; a second block for the same method and
		// URL replaces the first.
		_requests.put(method + " " + url, request);
	}
	public void addInclude(TestautoScenario scenario) {
		_include.add(scenario);
	}
	/**
	 * @return all included scenario
	 */
	public Vector<TestautoScenario> getIncludes() { return _include; }
}
