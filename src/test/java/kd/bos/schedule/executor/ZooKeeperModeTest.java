/*
 * Starts one node named zk-node in ZooKeeper message mode for accounts acc1 and acc2, and inspects
 * it through the same key-value store. NAME_ASCENDING runs a_ before b_, and b_ stops the shared
 * service that a_ still needs.
 */
package kd.bos.schedule.executor;

import static kd.bos.schedule.executor.ExecutorTestSupport.awaitStatus;
import static kd.bos.schedule.executor.ExecutorTestSupport.message;
import static kd.bos.schedule.executor.ExecutorTestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.instance.Instance;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

/** ZooKeeper mode: the node's registration in the store, and broadcast listeners in ZooKeeper message mode. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZooKeeperModeTest {
	private static ExecutorService service;
	private static final ActiveKeyValueStore store = ActiveKeyValueStore.create();

	@BeforeClass
	public static void start() {
		System.setProperty("Schedule.messageMode", "ZooKeeper");
		System.setProperty("Schedule.executorServerName", "zk-node");
		// The list holds a blank entry and stray spaces; a_ still expects acc2, the last name, to
		// be listened on.
		System.setProperty("dc.accounts", "acc1, ,acc2");
		System.setProperty("Schedule.selfCheck", "1");
		service = new ExecutorService();
		service.start();
	}

	@Test
	public void a_messageWrittenUnderThisNodesPathRunsOnce() throws Exception {
		// The path is the job root, then the account, the app, this node's name, and one child per
		// message.
		String child = ZkConfig.getJobRootPath() + "/acc2/bos/zk-node/m-1";
		store.write(child, SerializationUtils.toJsonString(message(MessageType.BIZJOB, "501", RecordingTask.class.getName(), params(5))));
		awaitStatus("501", "COMPLETED");
		assertEquals("501 plain 5", RecordingTask.runs.poll());
		// The child must be gone after the run, and no second run may appear within 300 ms, so the
		// message ran exactly once.
		assertNull(store.read(child));
		Thread.sleep(300);
		assertTrue(RecordingTask.runs.isEmpty());
	}

	@Test
	public void b_registrationHoldsTheNodesDetailAndStopRemovesIt() throws Exception {
		String node = ZkConfig.getExecutorServerPath() + "/zk-node";
		ExecutorServerInfo info = JSON.parseObject(store.read(node), ExecutorServerInfo.class);
		assertEquals("zk-node", info.getName());
		assertTrue(info.isStarted());
		Map<String, String> detail = info.getDetail();
		assertEquals(ZkConfig.getHostIpAddress(), detail.get("host"));
		assertEquals(Instance.getInstanceId(), detail.get("instanceid"));
		assertEquals(ZkConfig.getHostIpAddress(), detail.get("rpcIpPort"));
		assertEquals("[]", detail.get("appids"));
		assertEquals("false", detail.get("appsplit"));
		assertEquals("localhost:2181", detail.get("electionserver"));
		assertTrue(detail.get("AccessJobMsgType").contains("WorkFlowJOB"));
		service.stop();
		assertNull(store.read(node));
		// Waiting gives the node's periodic self-check, set low by Schedule.selfCheck at start,
		// time to run; it must not register the stopped node again.
		Thread.sleep(1500);
		assertNull("the daemon registered the stopped node again", store.read(node));
	}
}
