// Stand-in for the platform's logger: hands each call on to slf4j.
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {
	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void debug(String msg, Object... args) {
		logger.debug(msg, args);
	}

	public void info(String msg, Object... args) {
		logger.info(msg, args);
	}

	public void warn(String msg, Object... args) {
		logger.warn(msg, args);
	}

	public void error(String msg, Object... args) {
		logger.error(msg, args);
	}

	public void error(Throwable t) {
		logger.error(String.valueOf(t), t);
	}
}
