/*
 * Runs its own redis-server on a free loopback port, without saving to disk, started once for the
 * class and destroyed after. It checks that a node started with empty Schedule.zk.hosts records
 * its info in the Redis hash named by the executor server path.
 */
package kd.bos.schedule.executor.redis;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.zk.ZkConfig;
import redis.clients.jedis.Jedis;

/** Redis mode, against a redis-server of the test's own on a free loopback port. */
public class RedisRegistrationTest {
	private static Process redis;
	private static int port;

	@BeforeClass
	public static void startRedis() throws Exception {
		// Opening a socket on port 0 lets the OS pick a free port; closing the socket frees that
		// port for redis-server to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Pings every 50 ms, up to 100 tries, until the server accepts connections.
		for (int i = 0; i < 100; i++) {
			try (Jedis jedis = new Jedis("127.0.0.1", port)) {
				jedis.ping();
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopRedis() {
		redis.destroy();
	}

	@Test
	public void registrationIsWrittenIntoTheRedisHashOfTheExecutorServerPath() {
		System.setProperty("Schedule.zk.hosts", "");
		System.setProperty("Schedule.redis.url", "redis://127.0.0.1:" + port);
		System.setProperty("Schedule.executorServerName", "redis-node");
		new ExecutorService().start();
		try (Jedis jedis = new Jedis("127.0.0.1", port)) {
			ExecutorServerInfo info = JSON.parseObject(jedis.hget(ZkConfig.getExecutorServerPath(), "redis-node"), ExecutorServerInfo.class);
			assertEquals("redis-node", info.getName());
			// With no ZooKeeper hosts set, the election server detail is expected to be empty.
			assertEquals("", info.getDetail().get("electionserver"));
		}
	}
}
