// Stand-in for the platform's string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return s != null && !s.trim().isEmpty();
	}

	public static String join(Object[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			sb.append(sb.length() == 0 ? "" : separator).append(item);
		}
		return sb.toString();
	}
}
