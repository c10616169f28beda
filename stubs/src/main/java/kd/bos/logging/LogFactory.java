// Stand-in for the platform's log factory: slf4j loggers.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {
	public static Log getLog(String name) {
		return new Log(LoggerFactory.getLogger(name));
	}

	public static Log getLog(Class<?> cls) {
		return getLog(cls.getName());
	}
}
