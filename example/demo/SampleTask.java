// A sample Java task for every Java job kind: sums the job's "numbers" for its "name", waiting "sleepMillis" first.
package demo;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.ShardingTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.api.Task;

/**
 * Implements all three task interfaces, so one class serves plain, sharding and broadcast jobs.
 * Each execute variant only builds a suffix naming its shard or broadcast slot and hands it to
 * run.
 */
public class SampleTask implements Task, ShardingTask, BroadcastTask {
	private String taskId;

	@Override
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	@Override
	public void setMessageHandle(MessageHandler handler) {
	}

	@Override
	public void execute(RequestContext rc, Map<String, Object> params) {
		run(params, "");
	}

	@Override
	public void execute(RequestContext rc, Map<String, Object> params, String shardingParam) {
		run(params, ", shard " + shardingParam);
	}

	@Override
	public void execute(RequestContext rc, Map<String, Object> params, ShardingUtil.BroadcastVO vo) {
		run(params, ", broadcast index " + vo.getIndex() + " of " + vo.getTotal());
	}

	/**
	 * Reads params as given. sleepMillis must be a Number and numbers a List of Numbers, or a
	 * ClassCastException ends the run. A missing numbers list prints sum = 0.
	 */
	private void run(Map<String, Object> params, String where) {
		try {
			Thread.sleep(((Number) params.getOrDefault("sleepMillis", 0)).longValue());
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller still sees it; the sum is printed all the
			// same.
			Thread.currentThread().interrupt();
		}
		long sum = 0;
		for (Object n : (List<?>) params.getOrDefault("numbers", List.of())) {
			sum += ((Number) n).longValue();
		}
		System.out.println("SampleTask task " + taskId + where + ": " + params.get("name") + " sum = " + sum);
	}
}
