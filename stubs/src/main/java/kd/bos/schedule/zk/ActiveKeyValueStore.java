// Stand-in for the cluster's ZooKeeper: one in-memory tree of nodes a JVM, with child watches.
package kd.bos.schedule.zk;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;

import kd.bos.schedule.api.ExecutorServerInfo;

public class ActiveKeyValueStore {
	private static final Map<String, String> nodes = new ConcurrentSkipListMap<>();
	private static final Map<String, List<BiConsumer<String, String>>> childWatches = new ConcurrentHashMap<>();
	private TreeMap<String, Integer> exeServerMap = new TreeMap<>();

	public static ActiveKeyValueStore create() {
		return new ActiveKeyValueStore();
	}

	public void write(String path, String data) {
		nodes.put(path, data);
		String parent = path.substring(0, path.lastIndexOf('/'));
		for (BiConsumer<String, String> watch : childWatches.getOrDefault(parent, List.of())) {
			watch.accept(path, data);
		}
	}

	public String read(String path) {
		return nodes.get(path);
	}

	public void delete(String path) {
		nodes.remove(path);
	}

	/** Calls the watch with the path and data of every child written under the path from now on. */
	public void watchChildren(String path, BiConsumer<String, String> watch) {
		childWatches.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(watch);
	}

	public void initAppIdExeServerMap(String appId) {
		String parent = ZkConfig.getExecutorServerPath() + "/";
		TreeMap<String, Integer> map = new TreeMap<>();
		for (Map.Entry<String, String> node : nodes.entrySet()) {
			String name = node.getKey().startsWith(parent) ? node.getKey().substring(parent.length()) : "/";
			if (!name.contains("/")) {
				ExecutorServerInfo info = JSON.parseObject(node.getValue(), ExecutorServerInfo.class);
				List<String> appIds = JSON.parseArray(info.getDetail().get("appids"), String.class);
				if (appIds == null || appIds.isEmpty() || appIds.contains(appId)) {
					map.put(name, map.size());
				}
			}
		}
		exeServerMap = map;
	}

	public TreeMap<String, Integer> getExeServerMap() {
		return exeServerMap;
	}
}
