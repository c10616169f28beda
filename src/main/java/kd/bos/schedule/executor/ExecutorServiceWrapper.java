/*
 * Base for the ways an executor server records its info. Subclasses implement register and reach
 * the owning ExecutorService through the shared field, and getName gives the subclass's class
 * name.
 */
package kd.bos.schedule.executor;

import kd.bos.schedule.api.ExecutorServerInfo;

/**
 * 执行服务登记方式（ZooKeeper 或 Redis）
 */
public abstract class ExecutorServiceWrapper {

	protected final ExecutorService executorService;

	public ExecutorServiceWrapper(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public String getName() {
		return getClass().getName();
	}

	/**
	 * 登记执行服务器信息
	 */
	public abstract void register(ExecutorServerInfo executorServerInfo);
}
