/*
 * Runs workflow resource balancing with one worker thread and sends four 500 ms workflow jobs. The
 * first two are expected to complete, and the last two end with the skip status
 * SKIP_BY_RESBALREJECT.
 */
package kd.bos.schedule.executor;

import static kd.bos.schedule.executor.ExecutorTestSupport.awaitStatus;
import static kd.bos.schedule.executor.ExecutorTestSupport.message;
import static kd.bos.schedule.executor.ExecutorTestSupport.send;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.schedule.api.MessageType;

/** Workflow resource balance: a workflow job that the full pool refuses is skipped, not redelivered. */
public class WorkflowBalanceTest {

	@Test
	public void workflowJobsTheFullPoolRefusesEndInSkip() throws Exception {
		System.setProperty("resource.balancer.workflow", "true");
		System.setProperty(ExecutorService.SCHEDULE_EXECUTOR_NUMOFWORKTHREAD_KEY, "1");
		new ExecutorService().start();
		for (int i = 1; i <= 4; i++) {
			send(message(MessageType.WorkFlowJOB, "70" + i, RecordingTask.class.getName(), Map.of("value", i, "sleepMillis", 500)));
		}
		List<String> skipped = List.of("READY", "SCHEDULED", "SKIP: SKIP_BY_RESBALREJECT");
		assertEquals(skipped, awaitStatus("703", "SKIP"));
		assertEquals(skipped, awaitStatus("704", "SKIP"));
		assertEquals(List.of("READY", "COMPLETED"), awaitStatus("701", "COMPLETED"));
		assertEquals(List.of("READY", "COMPLETED"), awaitStatus("702", "COMPLETED"));
		// Waits longer than a further run of the refused jobs would take, then checks that only
		// the two accepted jobs ever ran.
		Thread.sleep(1500);
		assertEquals(2, RecordingTask.runs.size());
	}
}
