/*
 * Handles schedule messages in pigeon mode without a local ready queue. Each parsed message is
 * recorded for metrics, its task is marked READY, and it is dispatched straight to the executor's
 * message watcher. The MQ message is acked only after dispatch returns. If dispatch fails, the
 * task goes back to SCHEDULED; a thread-pool rejection goes to handeleRejectExp, which subclasses
 * override, while any other error denies the message.
 */
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.resource.balancer.ResourceBalanceErrorCode;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageWatcher;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleTypeNextEnums;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.utils.RequestContextUtils;

class SchPigeonExecutorMessageCustomer {
	private static final Log log = LogFactory.getLog(SchPigeonExecutorMessageCustomer.class);
	/**
	 * Watcher cached separately from SchExecutorMessageCustomer's. It is static, so every instance
	 * shares it, including the fresh one created per message.
	 */
	private static AtomicReference<MessageWatcher> customer = new AtomicReference<MessageWatcher>(null);

	private static String waitTime = System.getProperty("schedule.executor.initwaittime", "5000");

	public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
		// 客户端接收到消息速度
		long beginReceiveMessageTime = System.currentTimeMillis();
		// If the executor has not started, the method returns without acking or denying the
		// message.
		if (ensureReadyToCustom()) {
			MessageInfo message;
			try {
				message = JSON.parseObject((String) body, MessageInfo.class);
				message.setMessageMQId(messageId);
				log.info("Schedule***从MQ中接收到消息：{},resend：{},mqmessageId:{},", message, resend, messageId);
			} catch (Exception e) {
				log.error("Schedule***处理MQ消息：序列化出现异常：", e);
				// Unparseable bodies are acked and so dropped, with only the receive time
				// recorded.
				acker.ack(messageId);
				long endReceiveMessage = System.currentTimeMillis();
				long receiveMessageTime = endReceiveMessage - beginReceiveMessageTime;
				Map<String, Object> observableModelData = new HashMap<>(2);
				observableModelData.put("receiveMessageTime", receiveMessageTime);
				SchObservableCollectData.collectData(RequestContext.get().getTenantId(),
						RequestContext.get().getAccountId(), "Client", "receiveMessageError", observableModelData);
				return;
			}
			try {
				RequestContextUtils.fillContext(message, RequestContext.get());
				// 客户端接收到消息速度
				long endReceiveMessage = System.currentTimeMillis();
				long receiveMessageTime = endReceiveMessage - beginReceiveMessageTime;
				Map<String, Object> observableModelData = new HashMap<>(2);
				observableModelData.put("receiveMessageTime", receiveMessageTime);
				observableModelData.put("receiveMessageInfo", message);
				SchObservableCollectData.collectData(RequestContext.get().getTenantId(),
						RequestContext.get().getAccountId(), "Client", "receiveMessage", observableModelData);
				JobInfo jobInfo = message.fetchJobInfo();
				// 心跳成功
				if (jobInfo.getJobType() == JobType.DETECT) {
					ScheduleInfo scheduleInfo = new ScheduleInfo();
					scheduleInfo.setTenantId(message.getTenantId());
					scheduleInfo.setAccountId(message.getAccountId());
					scheduleInfo.setScheduleType(ScheduleTypeNextEnums.Detect);
					scheduleInfo.setJobInfo(jobInfo);
					SchObservableCollectData.collectData(message.getTenantId(), message.getAccountId(), "Client",
							"receiveTaskSuccess", scheduleInfo);
				}
				try {
					// READY is written before dispatch and the ack only after it, so a dispatch
					// that throws leaves the message unacknowledged.
					customer.get().getObjectFactory().getTaskDao().updateStatus(message.getTaskId(), "READY");
					customer.get().dispatch(message, null);
					acker.ack(messageId);
				} catch (Exception e) {
					customer.get().getObjectFactory().getTaskDao().updateStatus(message.getTaskId(), "SCHEDULED");
					// Errors other than a pool rejection are rethrown and end in deny below.
					if (!(e instanceof KDException)) {
						throw e;
					}
					if (ResourceBalanceErrorCode.rejectedException.equals(((KDException) e).getErrorCode())) {
						log.error("Schedule***租户线程池已满,message:{}", message, e);
						handeleRejectExp(messageId, acker, message);
					} else {
						throw e;
					}
				}
			} catch (Throwable e) {
				log.error("Schedule***处理MQ消息, 出现异常：{}", message, e);
				acker.deny(messageId);
			}
		}
	}

	/**
	 * Default rejection handling denies the message so MQ redelivers it.
	 */
	protected void handeleRejectExp(String messageId, MessageAcker acker, MessageInfo message) {
		acker.deny(messageId);
	}

	/**
	 * Same lazy capture as the non-pigeon consumer: once ExecutorService is started the watcher is
	 * stored. Otherwise the caller sleeps waitTime milliseconds (default 5000) and gets false.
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

	/**
	 * Gives subclasses the shared watcher for task status updates.
	 */
	static AtomicReference<MessageWatcher> getCustomer() {
		return customer;
	}

}
