/*
 * Turns on the consumer's server status check and uses system properties to mark this instance,
 * me, as ERROR and another as HEALTHY. It shifts Joda time 31 minutes ahead so that the next
 * message triggers a check. With a healthy peer the consumer is expected to sleep, then deny; once
 * no peer is healthy it acks and the job runs.
 */
package kd.bos.schedule.executor;

import static kd.bos.schedule.executor.ExecutorTestSupport.awaitStatus;
import static kd.bos.schedule.executor.ExecutorTestSupport.message;
import static kd.bos.schedule.executor.ExecutorTestSupport.params;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.joda.time.DateTimeUtils;
import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.executor.ExecutorTestSupport.RecordingAcker;

/** The consumer's health check, made 30 minutes after the last one. */
public class HealthCheckTest {

	@Test
	public void unhealthyNodeDeniesWhileAnotherIsHealthyAndRunsWhenNoneIs() throws Exception {
		System.setProperty("Schedule.checkServerStatus", "true");
		System.setProperty("instance.id", "me");
		System.setProperty("health.me", "ERROR");
		System.setProperty("health.other", "HEALTHY");
		new ExecutorService().start();
		SchExecutorMessageCustomer consumer = new SchExecutorMessageCustomer();
		DateTimeUtils.setCurrentMillisOffset(31 * 60 * 1000L);
		RecordingAcker acker = new RecordingAcker();
		String body = SerializationUtils.toJsonString(message(MessageType.BIZJOB, "301", RecordingTask.class.getName(), params(1)));

		Thread consuming = new Thread(() -> consumer.onMessage(body, "m-1", false, acker));
		consuming.start();
		// Waiting for TIMED_WAITING and then interrupting cuts the sleep short, so the test does
		// not wait it out; the deny must still follow.
		ExecutorTestSupport.await(() -> consuming.getState() == Thread.State.TIMED_WAITING, "the 3-minute sleep");
		consuming.interrupt();
		consuming.join();
		assertEquals(List.of("m-1"), acker.denied);
		assertEquals(List.of(), acker.acked);

		System.clearProperty("health.other");
		consumer.onMessage(body, "m-2", true, acker);
		assertEquals(List.of("m-2"), acker.acked);
		awaitStatus("301", "COMPLETED");
	}
}
