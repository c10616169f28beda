// Stand-in for the schedule's observability collector: logs each record at debug.
package kd.bos.schedule.next.observable.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SchObservableCollectData {
	private static final Log log = LogFactory.getLog(SchObservableCollectData.class);

	public static void collectData(String tenantId, String accountId, String side, String action, Object data) {
		log.debug("Schedule***observable {} {} {} {}: {}", tenantId, accountId, side, action, data);
	}
}
