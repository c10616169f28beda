// Stand-in for the platform's cluster health monitor: each instance's level is system property health.<instanceId>.
package kd.bos.mservice.monitor.healthmanage.cluster;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.HealthLevel;

public class ClusterHealth {
	private static final String PREFIX = "health.";

	public static int getHealth(String instanceId) {
		return HealthLevel.valueOf(System.getProperty(PREFIX + instanceId, "HEALTHY")).getLevel();
	}

	public static Map<String, Map<Integer, AtomicInteger>> getClusterApplicationHealth() {
		Map<Integer, AtomicInteger> levels = new HashMap<>();
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith(PREFIX)) {
				levels.computeIfAbsent(getHealth(name.substring(PREFIX.length())), k -> new AtomicInteger()).incrementAndGet();
			}
		}
		Map<String, Map<Integer, AtomicInteger>> apps = new HashMap<>();
		apps.put(Instance.getAppName(), levels);
		return apps;
	}
}
