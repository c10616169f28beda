/*
 * Stores the server info as JSON in a Redis hash, so a later register under the same server name
 * overwrites the earlier value. The URL comes from the Schedule.redis.url property, defaulting to
 * a local server on port 6379, and every register opens and closes its own connection.
 */
package kd.bos.schedule.executor.redis;

import java.net.URI;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.ExecutorServiceWrapper;
import kd.bos.schedule.zk.ZkConfig;
import redis.clients.jedis.Jedis;

/**
 * 执行服务器信息登记到 Redis：hash 为执行服务器路径，field 为执行服务器名称
 */
public class RedisExecutorServiceWrapper extends ExecutorServiceWrapper {

	public RedisExecutorServiceWrapper(ExecutorService executorService) {
		super(executorService);
	}

	@Override
	public void register(ExecutorServerInfo executorServerInfo) {
		URI url = URI.create(System.getProperty("Schedule.redis.url", "redis://localhost:6379"));
		try (Jedis jedis = new Jedis(url)) {
			jedis.hset(ZkConfig.getExecutorServerPath(), ZkConfig.getExecutorServerName(),
					SerializationUtils.toJsonString(executorServerInfo));
		}
	}
}
