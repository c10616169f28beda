// Stand-in for the schedule API's task interface.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;

public interface Task {
	void setTaskId(String taskId);

	void setMessageHandle(MessageHandler handler);

	void execute(RequestContext rc, Map<String, Object> params);
}
