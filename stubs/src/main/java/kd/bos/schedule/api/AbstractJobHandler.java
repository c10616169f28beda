// Stand-in for the schedule API's job handler: runs a job with the task handler of its type.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public abstract class AbstractJobHandler implements MessageHandler {
	protected Map<String, TaskHandler> taskHandlers;
	protected ObjectFactory objectFactory;

	@Override
	public void setObjectFactory(ObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}

	@Override
	public void execute(RequestContext rc, MessageInfo message, JobInfo job) {
		String type = job.getRouteMode() == RouteMode.SHARDINGBROADCAST ? "broadcast" : job.getTaskType();
		TaskHandler taskHandler = taskHandlers.get(type);
		if (taskHandler == null) {
			throw new KDException(new ErrorCode("TASK_TYPE_UNKNOWN", type));
		}
		taskHandler.execute(rc, message, job, this);
	}
}
