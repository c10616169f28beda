// Stand-in for the platform's thread life-cycle hooks: the runnable runs as it is.
package kd.bos.thread;

public class ThreadLifeCycleManager {
	public static Runnable wrapRunnable(Runnable runnable) {
		return runnable;
	}
}
