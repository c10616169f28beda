// Stand-in for the schedule runtime's job run: one message through its handler, then the task's final status.
package kd.bos.schedule.message;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.utils.RequestContextUtils;

public class JobProcessor implements Runnable {
	private static final Log log = LogFactory.getLog(JobProcessor.class);
	private ObjectFactory objectFactory;
	private MessageHandler handler;
	private MessageInfo message;
	private MessageAcker acker;

	public void setObjectFactory(ObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}

	public void setHandler(MessageHandler handler) {
		this.handler = handler;
	}

	public void setMessage(MessageInfo message) {
		this.message = message;
	}

	MessageInfo getMessage() {
		return message;
	}

	public void setAcker(MessageAcker acker) {
		this.acker = acker;
	}

	/** Ends by taking the message out of the running tasks, where the worker pool put it. */
	@Override
	public void run() {
		try {
			RequestContext rc = RequestContext.get();
			RequestContextUtils.fillContext(message, rc);
			handler.execute(rc, message, message.fetchJobInfo());
			objectFactory.getTaskDao().updateStatus(message.getTaskId(), "COMPLETED");
		} catch (Throwable t) {
			log.error("Schedule***task {} failed", message.getTaskId(), t);
			objectFactory.getTaskDao().updateStatus(message.getTaskId(), "FAILED", String.valueOf(t));
		} finally {
			if (acker != null) {
				acker.ack(message.getMessageMQId());
			}
			RunningTasks.getInstance(message.getMessageType()).remove(message);
		}
	}
}
