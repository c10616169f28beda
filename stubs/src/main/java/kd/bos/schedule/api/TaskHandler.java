// Stand-in for the schedule API's task handler interface.
package kd.bos.schedule.api;

import kd.bos.context.RequestContext;

public interface TaskHandler {
	Task execute(RequestContext rc, MessageInfo message, JobInfo job, AbstractJobHandler jobHandler);
}
