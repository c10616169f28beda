// Stand-in for the platform's script project settings: debug info when system property script.autodebug is true.
package kd.bos.script;

public class ProjectInitializerManager {
	public static boolean getEngineAutoDebug(String scriptPath) {
		return Boolean.getBoolean("script.autodebug");
	}
}
