/*
 * Starts one executor in MQ mode for the whole class and sends jobs through its MQObjectFactory.
 * It then checks the lines RecordingTask queued and the status trail the factory keeps per task
 * id. Because the service is shared, each test uses its own task ids so statuses never cross
 * between tests.
 */
package kd.bos.schedule.executor;

import static kd.bos.schedule.executor.ExecutorTestSupport.awaitStatus;
import static kd.bos.schedule.executor.ExecutorTestSupport.message;
import static kd.bos.schedule.executor.ExecutorTestSupport.params;
import static kd.bos.schedule.executor.ExecutorTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.executor.ExecutorTestSupport.RecordingAcker;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

/** Jobs through a started executor in MQ message mode. */
public class ExecutorServiceTest {
	private static final String TASK = RecordingTask.class.getName();

	@BeforeClass
	public static void start() {
		// With aaa-node and zzz-node registered later, this name sorts between them, which matches
		// the expected broadcast index 1 of 3.
		System.setProperty("Schedule.executorServerName", "mmm-node");
		new ExecutorService().start();
	}

	@Before
	public void clearRuns() {
		RecordingTask.runs.clear();
		RecordingTask.Plain.lastTaskId = null;
	}

	/**
	 * Waits up to 15 seconds and returns null on timeout, so the assertEquals that follows fails
	 * instead of hanging.
	 */
	private static String nextRun() throws InterruptedException {
		return RecordingTask.runs.poll(15, TimeUnit.SECONDS);
	}

	@Test
	public void javaJobRunsWithParamsAndTaskId() throws Exception {
		send(message(MessageType.BIZJOB, "101", TASK, params(7)));
		assertEquals("101 plain 7", nextRun());
		assertEquals(List.of("COMPLETED"), awaitStatus("101", "COMPLETED"));
	}

	@Test
	public void shardingTasksGetTheirShardOtherTasksRunPlain() throws Exception {
		MessageInfo sharded = message(MessageType.REALTIMEJOB, "111", TASK, params(1));
		// SHARDINGTASK routing with a sharding task class passes the shard param to the
		// three-argument execute. A class that is only a Task falls back to plain execute, as 112
		// expects.
		sharded.fetchJobInfo().setRouteMode(RouteMode.SHARDINGTASK);
		sharded.fetchJobInfo().setShardingParam("part-2");
		send(sharded);
		assertEquals("111 sharding part-2 1", nextRun());
		MessageInfo notSharding = message(MessageType.REALTIMEJOB, "112", RecordingTask.Plain.class.getName(), params(2));
		notSharding.fetchJobInfo().setRouteMode(RouteMode.SHARDINGTASK);
		send(notSharding);
		assertEquals("112 plain 2", nextRun());
	}

	@Test
	public void failingJobsEndInFailedAndTheNextRuns() throws Exception {
		// Four ways to fail before running: no class name, an abstract class, a ks job with no
		// script, and a ks job naming an unknown script. Job 125 then shows the worker still runs
		// jobs.
		send(message(MessageType.BIZJOB, "121", null, params(1)));
		send(message(MessageType.BIZJOB, "122", RecordingTask.Abstract.class.getName(), params(2)));
		MessageInfo noScript = message(MessageType.BIZJOB, "123", null, params(3));
		noScript.fetchJobInfo().setTaskType("ks");
		MessageInfo missingScript = message(MessageType.BIZJOB, "124", "scripts.Missing", params(4));
		missingScript.fetchJobInfo().setTaskType("ks");
		send(noScript);
		send(missingScript);
		assertTrue(awaitStatus("121", "FAILED").get(0).contains("TASK_NAME_EMPTY"));
		assertTrue(awaitStatus("122", "FAILED").get(0).contains("TASK_CLASS_INIT_FAILED"));
		assertTrue(awaitStatus("123", "FAILED").get(0).contains("TASK_NAME_EMPTY"));
		assertTrue(awaitStatus("124", "FAILED").get(0).contains("TASK_CLASS_INIT_FAILED"));
		send(message(MessageType.BIZJOB, "125", TASK, params(5)));
		awaitStatus("125", "COMPLETED");
	}

	@Test
	public void bodyThatIsNoMessageIsAckedAndDropped() {
		RecordingAcker acker = new RecordingAcker();
		// The id must appear only among the acks; an empty deny list shows the body was not handed
		// back.
		new SchExecutorMessageCustomer().onMessage("not a message", "m-1", false, acker);
		assertEquals(List.of("m-1"), acker.acked);
		assertEquals(List.of(), acker.denied);
	}

