/*
 * Consumes schedule messages from MQ and feeds them, through a local ready queue per message type,
 * to worker threads that dispatch them to the executor's message watcher. onMessage first hands
 * the message to the pigeon or workflow consumer when those modes apply. Otherwise it waits for
 * the executor to start, parses the message, checks node health and enqueues the message. It acks
 * only once the message is queued, and denies it for redelivery when the node is unready,
 * unhealthy or the queue stays full. One Work thread per message type is started lazily and drains
 * its queue while running tasks stay under the configured limit.
 */
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.resource.balancer.Configs;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.MessageWatcher;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleTypeNextEnums;
import kd.bos.schedule.message.ReadyTasks;
import kd.bos.schedule.message.RunningTasks;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.schedule.utils.ScheduleSortUtils;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPools;

import org.joda.time.DateTime;

public class SchExecutorMessageCustomer implements MessageConsumer {
	private static final Log log = LogFactory.getLog(SchExecutorMessageCustomer.class);
	/**
	 * Message watcher taken from the started executor service. It stays null until the executor
	 * reports started, and it is shared by every instance and every Work thread.
	 */
	private static AtomicReference<MessageWatcher> customer = new AtomicReference<MessageWatcher>(null);
	/**
	 * Milliseconds to sleep before a not-ready message is denied. It is parsed with
	 * Integer.parseInt and defaults to 5000.
	 */
	private static String waitTime = System.getProperty("schedule.executor.initwaittime", "5000");
	// 10mins
	private static long retryTime = 10 * 60 * 1000l;

	/**
	 * Used as a concurrent set of message types whose worker has already been started.
	 */
	private static final Map<MessageType, MessageType> workInitMap = new ConcurrentHashMap<>(8);

	/**
	 * Interval handed to ScheduleSortUtils.isAfterSomeMinutes to decide when a healthy node
	 * rechecks its status.
	 */
	private static final int checkServerTimeInterval = 30;

	/**
	 * Time of the last health check; it is per instance, not static.
	 */
	private DateTime checkServerTime = DateTime.now();

	/**
	 * Cached result of the last health check; while false, it is recomputed on every message.
	 */
	private boolean isHealth = true;

	@Override
	public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {

		// In pigeon mode a fresh pigeon consumer handles the whole message, bypassing the local
		// ready queue.
		if (ZkConfig.isPigeon()) {
			SchPigeonExecutorMessageCustomer customer = new SchPigeonExecutorMessageCustomer();
			customer.onMessage(body, messageId, resend, acker);
			return;
		}
		// 客户端接收到消息速度
		long beginReceiveMessageTime = System.currentTimeMillis();
		// When the executor is not ready, ensureReadyToCustom has already slept, and the message
		// is denied so MQ can redeliver it.
		if (ensureReadyToCustom()) {
			MessageInfo message;
			try {
				message = JSON.parseObject((String) body, MessageInfo.class);

				// Workflow messages go to the workflow consumer only when workflow resource
				// balancing is enabled; that consumer parses the body again itself.
				if (MessageType.WorkFlowJOB == message.getMessageType() && Configs.isWorkFlowResourceBalanceEnable()) {
					SchWorkflowExecutorMessageCustomer customer = new SchWorkflowExecutorMessageCustomer();
					customer.onMessage(body, messageId, resend, acker);
					return;
				}

				reSetServerStatus();

				// An unhealthy node blocks this consuming thread for 3 minutes, then denies the
				// message so it can be redelivered.
				if (!isHealth) {
					log.error("Schedule***当前节点不健康，调度服务暂不消费消息，休眠3分钟后再尝试消费，消息：{}", message);
					try {
						Thread.sleep(3 * 60 * 1000);
					} catch (InterruptedException e) {
						log.error(e);
					}
					acker.deny(messageId);
					return;
				}
				message.setMessageMQId(messageId);
				RequestContextUtils.fillContext(message, RequestContext.get());
			} catch (Exception e) {
				log.error("Schedule***处理MQ消息：序列化出现异常：", e);
				acker.ack(messageId);
				long endReceiveMessage = System.currentTimeMillis();
				long receiveMessageTime = endReceiveMessage - beginReceiveMessageTime;
				Map<String, Object> observableModelData = new HashMap<>(2);
				observableModelData.put("receiveMessageTime", receiveMessageTime);
				SchObservableCollectData.collectData(RequestContext.get().getTenantId(),
						RequestContext.get().getAccountId(), "Client", "receiveMessageError", observableModelData);
				return;
			}
			JobInfo jobInfo = message.fetchJobInfo();
			try {
				// Starts this message type's worker thread on first use, before the message is
				// queued for it.
				this.initWork(message.getMessageType());
				// isCanRun offers the message to the ready queue for up to retryTime (10 minutes);
				// the ack happens only after the queue accepts it.
				if (isCanRun(message)) {
					try {
						// From here on the local queue owns the message, so errors in logging or
						// metrics are only logged and never deny it.
						acker.ack(messageId);
						if (jobInfo != null && jobInfo.isTaskTrace()) {
							log.info("Schedule***从MQ中接收到消息：{},resend：{}", message, resend);
						} else {
							if (log.isDebugEnabled()) {
								log.debug("Schedule***从MQ中接收到消息：{},resend：{}", message, resend);
							}
						}
						// 客户端接收到消息速度
						long endReceiveMessage = System.currentTimeMillis();
						long receiveMessageTime = endReceiveMessage - beginReceiveMessageTime;
						Map<String, Object> observableModelData = new HashMap<>(2);
						observableModelData.put("receiveMessageTime", receiveMessageTime);
						observableModelData.put("receiveMessageInfo", message);
						SchObservableCollectData.collectData(RequestContext.get().getTenantId(),
								RequestContext.get().getAccountId(), "Client", "receiveMessage", observableModelData);
						// 心跳成功
						if (jobInfo != null && jobInfo.getJobType() == JobType.DETECT) {
							ScheduleInfo scheduleInfo = new ScheduleInfo();
							scheduleInfo.setTenantId(message.getTenantId());
							scheduleInfo.setAccountId(message.getAccountId());
							scheduleInfo.setScheduleType(ScheduleTypeNextEnums.Detect);
							scheduleInfo.setJobInfo(jobInfo);
							SchObservableCollectData.collectData(message.getTenantId(), message.getAccountId(),
									"Client", "receiveTaskSuccess", scheduleInfo);
						}
					} catch (Throwable e) {
						log.error("Schedule***处理MQ消息, 出现异常：{}", message, e);
					}
				} else {
					log.info("Schedule***当前就绪队列已满，且已在当前节点尝试{}分钟无法加入队列，消息返回MQ。message：{}",
							retryTime / 60L / 1000, message);
					// The queue stayed full for the whole retry window, so the message is denied
					// and MQ redelivers it.
					acker.deny(messageId);
				}
			} catch (Exception e) {
				// Failures in worker start-up or queuing deny the message.
				log.error("Schedule***处理MQ消息, 出现异常：{}", message, e);
				acker.deny(messageId);
			}
		} else {
			acker.deny(messageId);
		}
	}

