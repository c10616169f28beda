// Stand-in for the schedule API's message handler interface.
package kd.bos.schedule.api;

import kd.bos.context.RequestContext;

public interface MessageHandler {
	void setObjectFactory(ObjectFactory objectFactory);

	void execute(RequestContext rc, MessageInfo message, JobInfo job);
}
