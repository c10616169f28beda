// Stand-in for the platform's description of this instance: Java system properties.
package kd.bos.instance;

public class Instance {
	public static String getInstanceId() {
		return System.getProperty("instance.id", "instance-" + ProcessHandle.current().pid());
	}

	public static String getAppName() {
		return System.getProperty("instance.appName", "bos");
	}

	public static String[] getAppIds() {
		String appIds = System.getProperty("instance.appIds");
		return appIds == null || appIds.trim().isEmpty() ? null : appIds.trim().split("\\s*,\\s*");
	}

	public static boolean isAppSplit() {
		return Boolean.getBoolean("instance.appSplit");
	}
}
