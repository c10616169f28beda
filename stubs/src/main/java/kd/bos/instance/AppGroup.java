// Stand-in for the platform's app group of this instance.
package kd.bos.instance;

public class AppGroup {
	public static String getCurAppGroup() {
		return System.getProperty("instance.appGroup");
	}
}
