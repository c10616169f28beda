// Stand-in for the platform's database: only its id generator, unique and increasing within this JVM.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
	private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

	public static long genLongId(String table) {
		return lastId.incrementAndGet();
	}
}
