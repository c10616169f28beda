// Stand-in for the script host's path format: a.b.Hello is the classpath script a/b/Hello.js.
package kd.sdk.kingscript.lib;

public class ScriptPathFormat {
	public static String format(String name) {
		return name.trim().replace('.', '/') + ".js";
	}
}
