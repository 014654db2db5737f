package com.lanvebex.plmsecurity.util;

import org.slf4j.LoggerFactory;

/**
 * The maker's logger, with only the members plmtestauto calls. It hands on to SLF4J, which
 * fills the "{}" placeholders and logs the stack trace of a trailing Throwable.
 */
public class Logger {
	/**
	 * Set once per instance; only getLogger creates one, as a new wrapper on each call.
	 */
	private final org.slf4j.Logger _logger;

	private Logger(org.slf4j.Logger logger) { _logger = logger; }

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(LoggerFactory.getLogger(clazz));
	}

	public void trace(String message, Object... args) { _logger.trace(message, args); }
	public void debug(String message, Object... args) { _logger.debug(message, args); }
	public void info(String message, Object... args) { _logger.info(message, args); }
	public void error(String message, Object... args) { _logger.error(message, args); }
}
