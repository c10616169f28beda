// Stand-in for the schedule server's broadcast job handler.
package kd.bos.schedule.server.broadcast;

import kd.bos.schedule.executor.BizJobHandler;

public class BroadcastJobHandler extends BizJobHandler {
}
