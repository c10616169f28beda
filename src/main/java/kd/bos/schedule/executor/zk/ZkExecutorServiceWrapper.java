/*
 * Writes the executor server's info as JSON to a node named after this server under the executor
 * server path. It uses the store held by the ExecutorService rather than creating one.
 */
package kd.bos.schedule.executor.zk;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.ExecutorServiceWrapper;
import kd.bos.schedule.zk.ZkConfig;

/**
 * 执行服务器信息登记到 ZooKeeper，节点在 stop 时删除
 */
public class ZkExecutorServiceWrapper extends ExecutorServiceWrapper {

	public ZkExecutorServiceWrapper(ExecutorService executorService) {
		super(executorService);
	}

	@Override
	public void register(ExecutorServerInfo executorServerInfo) {
		String path = ZkConfig.getExecutorServerPath() + "/" + ZkConfig.getExecutorServerName();
		executorService.getStore().write(path, SerializationUtils.toJsonString(executorServerInfo));
	}
}
