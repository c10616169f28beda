/*
 * Starts a node with two worker threads that accepts only BIZJOB, then sends one REALTIMEJOB and
 * seven 300 ms BIZJOBs. All seven must complete with at most two running at once, and the
 * REALTIMEJOB must leave no status.
 */
package kd.bos.schedule.executor;

import static kd.bos.schedule.executor.ExecutorTestSupport.awaitStatus;
import static kd.bos.schedule.executor.ExecutorTestSupport.message;
import static kd.bos.schedule.executor.ExecutorTestSupport.mq;
import static kd.bos.schedule.executor.ExecutorTestSupport.send;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.schedule.api.MessageType;

/** The worker of a type and the message types the node accepts. */
public class WorkerLimitTest {

	@Test
	public void workerRunsAtMostItsThreadsAtOnceLosesNoneAndSkipsTypesNotAccepted() {
		System.setProperty(ExecutorService.SCHEDULE_EXECUTOR_NUMOFWORKTHREAD_KEY, "2");
		System.setProperty("Schedule.accessJobMsgType", "BIZJOB");
		new ExecutorService().start();
		send(message(MessageType.REALTIMEJOB, "200", RecordingTask.class.getName(), Map.of("value", 0)));
		for (int i = 1; i <= 7; i++) {
			send(message(MessageType.BIZJOB, "20" + i, RecordingTask.class.getName(), Map.of("value", i, "sleepMillis", 300)));
		}
		for (int i = 1; i <= 7; i++) {
			awaitStatus("20" + i, "COMPLETED");
		}
		// Exactly 2: seven 300 ms jobs keep both threads busy, so the cap is reached, not just
		// respected.
		assertEquals(2, RecordingTask.maxRunning.get());
		assertEquals(7, RecordingTask.runs.size());
		assertEquals(List.of(), mq().getStatuses("200"));
	}
}
