/*
 * Listens under a ZooKeeper path for child nodes, each holding a MessageInfo JSON, and passes
 * every one to the ExecutorService singleton with no acker. The child is deleted before parsing,
 * so a body that fails to parse is removed all the same.
 */
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.zk.ActiveKeyValueStore;

/**
 * ZooKeeper 消息模式的广播消息消费者：监听路径下写入的每个子节点都是一条 MessageInfo JSON
 */
public class BroadcastMessageCustomer {
	private static final Log log = LogFactory.getLog(BroadcastMessageCustomer.class);

	public void addBroadcastListener(String path) {
		ActiveKeyValueStore store = ActiveKeyValueStore.create();
		store.watchChildren(path, (child, data) -> {
			store.delete(child);
			MessageInfo message = JSON.parseObject(data, MessageInfo.class);
			log.info("Schedule***从ZooKeeper中接收到广播消息：{}", message);
			ExecutorService.getInstance().processMessage(message, null);
		});
	}
}
