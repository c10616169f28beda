/*
 * Workflow variant of the pigeon consumer. When the tenant thread pool rejects a message, it is
 * acked and its task is marked SKIP with reason SKIP_BY_RESBALREJECT, so it is dropped instead of
 * redelivered.
 */
package kd.bos.schedule.executor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.MessageInfo;

/**
 * 工作流资源均衡 消息消费者
 */
class SchWorkflowExecutorMessageCustomer extends SchPigeonExecutorMessageCustomer {
	private static final Log log = LogFactory.getLog(SchWorkflowExecutorMessageCustomer.class);

	@Override
	protected void handeleRejectExp(String messageId, MessageAcker acker, MessageInfo message) {
		acker.ack(messageId);
		getCustomer().get().getObjectFactory().getTaskDao().updateStatus(message.getTaskId(),
				"SKIP", "SKIP_BY_RESBALREJECT");
		if (log.isDebugEnabled()) {
			log.debug("Schedule***租户线程池已满,消息抛弃,message:{}", message);
		}
	}

}