	/**
	 * Lazily captures the message watcher once ExecutorService is started; compareAndSet keeps the
	 * first value if several threads race. When no watcher is available it sleeps waitTime
	 * milliseconds and then returns false; an interrupt during the sleep is restored on the
	 * thread.
	 */
	private boolean ensureReadyToCustom() {
		if (customer.get() == null) {
			if (ExecutorService.getInstance() != null && ExecutorService.getInstance().isStarted()) {
				customer.compareAndSet(null, ExecutorService.getInstance().getObjectFactory().getMessageWatcher());
			}
		}
		boolean result = customer.get() != null;
		if (!result) {
			try {
				Thread.sleep(Integer.parseInt(waitTime));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return result;
	}

	private boolean isCanRun(MessageInfo message) {
		ReadyTasks readyTasks = ReadyTasks.getInstance(message.getMessageType());
		return readyTasks.in(message, retryTime);
	}

	/**
	 * 检查服务端是否运行正常
	 */
	private boolean checkServerStatus() {
		// Whether the check runs depends on deployment. Without app split it runs only when the
		// setting is "true". With app split it runs unless the setting is "false", so an unset
		// value means no check in the first case and a check in the second.
		if (!Instance.isAppSplit()) {
			if ("true".equalsIgnoreCase(ZkConfig.isCheckServerStatusStr())) {
				return innerCheckHealth();
			} else {
				return true;
			}
		} else {
			if ("false".equalsIgnoreCase(ZkConfig.isCheckServerStatusStr())) {
				return true;
			} else {
				// 开启判断则判断集群动线下该服务节点是否可以消费
				return innerCheckHealth();
			}
		}
	}

	/**
	 * 定时重新设置外部服务状态
	 */
	private void reSetServerStatus() {
		// Rechecks when the interval since checkServerTime has passed or the node was last found
		// unhealthy, and restamps the time whenever it rechecks.
		boolean afterThirtyMinutes = ScheduleSortUtils.isAfterSomeMinutes(checkServerTimeInterval, checkServerTime);
		if (afterThirtyMinutes || !isHealth) {
			isHealth = checkServerStatus();
			checkServerTime = DateTime.now();
		}
	}

	/**
	 * Returns false only when this instance's level is ERROR and the application's cluster map
	 * holds an entry with a non-ERROR key and a counter above zero. In every other case, including
	 * any exception, the node keeps consuming. Example: own level is ERROR and the map holds only
	 * ERROR keys or zero counters, so the result is true and a warning is logged.
	 */
	private boolean innerCheckHealth() {
		try {
			boolean isCanRun = true;
			// 首先判断当前节点是否健康
			if (!isHealth(ClusterHealth.getHealth(Instance.getInstanceId()))) {
				isCanRun = false;
			} else {
				return isCanRun;
			}
			// 当前节点不健康时，若当前应用集群中有其他健康节点，则当前节点不消费消息
			if (!isCanRun) {
				boolean hasOtherHealthIns = false;
				Map<Integer, AtomicInteger> appMap = ClusterHealth.getClusterApplicationHealth()
						.get(Instance.getAppName());
				// 这里判断当前应用集群的节点中其是否有健康的节点（不能仅仅是获取状态，需要活的正常的）
				if (appMap != null && !appMap.isEmpty()) {
					for (Map.Entry<Integer, AtomicInteger> entry : appMap.entrySet()) {
						// One entry with a non-ERROR key and a counter above zero is enough to
						// stop this node from consuming.
						if (isHealth(entry.getKey()) && entry.getValue().get() > 0) {
							hasOtherHealthIns = true;
							break;
						}
					}
				}
				// 没有其他健康节点
				if (!hasOtherHealthIns) {
					log.warn(
							"Schedule***当前节点不健康，但当前应用节点没有其他健康的节点，当前节点调度服务仍然处理消息。");
					isCanRun = true;
				}
			}
			return isCanRun;
		} catch (Exception e) {
			log.error("Schedule***checkhealth error", e);
			return true;
		}
	}

	private boolean isHealth(int level) {
		return HealthLevel.ERROR.getLevel() != level;
	}

	/**
	 * Double-checked under the map's lock, so each message type gets exactly one worker submitted
	 * via ThreadPools.executeOnce even when several consumer threads meet the type at once.
	 */
	private void initWork(MessageType messageType) {
		if (!workInitMap.containsKey(messageType)) {
			synchronized (workInitMap) {
				if (!workInitMap.containsKey(messageType)) {
					String name = "BOSSchedule-Executor-Worker-" + messageType;
					ThreadPools.executeOnce(name, new Work(messageType));
					workInitMap.put(messageType, messageType);
					log.info("Schedule*** initworker threadpool" + name);
				}
			}
		}
	}

	/**
	 * Worker for one message type. It extends Thread but is handed to ThreadPools.executeOnce
	 * rather than started directly here.
	 */
	static class Work extends Thread {
		private final MessageType messageType;

		Work(MessageType messageType) {
			super();
			this.messageType = messageType;
		}

		public void run() {
			try {
				log.info("Schedule***messageType:{},Work Thread begin to run", messageType);
				ReadyTasks readyTasks = ReadyTasks.getInstance(messageType);
				MessageInfo messageInfo = null;
				// Blocks on the ready queue and ends only when take returns null or a Throwable
				// escapes the loop. initWork never starts a second worker for a type it has
				// recorded.
				while ((messageInfo = readyTasks.take()) != null) {
					try {

						// Waits for a free slot with a linearly growing back-off: sleeps 0, 100,
						// 200 ms and so on. Once i reaches 100, each wait is capped at 100 × 100
						// ms = 10 s.
						long interval = 100l;
						int maxRejectTimes = 100;
						int i = 0;
						do {
							boolean beginRun = beginRun();
							if (beginRun) {
								doExecute(messageInfo);
								break;
							}

							try {
								// An interrupt only cuts this sleep short; the loop keeps waiting
								// for a free slot.
								Thread.sleep(i * interval);
							} catch (InterruptedException e) {
								// do nothing
							}
							if (i < maxRejectTimes) {
								i++;
							}
						} while (true);
					} catch (Throwable t) {
						log.error("Schedule***messageType:{},Work Thread take message error", messageType, t);
					}
				}
			} catch (Throwable tt) {
				log.error("Schedule***messageType:{},Work Thread error", messageType, tt);
			}
		}

		/**
		 * Compares the live RunningTasks count for this type against the per-type maximum from
		 * ZkConfig; for example, a limit of 8 with 8 running returns false.
		 */
		private boolean beginRun() {
			int maxNumOfWorkThread = ZkConfig.getMaxNumOfWorkThread(messageType);
			int runningSize = RunningTasks.getInstance(messageType).size();
			// 运行中任务数未达到最大线程数时才可执行
			boolean beginRun = runningSize < maxNumOfWorkThread;
			return beginRun;
		}

		private void doExecute(MessageInfo messageInfo) {
			try {
				// Uses the watcher cached by ensureReadyToCustom; dispatch failures are logged,
				// and the message is not requeued.
				customer.get().dispatch(messageInfo, null);
			} catch (Throwable t) {
				log.error("Schedule*** messageInfo doExecute fail. messageinfo:{}", messageInfo, t);
			}
		}
	}
}
