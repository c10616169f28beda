// Stand-in for the schedule API's broadcast task interface.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;

public interface BroadcastTask {
	void execute(RequestContext rc, Map<String, Object> params, ShardingUtil.BroadcastVO broadcastVO);
}