	@Test
	public void ksScriptJobRunsTheScriptWithItsParams() throws Exception {
		MessageInfo ks = message(MessageType.BIZJOB, "131", "scripts.Doubler", params(21));
		ks.fetchJobInfo().setTaskType("ks");
		send(ks);
		// The script is expected to double the value, 21 giving 42, and report itself as a ks run.
		assertEquals("131 ks 42", nextRun());
		awaitStatus("131", "COMPLETED");
	}

	@Test
	public void broadcastJobGetsItsShardAmongTheAppsExecutorsAndANewTaskId() throws Exception {
		MessageInfo broadcast = message(MessageType.BROADCASTJOB, "141", TASK, params(1));
		broadcast.fetchJobInfo().setRouteMode(RouteMode.SHARDINGBROADCAST);
		send(broadcast);
		String run = nextRun();
		// With only this node registered the run gets index 0 of 1, and it runs under a freshly
		// made task id, not 141.
		assertTrue(run, run.endsWith(" broadcast 0/1 1"));
		assertNotEquals("141", run.split(" ")[0]);
		awaitStatus(run.split(" ")[0], "COMPLETED");

		// aaa-node with an empty app list and zzz-node for bos count as executors of app bos,
		// while other-app-node serves only fi and is left out, giving index 1 of 3.
		registerOtherExecutor("aaa-node", "[]");
		registerOtherExecutor("zzz-node", "[\"bos\"]");
		registerOtherExecutor("other-app-node", "[\"fi\"]");
		send(broadcast);
		run = nextRun();
		assertTrue(run, run.endsWith(" broadcast 1/3 1"));

		MessageInfo notBroadcast = message(MessageType.BROADCASTJOB, "142", RecordingTask.Plain.class.getName(), params(2));
		notBroadcast.fetchJobInfo().setRouteMode(RouteMode.SHARDINGBROADCAST);
		send(notBroadcast);
		// Plain records its task id when it is created, which is the only way to learn the
		// generated id of a broadcast run that fails because Plain is not a BroadcastTask.
		ExecutorTestSupport.await(() -> RecordingTask.Plain.lastTaskId != null, "the task to be created");
		assertTrue(awaitStatus(RecordingTask.Plain.lastTaskId, "FAILED").get(0).contains("cannotLoadBeanClass"));

		// Without SHARDINGBROADCAST routing, a BROADCASTJOB keeps its task id and runs plain.
		send(message(MessageType.BROADCASTJOB, "143", TASK, params(3)));
		assertEquals("143 plain 3", nextRun());
	}

	private static void registerOtherExecutor(String name, String appIds) {
		ExecutorServerInfo info = new ExecutorServerInfo();
		info.setName(name);
		info.setDetail(java.util.Map.of("appids", appIds));
		ActiveKeyValueStore.create().write(ZkConfig.getExecutorServerPath() + "/" + name, SerializationUtils.toJsonString(info));
	}

	@Test
	public void classAndInstanceHandlersOfOneTypeEachRunTheMessage() throws Exception {
		List<String> instanceRuns = new CopyOnWriteArrayList<>();
		BizJobHandler instanceHandler = new BizJobHandler() {
			@Override
			public void execute(RequestContext rc, MessageInfo message, JobInfo job) {
				instanceRuns.add(message.getTaskId());
			}
		};
		// An instance handler must not replace the built-in handling: both the task and this
		// handler must see 161. Unregistering in finally keeps the handler off the shared service.
		ExecutorService.getInstance().registHandler(MessageType.REALTIMEJOB, instanceHandler);
		try {
			send(message(MessageType.REALTIMEJOB, "161", TASK, params(6)));
			assertEquals("161 plain 6", nextRun());
			ExecutorTestSupport.await(() -> instanceRuns.equals(List.of("161")), "the instance handler to run");
		} finally {
			ExecutorService.getInstance().unRegistHandler(MessageType.REALTIMEJOB, instanceHandler);
		}
	}

	@Test
	public void workflowJobWithoutResourceBalanceRunsThroughTheWorkflowHandler() throws Exception {
		send(message(MessageType.WorkFlowJOB, "151", TASK, params(5)));
		assertEquals("151 plain 5", nextRun());
		awaitStatus("151", "COMPLETED");
	}
}
