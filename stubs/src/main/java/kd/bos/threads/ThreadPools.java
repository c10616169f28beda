// Stand-in for the platform's thread pools: a named daemon thread a call.
package kd.bos.threads;

public class ThreadPools {
	public static void executeOnce(String name, Runnable runnable) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}
}
