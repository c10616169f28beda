/*
 * Checks a node started with Schedule.deployMode DISABLE. It must neither register nor report
 * started, and both ways in, the MQ consumer and processMessage, must deny messages; the consumer
 * denies only after waiting the configured init wait time. Setting the property to ALL while the
 * service runs must make it register and start by itself within the await timeout.
 */
package kd.bos.schedule.executor;

import static kd.bos.schedule.executor.ExecutorTestSupport.message;
import static kd.bos.schedule.executor.ExecutorTestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.executor.ExecutorTestSupport.RecordingAcker;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

/** A node that may not run jobs yet: nothing registers and nothing is consumed until it may. */
public class DisabledNodeTest {

	@Test
	public void disabledNodeRefusesWorkUntilItIsAllowed() {
		System.setProperty("Schedule.deployMode", "DISABLE");
		System.setProperty("Schedule.selfCheck", "1");
		// A 300 ms init wait; the timing assertion after onMessage checks that the consumer waited
		// at least this long before denying.
		System.setProperty("schedule.executor.initwaittime", "300");
		ExecutorService service = new ExecutorService();
		service.start();
		String node = ZkConfig.getExecutorServerPath() + "/" + ZkConfig.getExecutorServerName();
		assertNull(ActiveKeyValueStore.create().read(node));
		assertFalse(service.isStarted());

		MessageInfo message = message(MessageType.BIZJOB, "401", RecordingTask.class.getName(), params(1));
		RecordingAcker acker = new RecordingAcker();
		long begin = System.currentTimeMillis();
		new SchExecutorMessageCustomer().onMessage(SerializationUtils.toJsonString(message), "m-1", false, acker);
		assertTrue(System.currentTimeMillis() - begin >= 300);
		assertEquals(List.of("m-1"), acker.denied);

		message.setMessageMQId("m-2");
		service.processMessage(message, acker);
		assertEquals(List.of("m-1", "m-2"), acker.denied);

		// No restart is done; the running service is expected to pick up the changed property on
		// its own.
		System.setProperty("Schedule.deployMode", "ALL");
		ExecutorTestSupport.await(() -> ActiveKeyValueStore.create().read(node) != null, "the node to register");
		assertTrue(service.isStarted());
	}
}
