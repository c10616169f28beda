/*
 * Runs a broadcast Java task. It first finds this executor's position among the active executor
 * servers of the job's app and stores that position, with the server count, through ShardingUtil.
 * It then checks that the task implements BroadcastTask and calls it with the stored value from
 * ShardingUtil.getBroadcastVO().
 */
package kd.bos.schedule.executor;

import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

public class BroadJavaTaskHandler extends JavaTaskHandler {

	@Override
	protected void exeTask(RequestContext rc, JobInfo job, Task task) {

		// The broadcast position is stored before the type check, so it is set even when the task
		// is then rejected.
		setBroadcastParam(job);

		if (!(task instanceof BroadcastTask)) {
			throw new KDException(BosErrorCode.cannotLoadBeanClass,
					ResManager.loadKDString("任务类没有实现BroadcastTask接口", "BroadJavaTaskHandler_0", "bos-schedule-executor", new Object[0]));
		}

		((BroadcastTask) task).execute(rc, job.getParams(), ShardingUtil.getBroadcastVO());

	}

	private void setBroadcastParam(JobInfo job) {

		String appId = job.getAppId();
		ActiveKeyValueStore activeKeyValueStore = ActiveKeyValueStore.create();
		//对集群中ACTIVE状态的执行节点进行排序
		activeKeyValueStore.initAppIdExeServerMap(appId);
		//拿到排序后的job执行节点列表，按照名称升序
		TreeMap<String, Integer> exeServerMap = activeKeyValueStore.getExeServerMap();
		String executorServerName = ZkConfig.getExecutorServerName();
		// The map is looked up by this server's name before the size check; on an empty map the
		// lookup just gives null and the next branch returns first.
		Integer index = exeServerMap.get(executorServerName);
		// With no active servers the position and count are both 0, so a task that splits work by
		// count sees zero servers.
		if(exeServerMap.size() == 0) {
			ShardingUtil.setBroadcastVO(new ShardingUtil.BroadcastVO(0, 0));
			return;
		}
		// A server missing from the map is given position 0 along with the real count; with three
		// listed servers that is (0, 3), the same slot as the first listed server.
		if (index == null) {
			ShardingUtil.setBroadcastVO(new ShardingUtil.BroadcastVO(0, exeServerMap.size() ));
		} else {
			ShardingUtil.setBroadcastVO(new ShardingUtil.BroadcastVO(index, exeServerMap.size() ));
		}
		return;
	}
}
