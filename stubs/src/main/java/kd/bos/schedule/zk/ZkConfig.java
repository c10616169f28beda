// Stand-in for the schedule's configuration: Java system properties, read each time they are asked for.
package kd.bos.schedule.zk;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.instance.Instance;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ScheduleDeployMode;

public class ZkConfig {
	public static String getHosts() {
		return System.getProperty("Schedule.zk.hosts", "localhost:2181");
	}

	public static boolean isSupportZk() {
		return StringUtils.isNotBlank(getHosts());
	}

	public static String getMessageMode() {
		return System.getProperty("Schedule.messageMode", "MQ");
	}

	public static boolean isPigeon() {
		return Boolean.getBoolean("Schedule.pigeon");
	}

	public static ScheduleDeployMode getDeployMode() {
		return ScheduleDeployMode.valueOf(System.getProperty("Schedule.deployMode", "ALL"));
	}

	public static int getSelfCheck() {
		return Integer.getInteger("Schedule.selfCheck", 5);
	}

	public static String getExecutorServerName() {
		return System.getProperty("Schedule.executorServerName", Instance.getInstanceId());
	}

	public static String getJobRootPath() {
		return System.getProperty("Schedule.zk.rootPath", "/schedule") + "/job";
	}

	public static String getExecutorServerPath() {
		return System.getProperty("Schedule.zk.rootPath", "/schedule") + "/executor";
	}

	public static List<MessageType> getAccessJobMsgType() {
		String types = System.getProperty("Schedule.accessJobMsgType");
		if (StringUtils.isEmpty(types)) {
			return Arrays.asList(MessageType.values());
		}
		List<MessageType> list = new ArrayList<>();
		for (String type : types.split(",")) {
			list.add(MessageType.valueOf(type.trim()));
		}
		return list;
	}

	public static String isCheckServerStatusStr() {
		return System.getProperty("Schedule.checkServerStatus");
	}

	public static int getMaxNumOfWorkThread(MessageType messageType) {
		return Integer.getInteger("Schedule.Executor.NumOfWorkThread", 10);
	}

	public static String getHostIpAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}
}
