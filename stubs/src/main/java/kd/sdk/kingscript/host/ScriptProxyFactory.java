// Stand-in for the script host's plug-in loader: runs a classpath script with Rhino and returns the object it evaluates to.
package kd.sdk.kingscript.host;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Wrapper;

public class ScriptProxyFactory {
	@SuppressWarnings("unchecked")
	public static <T> T createPluginProxy(String scriptPath, Predicate<String> autoDebug) throws IOException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try (InputStream in = loader.getResourceAsStream(scriptPath); Context cx = Context.enter()) {
			if (in == null) {
				throw new FileNotFoundException("script not found: " + scriptPath);
			}
			cx.setApplicationClassLoader(loader);
			cx.setLanguageVersion(Context.VERSION_ES6);
			cx.setGeneratingDebug(autoDebug.test(scriptPath));
			String source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Object result = cx.evaluateString(cx.initStandardObjects(), source, scriptPath, 1, null);
			return (T) (result instanceof Wrapper ? ((Wrapper) result).unwrap() : result);
		}
	}
}
