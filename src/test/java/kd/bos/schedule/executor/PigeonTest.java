/*
 * Sends four 400 ms jobs in pigeon mode with a single worker thread. The first two are expected to
 * go from READY straight to COMPLETED. The third shows SCHEDULED after READY, once the full pool
 * has refused it, and still completes later. All four run, never two at once.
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

/** Pigeon mode: no ready queue; a full pool gives the message back to the MQ. */
public class PigeonTest {

	@Test
	public void jobsGoReadyThenCompletedAndThoseTheFullPoolRefusedRunLater() {
		System.setProperty("Schedule.pigeon", "true");
		System.setProperty(ExecutorService.SCHEDULE_EXECUTOR_NUMOFWORKTHREAD_KEY, "1");
		new ExecutorService().start();
		for (int i = 1; i <= 4; i++) {
			send(message(MessageType.BIZJOB, "60" + i, RecordingTask.class.getName(), Map.of("value", i, "sleepMillis", 400)));
		}
		assertEquals(List.of("READY", "COMPLETED"), awaitStatus("601", "COMPLETED"));
		assertEquals(List.of("READY", "COMPLETED"), awaitStatus("602", "COMPLETED"));
		assertEquals(List.of("READY", "SCHEDULED"), awaitStatus("603", "COMPLETED").subList(0, 2));
		awaitStatus("604", "COMPLETED");
		assertEquals(4, RecordingTask.runs.size());
		// maxRunning is static and is not reset here, so this 1 also covers any earlier runs in
		// the same JVM.
		assertEquals(1, RecordingTask.maxRunning.get());
	}
}
